/*
 * Drives WriteActivity under Robolectric through a replaceable static gateway. The gateway records
 * each call, answers form loads with the forms field, and either returns submitReply or throws it
 * when it is an exception. Each test opens the activity for one phone number and waits until the
 * form load settles. It then works the private views by reflection: choosing a kind, filling
 * fields, pressing submit to get a preview dialog and confirming it. The last test removes the
 * gateway so that AccountActivity and WriteActivity talk to the local SiteStub HTTPS server, then
 * reads the new entry back through WebRepository.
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
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class WriteActivityTest {
    /**
     * One "endpoint token" string per gateway call, in call order.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Each submitted payload, copied by reparsing its text, so the activity's later changes to its
     * own object don't alter the record.
     */
    private final List<JSONObject> sent = new ArrayList<>();
    private JSONObject forms;
    /**
     * The reply to the next submission: a JSONObject is returned, an Exception is thrown.
     */
    private Object submitReply;
    private ActivityController<WriteActivity> controller;
    private WriteActivity activity;

    /**
     * Stores an account with token-1 so the activity loads the forms instead of asking for
     * sign-in; the data choices map ids 2 and 1 to labels.
     */
    @Before public void signedIn() throws Exception {
        new AccountStore(RuntimeEnvironment.getApplication()).save(new AccountStore.Account("token-1", "Tester"));
        forms = new JSONObject("{success:true,canWrite:true,canLink:true,message:'Írhatsz.',dataChoices:{'2':'Néhány adat nem valós','1':'Az adatok stimmelnek'}}");
        submitReply = new JSONObject("{success:true,message:'Köszönjük!'}");
        WriteActivity.testGateway = (endpoint, token, payload) -> {
            calls.add(endpoint + " " + token);
            if (endpoint.equals("forms")) return forms;
            sent.add(new JSONObject(payload.toString()));
            if (submitReply instanceof Exception) throw (Exception) submitReply;
            return (JSONObject) submitReply;
        };
    }

    /**
     * The gateway is a static field, so it is cleared after each test.
     */
    @After public void reset() { WriteActivity.testGateway = null; }

    /**
     * Opens the activity for "06 30 123 4567" and "Lili"; a non-null state recreates it from a
     * saved bundle. It replaces the controller and activity fields, so later helpers act on the
     * new instance.
     */
    private void open(Bundle state) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteActivity.class).putExtra("phone", "06 30 123 4567").putExtra("name", "Lili");
        controller = Robolectric.buildActivity(WriteActivity.class, intent);
        if (state == null) controller.setup(); else controller.setup(state);
        activity = controller.get();
        // Returns once the status no longer shows the loading text, either because the forms
        // arrived or because the load failed.
        settle(() -> !status().equals("Beküldési lehetőségek betöltése…"));
    }

    private void settle(BooleanSupplier done) { MainActivityTest.settle(done); }

    /**
     * Reads a private WriteActivity field of the current activity; a missing field fails the test
     * as an AssertionError.
     */
    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try { Field field = WriteActivity.class.getDeclaredField(name); field.setAccessible(true); return (T) field.get(activity); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    private String status() { return ((TextView) field("status")).getText().toString(); }
    private void type(String name, String value) { ((EditText) field(name)).setText(value); }
    /**
     * Idles the main looper so that work posted by the selection runs before the next step.
     */
    private void select(String name, int position) { ((Spinner) field(name)).setSelection(position); shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Presses submit and returns the latest dialog shown in this test. That is null when none has
     * appeared yet, and it may be an older dialog, so callers after the first check the status
     * text instead.
     */
    private AlertDialog check() {
        ((Button) field("submit")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private JSONObject send() {
        int before = sent.size();
        AlertDialog preview = check();
        // The status text is the failure message, so a refused form shows why no preview appeared.
        assertTrue(status(), preview != null && preview.isShowing());
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Done when the request is no longer busy or a different dialog, such as the result, has
        // replaced the preview.
        settle(() -> !(boolean) field("busy") || ShadowAlertDialog.getLatestDialog() != preview);
        // Null when the confirm sent nothing.
        return sent.size() > before ? sent.get(sent.size() - 1) : null;
    }

    /**
     * Opens a fresh activity, selects the kind position, fills the form, sends, and confirms the
     * result dialog, which must finish the activity with RESULT_OK.
     */
    private JSONObject sendKind(int kind, Runnable fill) {
        open(null);
        select("kind", kind);
        fill.run();
        JSONObject payload = send();
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return payload;
    }

    @Test public void sendsAnEntryOfEachKind() throws Exception {
        // Each sendKind opens a new activity, but sent keeps growing across them; the first
        // gateway call was the form load made with the stored token.
        assertEquals("Régi Lili", sendKind(1, () -> type("otherName", "Régi Lili")).getString("otherName"));
        assertEquals("forms token-1", calls.get(0));
        assertEquals("Lili", sendKind(2, () -> type("text", "Pontos, kedves, a hirdetés minden szava igaz.")).getString("name"));
        // For kind 3, choice position 2 is sent as 3; for kind 4, position 2 is sent as 2, and for
        // kind 5, position 1 is sent as 1.
        assertEquals(3, sendKind(3, () -> select("choice", 2)).getInt("choice"));
        assertEquals(2, sendKind(4, () -> { select("choice", 2); type("text", "Más a kora."); }).getInt("choice"));
        assertEquals(1, sendKind(5, () -> select("choice", 1)).getInt("choice"));
        // Position 16 of the third price spinner is sent as egy_ora 30.
        assertEquals(30, sendKind(6, () -> ((Spinner[]) field("prices"))[2].setSelection(16)).getInt("egy_ora"));
        // Kind 8 sends an empty name although the intent carries "Lili".
        assertEquals("", sendKind(8, () -> type("text", "A 2019-es beszámoló.")).getString("name"));
        open(null);
        select("kind", 7);
        // The map WebView is the field's second child and must have loaded
        // AddressMapField.MAP_URL.
        WebView map = (WebView) ((AddressMapField) field("mapField")).getChildAt(1);
        assertEquals(AddressMapField.MAP_URL, shadowOf(map).getLastLoadedUrl());
        // Pressing submit asks the page for the picked place; the test answers that JavaScript
        // call with a ready address, and then the preview appears.
        check();
        shadowOf(map).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"address\":\"Budapest, Váci utca 1.\",\"latitude\":47.49,\"longitude\":19.05,\"ready\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Seven entries were sent by the sendKind calls above, so the address entry is the eighth.
        settle(() -> sent.size() == 8);
        assertEquals("Budapest, Váci utca 1.", sent.get(7).getString("text"));
        assertEquals(47.49, sent.get(7).getDouble("latitude"), 0);
    }

    @Test public void refusesBadFormsAndShowsTheServersRefusal() throws Exception {
        open(null);
        select("kind", 2); type("text", "Rövid.");
        // A text under 30 characters gets no preview dialog, only the status message.
        assertNull(check());
        assertEquals("Írj legalább 30 karakteres GyorsInfót.", status());
        select("kind", 6);
        // Kind 6 with no price chosen is refused.
        check();
        assertEquals("Legalább egy árat adj meg.", status());
        // Data kind with choice position 2 needs a longer description than "Nem".
        select("kind", 4); select("choice", 2); type("text", "Nem");
        check();
        assertEquals("Írd le, miben tér el a hirdetéstől.", status());
        // A success:false reply puts the server's message in the status and re-enables submit.
        submitReply = new JSONObject("{success:false,message:'Ez a szám le van tiltva.'}");
        select("kind", 2); type("text", "Pontos, kedves, a hirdetés minden szava igaz.");
        send();
        assertEquals("Ez a szám le van tiltva.", status());
        assertTrue(((Button) field("submit")).isEnabled());
    }

    @Test public void aRetryAfterALostReplyReusesTheRequestId() throws Exception {
        open(null);
        submitReply = new java.io.IOException("timeout");
        select("kind", 2); type("text", "Pontos, kedves, a hirdetés minden szava igaz.");
        // The gateway throws a timeout after recording the payload, so the status asks for a
        // retry.
        String first = send().getString("requestId");
        assertTrue(status().startsWith("Nem érkezett visszaigazolás."));
        // Sending the same form again reuses the request id, so the server can ignore a duplicate.
        assertEquals(first, send().getString("requestId"));
        // Changing one character of the text gives a new request id.
        type("text", "Pontos, kedves, a hirdetés minden szava igaz!");
        assertFalse(first.equals(send().getString("requestId")));
    }

    @Test public void anExpiredSessionClearsTheAccount() throws Exception {
        open(null);
        // An ApiException marked expired clears the stored account, shows retry and disables
        // submit.
        submitReply = new AccountApi.ApiException("Lejárt a belépésed.", true);
        select("kind", 8); type("text", "A 2019-es beszámoló.");
        send();
        assertEquals("Lejárt a belépésed.", status());
        assertNull(new AccountStore(activity).read());
        assertEquals(View.VISIBLE, ((Button) field("retry")).getVisibility());
        assertFalse(((Button) field("submit")).isEnabled());
    }

    @Test public void withoutAnAccountSignInOpensAndCancellingCloses() {
        new AccountStore(RuntimeEnvironment.getApplication()).clear();
        open(null);
        // With no stored account, the activity starts AccountActivity for a result and makes no
        // gateway call.
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(calls.isEmpty());
        // Cancelling sign-in finishes the write screen.
        shadowOf(activity).receiveResult(next, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test public void aFailedLoadOffersARetry() throws Exception {
        // A failed form load shows the server's message and retry, with submit disabled.
        forms = new JSONObject("{success:false,message:'A fiókod nem írhat.'}");
        open(null);
        assertEquals("A fiókod nem írhat.", status());
        assertEquals(View.VISIBLE, ((Button) field("retry")).getVisibility());
        assertFalse(((Button) field("submit")).isEnabled());
        // Retry loads again; once the status shows the new message, submit is enabled.
        forms = new JSONObject("{success:true,canWrite:true,message:'Írhatsz.'}");
        ((Button) field("retry")).performClick();
        settle(() -> status().equals("Írhatsz."));
        assertTrue(((Button) field("submit")).isEnabled());
    }

    @Test public void theFormSurvivesARotation() throws Exception {
        open(null);
        select("kind", 4); select("choice", 2); type("text", "Más a kora.");
        Bundle state = new Bundle();
        // The saved bundle is handed to a freshly built activity; the kind, choice and text must
        // come back.
        controller.saveInstanceState(state);
        open(state);
        assertEquals(4, ((Spinner) field("kind")).getSelectedItemPosition());
        assertEquals(2, ((Spinner) field("choice")).getSelectedItemPosition());
        assertEquals("Más a kora.", ((EditText) field("text")).getText().toString());
    }

    @Test public void closingAsksFirstAndIsRefusedWhileARequestRuns() {
        open(null);
        activity.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Visszalépsz? A be nem küldött űrlap tartalma elvész.", shadowOf(ask).getMessage().toString());
        // Declining the question keeps the activity open.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        ((Button) field("retry")).performClick();
        activity.onBackPressed();
        assertEquals("A kérés még folyamatban van. Várd meg az eredményét.", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test public void signInRefusesAnEmptyField() throws Exception {
        // Pressing sign-in with both fields empty shows a message and keeps the screen open.
        AccountActivity signIn = Robolectric.setupActivity(AccountActivity.class);
        Field button = AccountActivity.class.getDeclaredField("signIn"), status = AccountActivity.class.getDeclaredField("status");
        button.setAccessible(true);
        status.setAccessible(true);
        ((Button) button.get(signIn)).performClick();
        assertEquals("Add meg a felhasználónevet és a jelszót.", ((TextView) status.get(signIn)).getText().toString());
        assertFalse(signIn.isFinishing());
    }

    @Test public void signsInLoadsAndSendsThroughTheSite() throws Exception {
        // Starts the local site server; with the gateway cleared, the real API client is used and
        // the stored account is removed, so sign-in comes first.
        SiteStub.start();
        WriteActivity.testGateway = null;
        new AccountStore(RuntimeEnvironment.getApplication()).clear();
        open(null);
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The sign-in screen is built from the intent WriteActivity asked for and filled through
        // its private fields.
        AccountActivity signIn = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
        for (String[] input : new String[][]{{"name", "Teszt Elek"}, {"password", "titok"}}) {
            Field field = AccountActivity.class.getDeclaredField(input[0]);
            field.setAccessible(true);
            ((EditText) field.get(signIn)).setText(input[1]);
        }
        Field button = AccountActivity.class.getDeclaredField("signIn");
        button.setAccessible(true);
        ((Button) button.get(signIn)).performClick();
        settle(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Handing RESULT_OK back makes WriteActivity load the forms with the new token; the
        // greeting comes from the server's forms reply.
        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
        settle(() -> status().startsWith("Szia, Teszt Elek!"));
        select("kind", 2); type("text", "Az oldalon is megjelenő, elég hosszú GyorsInfó.");
        send();
        assertTrue(status(), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().startsWith("Köszönjük!"));
        // The entry must appear on the number's profile page read back from the same server.
        assertTrue(new WebRepository().page("https://www.solneza.hu/telefon/301234567/").text.contains("Az oldalon is megjelenő, elég hosszú GyorsInfó."));
    }
}
