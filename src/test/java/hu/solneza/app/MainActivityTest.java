/*
 * Drives MainActivity under Robolectric against SiteStub, which is started once for the class.
 * Tests reach private views through reflection, and settle waits for the background worker by
 * idling the main looper until a condition holds. They cover feed paging, link routing and
 * resource blocking, the write round trip, shared ads and load errors.
 */
package hu.solneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.jsoup.Jsoup;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stub.SiteStub;

/** The launcher's jobs against the stand-in site in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @BeforeClass public static void site() throws Exception { SiteStub.start(); }

    /**
     * Polls up to 2000 times with 5 ms sleeps, about 10 seconds, and returns without failing when
     * time runs out; each idle runs what the worker posted with runOnUiThread. The final idle runs
     * anything posted after the condition became true.
     */
    static void settle(BooleanSupplier done) {
        for (int n = 0; n < 2000 && !done.getAsBoolean(); n++) {
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(MainActivity activity, String name) {
        try { Field field = MainActivity.class.getDeclaredField(name); field.setAccessible(true); return (T) field.get(activity); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static MainActivity launch(Intent intent) {
        // setup runs the activity through create, start and resume, which begins the load or
        // share.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waiting for a title without a trailing ellipsis covers both the loading title and the
        // title shown while a share is searched.
        settle(() -> !((TextView) field(activity, "title")).getText().toString().endsWith("…"));
        return activity;
    }

    static String page(MainActivity activity) {
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) field(activity, "web")).getLastLoadDataWithBaseURL();
        // Returns the loaded HTML as plain text, or an empty string when nothing was loaded.
        return loaded == null ? "" : Jsoup.parse(loaded.data).text();
    }

    private void open(Intent intent) { activity = launch(intent); }
    private String title() { return ((TextView) field(activity, "title")).getText().toString(); }
    private String status() { return ((TextView) field(activity, "status")).getText().toString(); }
    private Button button(String name) { return field(activity, name); }
    private static Intent view(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url), RuntimeEnvironment.getApplication(), MainActivity.class); }
    private static Intent share(String text) { return new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), MainActivity.class).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text); }

    @Test public void theFeedShowsAndMoreAddsPostsUntilNone() {
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals("Főoldal", title());
        assertEquals("Főoldal", activity.getTitle().toString());
        assertEquals("https://www.solneza.hu/", shadowOf((WebView) field(activity, "web")).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page(activity).contains("Kiemelten megbízható hirdető"));
        // The later post must be absent before paging, so the test proves that more adds it.
        assertFalse(page(activity).contains("Réka"));
        // Clicks at most five times; the loop stops once the button is hidden after a fragment
        // with no posts.
        for (int n = 0; n < 5 && button("more").getVisibility() == View.VISIBLE; n++) {
            button("more").performClick();
            // The button is enabled again only when the worker's result has been handled on the UI
            // thread.
            settle(() -> button("more").isEnabled());
        }
        assertEquals(View.GONE, button("more").getVisibility());
        assertTrue(page(activity).contains("Réka") && page(activity).contains("Nóra"));
        // The feed has no phone, so the write button stays hidden.
        assertEquals(View.GONE, button("write").getVisibility());
    }

    @Test public void linksOpenInTheAppDialLeaveOrAreBlocked() throws Exception {
        open(view("https://www.solneza.hu/telefon/209876543/"));
        WebViewClient client = shadowOf((WebView) field(activity, "web")).getWebViewClient();
        WebView web = field(activity, "web");
        // The client is called directly, and each getNextStartedActivity call takes the intent
        // that open started.
        client.shouldOverrideUrlLoading(web, "https://www.solneza.hu/telefon/301234567/");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.solneza.hu/telefon/301234567/", next.getDataString());
        client.shouldOverrideUrlLoading(web, "tel:+36209876543");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(web, "https://beszamolok.com/hirdeto/lili/?ref=1&session=abc");
        next = shadowOf(activity).getNextStartedActivity();
        assertNull(next.getComponent());
        // The session parameter is dropped while ref is kept.
        assertEquals("https://beszamolok.com/hirdeto/lili/?ref=1", next.getDataString());
        // A read of -1 shows that the blocked resource was answered with an empty stream.
        assertEquals(-1, client.shouldInterceptRequest(web, "https://www.solneza.hu/js/analytics.js").getData().read());
        // A null result lets the WebView fetch the image normally.
        assertNull(client.shouldInterceptRequest(web, "https://www.solneza.hu/kepek/301234567.jpg"));
    }

    @Test public void aProfileOpensTheWriteFormAndReloadsAfterIt() {
        open(view("https://www.solneza.hu/telefon/209876543/"));
        assertEquals("+36 20 987 6543", title());
        assertTrue(page(activity).contains("Ikonmagyarázat"));
        button("write").performClick();
        Intent write = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WriteActivity.class.getName(), write.getComponent().getClassName());
        assertEquals("209876543", write.getStringExtra("phone"));
        assertEquals("Réka", write.getStringExtra("name"));
        // Delivering RESULT_OK for the started intent matches request code 42, so the activity
        // reloads at once.
        shadowOf(activity).receiveResult(write, Activity.RESULT_OK, null);
        // The title is checked before settling, while the reload is still in flight.
        assertEquals("Betöltés…", title());
        settle(() -> title().equals("+36 20 987 6543"));
    }

    @Test public void aSharedAdGoesToItsNumberOrSaysWhyNot() {
        // Each open launches a new activity, so one test runs several share cases in turn.
        open(share("Nézd: https://hirdetes.example/hirdetes/lili-budapest/"));
        assertEquals("+36 30 123 4567", title());
        assertEquals(View.VISIBLE, button("write").getVisibility());
        open(share("Hívd: 06 30 123 4567 vagy 06 20 987 6543"));
        // The two numbers produce a chooser, and item 1 is the second number in the text.
        AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("+36 20 987 6543", shadowOf(choose).getItems()[1].toString());
        shadowOf(choose).clickOnItem(1);
        settle(() -> title().equals("+36 20 987 6543"));
        // An ad page that cannot be fetched falls back to the number in the text, and a warning is
        // shown in the status line.
        open(share("https://hirdetes.example/nincs/ 06 70 111 2222"));
        assertEquals("+36 70 111 2222", title());
        assertTrue(status().startsWith("A hirdetés adatai nem tölthetők le."));
        open(share("https://hirdetes.example/hirdetes/csak-szoveg/"));
        assertEquals("Nem található telefonszám a megosztott hirdetésben.", title());
    }

    @Test public void aLoadErrorOffersARetryAndAnOutdatedAppIsAskedToUpdate() {
        // The chat path is not a readable page, so loading fails with an error and a retry button.
        open(view("https://www.solneza.hu/chat/"));
        assertEquals("Ez nem olvasható SolneZa-útvonal.", status());
        assertEquals(View.VISIBLE, button("retry").getVisibility());
        // Raising the minimum version makes the site ask for an update; finally restores it so
        // other tests load normally.
        SiteStub.minVersion = AppVersion.CODE + 1;
        try {
            open(view("https://www.solneza.hu/"));
        } finally {
            SiteStub.minVersion = 1;
        }
        assertTrue(status().contains("Frissítsd"));
        // An update error offers no retry.
        assertEquals(View.GONE, button("retry").getVisibility());
    }
}
