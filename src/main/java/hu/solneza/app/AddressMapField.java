package hu.solneza.app;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The address picker of the "Cím" kind: the site's Google-map page in a WebView. The page's script
 * answers solnezaPicked() with the place the user picked: address, latitude, longitude and ready,
 * which turns true once the address has appeared.
 */
final class AddressMapField extends LinearLayout {
    static final String MAP_URL = "https://www.solneza.hu/__app/address-map";

    private final WebView map;
    private final TextView address;
    private JSONObject value = new JSONObject();
    private boolean started;

    AddressMapField(Context context) {
        super(context);
        setOrientation(VERTICAL);
        TextView hint = new TextView(context);
        hint.setText("Koppints a pontos címre a Google-térképen, és várd meg, amíg a cím megjelenik.");
        addView(hint);
        map = new WebView(context);
        addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(320 * getResources().getDisplayMetrics().density)));
        address = new TextView(context);
        addView(address);
    }

    /** Loads the map the first time the section shows. */
    void start() {
        if (started) return;
        started = true;
        map.getSettings().setJavaScriptEnabled(true);
        map.setWebViewClient(new WebViewClient());
        map.loadUrl(MAP_URL);
    }

    /** Reads the picked place from the page; callback runs on the UI thread afterwards. No answer leaves nothing picked. */
    void read(Runnable callback) {
        map.evaluateJavascript("window.solnezaPicked ? solnezaPicked() : null", result -> {
            try {
                JSONObject picked = new JSONObject(result);
                value = new JSONObject().put("address", picked.optString("address").trim())
                        .put("latitude", picked.getDouble("latitude")).put("longitude", picked.getDouble("longitude"))
                        .put("ready", picked.optBoolean("ready"));
            } catch (Exception e) {
                value = new JSONObject();
            }
            address.setText(value.optString("address"));
            callback.run();
        });
    }

    JSONObject snapshot() {
        return value;
    }

    void restore(JSONObject saved) {
        value = saved;
        address.setText(value.optString("address"));
    }

    void dispose() {
        removeView(map);
        map.destroy();
    }
}
