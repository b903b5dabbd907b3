/*
 * Starts SiteStub and launches MainActivity under Robolectric with an intent built from the view
 * or share system property, or a plain launch when neither is set. The screen is then printed:
 * visible texts, buttons marked as such, the choices of an open dialog, and the page's text taken
 * from the WebView's last loaded HTML.
 */
package hu.solneza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.SiteStub;

/**
 * The host's part of a start: launches the launcher screen under Robolectric against the stand-in
 * site, with the intent given on the command line, and prints what the screen shows. Run only by
 * name: mvn test -Dtest=Launch [-Dview=URL | -Dshare=TEXT]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void show() throws Exception {
        SiteStub.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // When both properties are given, share is applied second, so its action wins.
        if (System.getProperty("view") != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("view")));
        if (System.getProperty("share") != null) intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, System.getProperty("share"));
        // launch waits until the title stops ending in an ellipsis before the screen is read.
        MainActivity activity = MainActivityTest.launch(intent);
        StringBuilder screen = new StringBuilder("== screen ==\n");
        print(activity.getWindow().getDecorView(), screen);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) for (CharSequence item : shadowOf(dialog).getItems()) screen.append("[choice] ").append(item).append('\n');
        System.out.println(screen.append("== page ==\n").append(MainActivityTest.page(activity)));
    }

    private static void print(View view, StringBuilder out) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out; Button is a TextView, so labels are printed with a prefix.
        if (view instanceof TextView && ((TextView) view).length() > 0) out.append(view instanceof android.widget.Button ? "[button] " : "").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) print(((ViewGroup) view).getChildAt(n), out);
    }
}
