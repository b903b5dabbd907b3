/*
 * Builds a sign-in form in code and, on a tap, posts the typed name and password to the login
 * endpoint through AccountApi on one background thread. A reply with success and a non-empty token
 * is saved through AccountStore, and the screen then finishes with RESULT_OK. Any other reply, an
 * ApiException or any other failure shows a message and enables the button again. Results return
 * to the UI thread through runOnUiThread, and the executor is shut down in onDestroy.
 */
package hu.solneza.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Signs in through the site's app API and stores the account; going back cancels. */
public final class AccountActivity extends Activity {
    /**
     * A single thread runs the request off the UI thread, and a second tap cannot overlap the
     * first.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private EditText name;
    private EditText password;
    private TextView status;
    private Button signIn;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // Converts 18 dp to pixels: at density 2.0 this gives 36 px on each side.
        int padding = Math.round(18 * getResources().getDisplayMetrics().density);
        body.setPadding(padding, padding, padding, padding);
        body.setBackgroundColor(0xfffff9f5);
        TextView title = new TextView(this);
        title.setText("Belépés a SolneZa-fiókodba");
        title.setTextSize(25);
        body.addView(title);
        name = field(body, "Felhasználónév", InputType.TYPE_CLASS_TEXT);
        // The password variation is added to the text class so the typed characters are masked.
        password = field(body, "Jelszó", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        status = new TextView(this);
        body.addView(status);
        signIn = new Button(this);
        signIn.setText("Belépés");
        signIn.setOnClickListener(view -> signIn());
        body.addView(signIn);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        setContentView(scroll);
    }

    /**
     * Views are appended in call order, so the name field sits above the password field; the hint
     * also serves as the content description.
     */
    private EditText field(LinearLayout box, String hint, int type) { EditText value = new EditText(this); value.setHint(hint); value.setContentDescription(hint); value.setInputType(type); box.addView(value); return value; }

    private void signIn() {
        // Only the name is trimmed, so spaces inside or around the password are sent as typed.
        String user = name.getText().toString().trim();
        String secret = password.getText().toString();
        if (user.isEmpty() || secret.isEmpty()) { status.setText("Add meg a felhasználónevet és a jelszót."); return; }
        // The button is turned back on only on the failure path, because a successful sign-in
        // finishes the screen.
        signIn.setEnabled(false);
        status.setText("Belépés…");
        // Only the token and the name are stored; the password is sent once and then dropped.
        worker.execute(() -> {
            String message;
            try {
                // A null token means no Authorization header is sent, since there is no session
                // yet.
                JSONObject value = new AccountApi().call("login", null, new JSONObject().put("name", user).put("password", secret));
                String token = value.optString("token");
                // Both conditions must hold, so a reply with success but an empty token falls
                // through to the error message.
                if (value.optBoolean("success") && !token.isEmpty()) {
                    // The name the server returns wins, and the typed name is kept when the reply
                    // has none.
                    new AccountStore(this).save(new AccountStore.Account(token, value.optString("name", user)));
                    // The return skips the failure update at the end of the task.
                    runOnUiThread(() -> { setResult(RESULT_OK); finish(); });
                    return;
                }
                message = AccountApi.message(value, "A belépés nem sikerült.");
            } catch (AccountApi.ApiException error) {
                // Carries the server's own message, or a status-based text when the server gives
                // none.
                message = error.getMessage();
            } catch (Exception error) {
                message = "A belépés nem sikerült. Ellenőrizd az internetkapcsolatot.";
            }
            // Copies message into a variable that is never reassigned so the lambda can capture
            // it; message itself is set in several branches.
            String shown = message;
            // The screen may already be destroyed when the reply arrives, and then nothing is
            // updated.
            runOnUiThread(() -> { if (isDestroyed()) return; status.setText(shown); signIn.setEnabled(true); });
        });
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones before the activity goes away.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
