/*
 * Shows site pages in a WebView from HTML that WebRepository fetches on one background worker, so
 * the WebView never navigates by itself. Each link tap goes through open: a readable site link
 * starts a new MainActivity, a tel: link opens the dialer and another web link opens outside.
 * Shared text is turned into phone numbers by ShareResolver, and the chosen number's profile page
 * is loaded. The write button passes the page's phone and name to WriteActivity, and an OK result
 * reloads the current URL. A failure keeps a retry action in again.
 */
package hu.solneza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The launcher: reads the site through WebRepository, takes shared ads and opens the write form. */
public final class MainActivity extends Activity {
    /**
     * Besides being the default target, this exact string decides in show whether the page counts
     * as the feed.
     */
    static final String HOME = "https://www.solneza.hu/";

    /**
     * One thread, so loads and paging requests run one after another in the order they were
     * queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final WebRepository repository = new WebRepository();
    private TextView title;
    private TextView status;
    private Button retry;
    private Button write;
    private Button more;
    private WebView web;
    /**
     * Stays null until the first successful show; the write and more buttons start hidden, so
     * their handlers run only after it is set.
     */
    private WebRepository.Page page;
    /**
     * Holds the rendered HTML, which grows as more appends each fragment to it.
     */
    private String html = "";
    /**
     * The last target given to load, reused to reload after writing and to tell the feed apart.
     */
    private String url = HOME;
    /**
     * Set by failure just before retry becomes visible, so it is never null when retry is clicked.
     */
    private Runnable again;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(0xfffff9f5);
        title = text(body, 21);
        status = text(body, 16);
        retry = button(body, "Újrapróbálás", () -> again.run());
        // Request code 42 is the one onActivityResult checks before reloading.
        write = button(body, "Bejegyzés írása", () -> startActivityForResult(new Intent(this, WriteActivity.class).putExtra("phone", page.phone).putExtra("name", page.name), 42));
        web = new WebView(this);
        web.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView's own navigation, so every link goes through open.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String link) { open(link); return true; }
            // A blocked resource gets an empty answer instead of being fetched.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, String resource) { return WriterPolicy.blockResource(resource) ? new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0])) : null; }
        });
        // A height of 0 with weight 1 lets the WebView fill the space left between the text views
        // and buttons.
        body.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        more = button(body, "További bejegyzések", this::more);
        setContentView(body);
        Intent intent = getIntent();
        // A share uses the text and subject extras; otherwise the intent's data URI is loaded, or
        // HOME when there is none.
        if (Intent.ACTION_SEND.equals(intent.getAction())) share(intent.getStringExtra(Intent.EXTRA_TEXT), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        else load(intent.getData() == null ? HOME : intent.getDataString());
    }

    private TextView text(LinearLayout box, int size) { TextView value = new TextView(this); value.setTextSize(size); value.setTextColor(0xff30232a); value.setPadding(24, 8, 24, 8); box.addView(value); return value; }
    /**
     * Every button starts hidden, and the code shows each one only when it applies.
     */
    private Button button(LinearLayout box, String label, Runnable action) { Button value = new Button(this); value.setText(label); value.setAllCaps(false); value.setVisibility(View.GONE); value.setOnClickListener(view -> action.run()); box.addView(value); return value; }

    private void load(String target) {
        url = target;
        // failure clears this placeholder, and the tests wait for a title that no longer ends in
        // the ellipsis.
        title.setText("Betöltés…");
        status.setText("");
        retry.setVisibility(View.GONE);
        worker.execute(() -> {
            try {
                WebRepository.Page value = repository.page(target);
                // A fresh page passes its own HTML, which replaces anything that more appended
                // earlier.
                runOnUiThread(() -> show(value, value.html));
            } catch (IOException error) {
                // The retry action reloads the same target.
                failure(error, () -> load(target));
            }
        });
    }

    private void show(WebRepository.Page value, String body) {
        if (isDestroyed()) return;
        page = value;
        html = body;
        setTitle(value.title);
        title.setText(value.title);
        // Using the page URL as the base lets relative links and resources resolve against that
        // page.
        web.loadDataWithBaseURL(value.url, WebRepository.document(html), "text/html", "utf-8", null);
        // The write button appears only for a page that carries a phone number.
        write.setVisibility(value.phone.isEmpty() ? View.GONE : View.VISIBLE);
        // Only the feed pages on; the button goes once a fragment brings no posts.
        more.setVisibility(url.equals(HOME) && value.cursor > 0 ? View.VISIBLE : View.GONE);
    }

    private void more() {
        // The cursor is read on the UI thread before the task is queued, so the request uses the
        // value shown at the click.
        long cursor = page.cursor;
        // Disabled to prevent overlapping page requests; both the success path and the retry
        // action enable it again.
        more.setEnabled(false);
        worker.execute(() -> {
            try {
                WebRepository.Page next = repository.more(cursor);
                runOnUiThread(() -> {
                    more.setEnabled(true);
                    // A fragment with no posts ends paging and hides the button for good.
                    if (next.count == 0) { more.setVisibility(View.GONE); return; }
                    // The same Page object is kept and only its cursor moves forward; show then
                    // renders the old HTML with the new fragment appended.
                    page.cursor = next.cursor;
                    show(page, html + next.html);
                });
            } catch (IOException error) {
                // The retry re-enables the button and then calls more again with the cursor
                // current at that time.
                failure(error, () -> { more.setEnabled(true); more(); });
            }
        });
    }

    /** An outdated app gets no retry: only an update helps. */
    private void failure(IOException error, Runnable retryAction) {
        runOnUiThread(() -> {
            if (isDestroyed()) return;
            again = retryAction;
            // Only the loading placeholder is cleared, so the title of a page already shown stays.
            if (title.getText().toString().equals("Betöltés…")) title.setText("");
            status.setText(error.getMessage());
            retry.setVisibility(error instanceof AppVersion.UpdateRequired ? View.GONE : View.VISIBLE);
        });
    }

    private void share(String text, String subject) {
        title.setText("Megosztott hirdetés keresése…");
        worker.execute(() -> {
            ShareResolver.Draft draft = new ShareResolver().resolve(text, subject);
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                // At most one of the three checks can hold: exactly one number loads its profile,
                // none shows a message and several open a chooser.
                if (draft.phones.size() == 1) profile(draft.phones.get(0));
                if (draft.phones.isEmpty()) title.setText("Nem található telefonszám a megosztott hirdetésben.");
                if (draft.phones.size() > 1) {
                    title.setText("Válaszd ki a telefonszámot.");
                    String[] labels = new String[draft.phones.size()];
                    // Labels use display form, e.g. "301234567" becomes "+36 30 123 4567".
                    for (int n = 0; n < labels.length; n++) labels[n] = PhoneNumbers.display(draft.phones.get(n));
                    new AlertDialog.Builder(this).setTitle("Melyik számot nézed meg?").setItems(labels, (dialog, which) -> profile(draft.phones.get(which))).show();
                }
                // Set after profile(), which clears the status line as it starts loading.
                status.setText(draft.warning);
            });
        });
    }

    private void profile(String phone) { load(HOME + "telefon/" + phone + "/"); }

    /** A readable SolneZa link opens in the app; tel: dials; any other web link leaves the app without its credentials. */
    private void open(String link) {
        // Each internal link starts a new instance of this screen, so Back returns to the previous
        // page; a link that matches none of the three cases is ignored.
        if (WriterPolicy.internal(link)) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link), this, MainActivity.class));
        else if (link.startsWith("tel:")) startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(link)));
        else if (UrlPolicy.webLink(link)) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WriterPolicy.withoutCredentials(link))));
    }

    /**
     * Only an OK result from the write request reloads the page, which shows what was just
     * written.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == 42 && result == RESULT_OK) load(url); }
    /**
     * The worker is stopped and the WebView destroyed before the superclass call.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); web.destroy(); super.onDestroy(); }
}
