/*
 * Lets a signed-in user compose an entry about one phone number, check it on the device, preview
 * it and submit it through a gateway. onCreate builds the whole form in code and restores saved
 * input, then connect fetches the form metadata from the "forms" endpoint on a worker thread, and
 * updateForm shows only the sections that fit the chosen kind. A submit runs preview, then
 * previewReady, where payload validates the input and a confirmation dialog appears; after that,
 * send posts the data to "submit". The busy and ready flags and the metadata object are shared by
 * these steps and gate every button. A request id is kept across retries of an unchanged payload.
 */
package hu.solneza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class WriteActivity extends Activity {
    /**
     * Parallel to LABELS: the spinner position indexes both arrays. Position 0 is the empty kind,
     * which means nothing has been chosen yet.
     */
    private static final String[] KINDS = {
        "", "identity", "quick", "photos", "data", "services", "prices", "address", "old_review"
    };
    private static final String[] LABELS = {
        "VÁLASSZ!", "Régi név / telefonszám beküldése", "GyorsInfó", "Képek értékelése", "Hirdetési adatok",
        "Vállalások", "Árak / Csokor", "Cím", "Régi beszámoló jelzése"
    };
    /**
     * Parallel to PRICE_MIN. Each key is the payload field for one duration, and its minimum is
     * the lowest price that spinner offers. The upper bound is a fixed 200 for every key.
     */
    private static final String[] PRICE_KEYS = {"sos_francia", "fel_ora", "egy_ora", "masfel_ora", "ket_ora"};
    private static final int[] PRICE_MIN = {5, 10, 15, 15, 20};

    /**
     * Takes an endpoint name, the account token and a JSON request, and returns the JSON reply.
     * Any failure surfaces as an exception.
     */
    interface Gateway { JSONObject call(String endpoint, String token, JSONObject payload) throws Exception; }
    /**
     * When set before the activity is constructed, it replaces the network gateway for the new
     * instance.
     */
    static Gateway testGateway;

    /**
     * A single thread runs the form load and the submit one at a time, off the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Chosen once at construction, so changing testGateway later does not affect an existing
     * activity.
     */
    private final Gateway gateway = testGateway != null ? testGateway : new AccountApi()::call;
    private LinearLayout body;
    private TextView explanation;
    private TextView textLabel;
    private TextView status;
    private Button retry;
    private Button submit;
    private Spinner kind;
    private Spinner choice;
    private LinearLayout choiceBox;
    private EditText name;
    private EditText otherName;
    private EditText otherPhone;
    private EditText identityNote;
    private EditText text;
    private LinearLayout nameBox;
    private LinearLayout priceBox;
    private LinearLayout addressBox;
    private LinearLayout identityBox;
    private LinearLayout textBox;
    private final Spinner[] prices = new Spinner[PRICE_KEYS.length];
    private AddressMapField mapField;
    private CheckBox anonymous;
    private String phone;
    private JSONObject metadata;
    private boolean busy;
    private boolean ready;
    /**
     * Together with requestId, this remembers the last submitted JSON so that a resend of
     * identical content can reuse the same id.
     */
    private String lastPayload = "";
    private String requestId = "";
    /**
     * A choice position waiting to be applied once the rating choices are known. A value of -1
     * means there is none.
     */
    private int restoredChoice = -1;
    /**
     * The kind position for which the choice spinner was last filled, so a refill for the same
     * kind can keep the current selection.
     */
    private int choiceKind = -1;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Keep the form out of screenshots and the recents preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The activity cannot work without a number, so an empty normalized phone ends it at once.
        phone = PhoneNumbers.normalize(getIntent().getStringExtra("phone"));
        if (phone.isEmpty()) { finish(); return; }
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = column();
        body.setPadding(dp(18), dp(12), dp(18), dp(24));
        body.setBackgroundColor(0xfffff9f5);
        scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(scroll);
        // Pads the scroll view by the system bars and, on API 30 and later, by the keyboard as
        // well, so the lower fields stay reachable while typing. Older releases fall back to the
        // system window insets.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets value = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                scroll.setPadding(value.left, value.top, value.right, value.bottom);
            } else {
                scroll.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        button(body, "Vissza", this::confirmClose);
        label(body, "Bejegyzés írása").setTextSize(25);
        label(body, PhoneNumbers.display(phone)).setTextSize(20);
        explanation = label(body, "Nyilvános bejegyzést írsz. Válassz típust, töltsd ki az űrlapot, majd ellenőrizd és küldd be. A privát jegyzeteid nem kerülnek ide.");
        label(body, "Bejegyzés típusa *");
        kind = spinner(body, LABELS);
        kind.setContentDescription("Bejegyzéstípus");
        // The boxes are added in build order, then hidden or shown by updateForm. Their relative
        // order is what the user sees.
        nameBox = column();
        body.addView(nameBox);
        name = field(nameBox, "A hirdető jelenlegi művészneve (ha más néven láttad, írd át)", false);
        name.setText(getIntent().getStringExtra("name"));
        identityBox = column();
        body.addView(identityBox);
        otherName = field(identityBox, "Eddig nem összekapcsolt név", false);
        otherPhone = field(identityBox, "Eddig nem összekapcsolt telefonszám", false);
        otherPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        identityNote = field(identityBox, "Megjegyzés / info", true);
        identityNote.setMinLines(3);
        otherName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        otherPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        identityNote.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        choiceBox = column();
        body.addView(choiceBox);
        label(choiceBox, "Értékelés");
        choice = spinner(choiceBox, new String[]{"VÁLASSZ!"});
        // The choice box is built after the name box but moved to sit directly above it.
        body.removeView(choiceBox);
        body.addView(choiceBox, body.indexOfChild(nameBox));
        textBox = column();
        body.addView(textBox);
        text = field(textBox, "Bejegyzés szövege", true);
        // field() adds its label before the EditText, so child 0 is that label. updateForm later
        // retitles it for the photo kind.
        textLabel = (TextView) textBox.getChildAt(0);
        text.setMinLines(3);
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        priceBox = column();
        body.addView(priceBox);
        label(priceBox, "Árak rózsában, ahogy a SzexGurun. Az ismeretlen árnál hagyd a nem adom meg lehetőséget.");
        String[] times = {"SOS francia – rózsa", "Fél óra – rózsa", "Egy óra – rózsa", "Másfél óra – rózsa", "Két óra – rózsa"};
        for (int n = 0; n < prices.length; n++) {
            label(priceBox, times[n]);
            // One "not given" entry plus every whole price from the minimum to 200. For a minimum
            // of 5 that is 197 entries: position 1 is "5" and position 196 is "200". priceValue
            // reverses this mapping.
            String[] options = new String[200 - PRICE_MIN[n] + 2];
            options[0] = "nem adom meg";
            for (int x = 1; x < options.length; x++) options[x] = String.valueOf(PRICE_MIN[n] + x - 1);
            prices[n] = spinner(priceBox, options);
        }
        addressBox = column();
        body.addView(addressBox);
        mapField = new AddressMapField(this);
        addressBox.addView(mapField);
        anonymous = new CheckBox(this);
        anonymous.setText("Anonim beküldés – ne jelenjen meg a becenevem");
        body.addView(anonymous);
        status = label(body, "");
        retry = button(body, "Újrapróbálás / belépés", this::connect);
        submit = button(body, "Ellenőrzés és beküldés", this::preview);
        submit.setEnabled(false);
        // Restores what onSaveInstanceState wrote. The text fields are filled by hand because
        // field() turns off the views' own state saving.
        if (state != null) {
            name.setText(state.getString("name", ""));
            text.setText(state.getString("text", ""));
            otherName.setText(state.getString("otherName", ""));
            otherPhone.setText(state.getString("otherPhone", ""));
            identityNote.setText(state.getString("identityNote", ""));
            for (int n = 0; n < prices.length; n++) prices[n].setSelection(state.getInt(PRICE_KEYS[n], 0));
            // A missing or unreadable map snapshot is skipped, leaving the map field in its fresh
            // state.
            try { mapField.restore(new JSONObject(state.getString("map", "{}"))); } catch (Exception ignored) {}
            anonymous.setChecked(state.getBoolean("anonymous"));
            // The kind is restored before the listener is attached. The explicit updateForm call
            // below then lays out the restored kind.
            kind.setSelection(state.getInt("kind"));
            // The choice list is not filled until metadata arrives, so the saved position is
            // parked here for updateForm to apply.
            restoredChoice = state.getInt("choice");
            lastPayload = state.getString("lastPayload", "");
            requestId = state.getString("requestId", "");
        }
        kind.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { updateForm(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        updateForm();
        connect();
        // On API 33 and later the back gesture goes through the dispatcher. onBackPressed covers
        // older releases. Both paths lead to confirmClose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::confirmClose);
        }
    }

    /**
     * Converts density-independent units to pixels, for example dp(18) is 36 pixels at density
     * 2.0.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.VERTICAL); return value; }
    private TextView label(LinearLayout box, String value) { TextView text = new TextView(this); text.setText(value); text.setTextColor(0xff30232a); text.setTextSize(16); text.setPadding(0, dp(8), 0, dp(8)); box.addView(text); return text; }
    /**
     * State saving is disabled on each field, so onSaveInstanceState and onCreate carry the text
     * instead. Single-line fields capitalize words, and multi-line ones capitalize sentences.
     */
    private EditText field(LinearLayout box, String hint, boolean multiline) { label(box, hint); EditText text = new EditText(this); text.setContentDescription(hint); text.setSaveEnabled(false); text.setTextColor(0xff30232a); text.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : InputType.TYPE_TEXT_FLAG_CAP_WORDS)); text.setSingleLine(!multiline); box.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return text; }
    private Button button(LinearLayout box, String value, Runnable action) { Button item = new Button(this); item.setText(value); item.setAllCaps(false); item.setTextColor(0xff9f001b); GradientDrawable shape = new GradientDrawable(); shape.setColor(0xfff3e7e9); shape.setCornerRadius(dp(22)); item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x229f001b), shape, null)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.setMargins(dp(6), dp(7), dp(6), dp(7)); box.addView(item, params); item.setOnClickListener(view -> action.run()); return item; }
    /**
     * The spinner opens as a dialog inside a bordered frame. Its 40 dp right padding leaves room
     * for the 40 dp ▼ indicator laid over the end, which is hidden from accessibility services.
     */
    private Spinner spinner(LinearLayout box, String[] values) { FrameLayout wrapper = new FrameLayout(this); GradientDrawable shape = new GradientDrawable(); shape.setColor(0xffffffff); shape.setStroke(dp(2), 0xff9f001b); shape.setCornerRadius(dp(10)); wrapper.setBackground(shape); LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); wrapperParams.setMargins(0, dp(4), 0, dp(12)); box.addView(wrapper, wrapperParams); Spinner item = new Spinner(this, Spinner.MODE_DIALOG); item.setPrompt("VÁLASSZ!"); item.setBackgroundColor(Color.TRANSPARENT); item.setPadding(dp(4), dp(2), dp(40), dp(2)); item.setMinimumHeight(dp(56)); setOptions(item, values); wrapper.addView(item, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); TextView indicator = new TextView(this); indicator.setText("▼"); indicator.setTextColor(0xff9f001b); indicator.setTextSize(18); indicator.setGravity(Gravity.CENTER); indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); wrapper.addView(indicator, new FrameLayout.LayoutParams(dp(40), MATCH_PARENT, Gravity.END)); return item; }
    /**
     * A fresh TextView is built for both the closed view and each dropdown row. A "VÁLASSZ!"
     * placeholder at position 0 is shown in bold.
     */
    private void setOptions(Spinner item, String[] values) { ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values) { private View item(int position) { TextView text = new TextView(WriteActivity.this); text.setText(getItem(position)); text.setTextSize(17); text.setTextColor(0xff30232a); text.setMinHeight(dp(52)); text.setPadding(dp(12), dp(12), dp(12), dp(12)); text.setGravity(Gravity.CENTER_VERTICAL); if (position == 0 && "VÁLASSZ!".equals(getItem(position))) text.setTypeface(null, Typeface.BOLD); return text; } @Override public View getView(int position, View value, ViewGroup parent) { return item(position); } @Override public View getDropDownView(int position, View value, ViewGroup parent) { return item(position); }}; item.setAdapter(adapter); }
    /**
     * Maps the kind spinner position to its key, giving the empty string when nothing is chosen.
     */
    private String selectedKind() { return KINDS[kind.getSelectedItemPosition()]; }
    /**
     * The photo kind uses a fixed list whose ids are listed out of numeric order (1, 3, 2, 5, 6),
     * so a spinner position maps to its id only through this array. Every other kind asks
     * RatingChoices with the loaded metadata. Spinner position p stands for element p−1.
     */
    private JSONArray choices() { String value = selectedKind(); if (value.equals("photos")) { JSONArray result = new JSONArray(); int[] ids = {1, 3, 2, 5, 6}; String[] labels = {"valódi képpel hirdet", "valódi, de retusált képpel hirdet", "kamuképpel hirdet", "valódi de régi képek", "megtévesztő képek"}; for (int n = 0; n < ids.length; n++) try { result.put(new JSONObject().put("id", ids[n]).put("label", labels[n])); } catch (Exception ignored) {} return result; } return RatingChoices.forKind(metadata, value); }

    /**
     * Runs on every kind change and after each metadata load. It shows or hides each section,
     * retitles the text label and hint, rewrites the explanation, and refills the rating spinner
     * for the photo, data and service kinds.
     */
    private void updateForm() {
        String value = selectedKind();
        boolean identity = value.equals("identity");
        identityBox.setVisibility(identity ? View.VISIBLE : View.GONE);
        boolean selected = !value.isEmpty();
        boolean ratingKind = value.equals("photos") || value.equals("data") || value.equals("services");
        choiceBox.setVisibility(ratingKind ? View.VISIBLE : View.GONE);
        priceBox.setVisibility(value.equals("prices") ? View.VISIBLE : View.GONE);
        addressBox.setVisibility(value.equals("address") ? View.VISIBLE : View.GONE);
        // The free-text box is hidden for identity, price and address entries and for the
        // unselected state.
        textBox.setVisibility(!identity && selected && !value.equals("prices") && !value.equals("address") ? View.VISIBLE : View.GONE);
        nameBox.setVisibility(!identity && selected && !value.equals("old_review") ? View.VISIBLE : View.GONE);
        anonymous.setVisibility(!identity && selected && !value.equals("old_review") ? View.VISIBLE : View.GONE);
        // Called each time the layout settles on the address kind, including after metadata
        // reloads.
        if (value.equals("address")) mapField.start();
        textLabel.setText(value.equals("photos") ? "Mennyire hasonlít a képekre? (nem kötelező)" : "Bejegyzés szövege");
        text.setHint(value.equals("quick") ? "Min. 30, max. 300 karakter" : value.equals("data") || value.equals("services") ? "Max. 300 karakter. Eltérés esetén írd le, mi nem stimmelt." : "Max. 300 karakter");
        explanation.setText(identity ? "Add meg az általad ismert, itt még nem szereplő régi vagy másik nevet, telefonszámot és a kapcsolódó információt. A jelzés a szerkesztőkhöz kerül: ellenőrzés után összekapcsolják az adatokat, és szükség esetén a beszamolok.com-os fiókodban keresnek meg." : !selected ? "Válaszd ki, milyen bejegyzést szeretnél írni." : value.equals("old_review") ? "Ez a jelzés a szerkesztőknek jut el. Írd le, milyen régi beszámolót ismersz a telefonszámhoz." : "Nyilvános bejegyzést írsz. A saját jegyzeteid nem kerülnek ide. " + (value.equals("quick") ? "GyorsInfó: rövid, legalább 30 karakteres szöveget írj." : ""));
        // The selection to restore comes from the parked restoredChoice first, then from the
        // current choice if the spinner still holds this kind's list, and otherwise falls back to
        // the placeholder.
        if (ratingKind) {
            int selection;
            if (restoredChoice >= 0) selection = restoredChoice;
            else if (choiceKind == kind.getSelectedItemPosition()) selection = choice.getSelectedItemPosition();
            else selection = 0;
            JSONArray available = choices();
            // Without metadata the list may be missing, and an empty list leaves only the
            // placeholder.
            if (available == null) available = new JSONArray();
            String[] labels = new String[available.length() + 1];
            labels[0] = "VÁLASSZ!";
            for (int n = 0; n < available.length(); n++) labels[n + 1] = available.optJSONObject(n).optString("label");
            setOptions(choice, labels);
            // A saved position that no longer fits the new list is ignored, so the placeholder
            // stays selected.
            if (selection >= 0 && selection < labels.length) choice.setSelection(selection);
            choiceKind = kind.getSelectedItemPosition();
            // Before the metadata marks the form ready, the parked choice is kept so that a later
            // fill can still apply it.
            if (ready) restoredChoice = -1;
        }
    }

    /**
     * Locks or unlocks all inputs together. Submit is enabled only when the form is both idle and
     * ready, so releasing busy never enables it before a successful load.
     */
    private void setBusy(boolean value) { busy = value; otherName.setEnabled(!value); otherPhone.setEnabled(!value); identityNote.setEnabled(!value); kind.setEnabled(!value); name.setEnabled(!value); text.setEnabled(!value); choice.setEnabled(!value); anonymous.setEnabled(!value); for (Spinner item : prices) item.setEnabled(!value); retry.setEnabled(!value); submit.setEnabled(!value && ready); }
    /**
     * Loads or reloads the permissions and choices for this number. A second call while a request
     * runs is ignored.
     */
    private void connect() {
        if (busy) return;
        AccountStore.Account account = new AccountStore(this).read();
        // With no stored account, the login screen is opened. onActivityResult retries on success
        // and closes this screen otherwise.
        if (account == null) { startActivityForResult(new Intent(this, AccountActivity.class), 41); return; }
        // On a reload the current rating choice is parked, so the rebuilt list keeps it.
        if (metadata != null) restoredChoice = choice.getSelectedItemPosition();
        setBusy(true); status.setText("Beküldési lehetőségek betöltése…");
        // The reply is applied only if the activity is still alive. The form is ready when the
        // reply reports success and at least one of canWrite or canLink. Retry stays visible until
        // then. Errors go to failure in load mode.
        worker.execute(() -> { try { JSONObject value = gateway.call("forms", account.token, new JSONObject().put("phone", phone)); runOnUiThread(() -> { if (!isDestroyed() && !isFinishing()) { metadata = value; ready = value.optBoolean("success") && (value.optBoolean("canWrite") || value.optBoolean("canLink")); status.setText(value.optString("message")); retry.setVisibility(ready ? View.GONE : View.VISIBLE); updateForm(); setBusy(false); } }); } catch (Exception error) { failure(error, false); } });
    }

    /**
     * Leading and trailing whitespace never counts toward the length limits.
     */
    private String value(EditText field) { return field.getText().toString().trim(); }
    /**
     * Builds the request for the chosen kind or throws IllegalArgumentException with a message for
     * the user. Lengths are counted in UTF-8 bytes, so an accented letter such as "ő" counts as 2
     * toward the 300 limit and the minimums.
     */
    private JSONObject payload() throws Exception {
        String value = selectedKind(); String content = value(text); String artist = value(name);
        if (value.isEmpty()) throw new IllegalArgumentException("Válassz bejegyzéstípust a VÁLASSZ! mezőben.");
        boolean identity = value.equals("identity");
        // An identity report needs canLink rather than canWrite, and it needs at least one of the
        // three fields. It skips every check below.
        if (identity) {
            if (metadata == null || !metadata.optBoolean("canLink")) throw new IllegalArgumentException("Ezzel a fiókkal nem küldhetsz ilyen jelzést.");
            String previousName = value(otherName), previousPhone = value(otherPhone), note = value(identityNote);
            if (previousName.isEmpty() && previousPhone.isEmpty() && note.isEmpty()) throw new IllegalArgumentException("Adj meg nevet, telefonszámot vagy megjegyzést.");
            return new JSONObject().put("phone", phone).put("kind", value).put("otherName", previousName).put("otherPhone", previousPhone).put("identityNote", note);
        }
        if (metadata == null || !metadata.optBoolean("canWrite")) throw new IllegalArgumentException("Ezzel a fiókkal ezt a bejegyzéstípust nem küldheted be.");
        // For an address, the checked text is the address from the map snapshot, not the text
        // field.
        if (value.equals("address")) content = mapField.snapshot().optString("address", "");
        // The name must be at least 3 bytes long, for example "Ann" passes and "Jo" fails.
        if (!value.equals("old_review") && artist.getBytes(StandardCharsets.UTF_8).length < 3) throw new IllegalArgumentException("Add meg a hirdető nevét.");
        int length = content.getBytes(StandardCharsets.UTF_8).length;
        if (!value.equals("prices") && !value.equals("address") && length > 300) throw new IllegalArgumentException("A szöveg hosszabb a weboldal által elfogadott keretnél. Rövidítsd le; az ékezetes betűk több helyet foglalhatnak.");
        if (value.equals("quick") && length < 30) throw new IllegalArgumentException("Írj legalább 30 karakteres GyorsInfót.");
        if (value.equals("old_review") && length < 5) throw new IllegalArgumentException("Írd le, melyik régi beszámolóra gondolsz.");
        // An old-review report always goes out with an empty name and anonymous set to false. A
        // price entry sends empty text.
        JSONObject result = new JSONObject().put("phone", phone).put("kind", value).put("name", value.equals("old_review") ? "" : artist).put("text", value.equals("prices") ? "" : content).put("anonymous", !value.equals("old_review") && anonymous.isChecked());
        // The choice check applies only while the choice box is shown. The placeholder at position
        // 0 maps to index -1, which gives null and the "pick a rating" error. For the data and
        // service kinds, an id of 2 or more needs text longer than 4 bytes.
        if (choiceBox.getVisibility() == View.VISIBLE) { JSONObject selected = choices().optJSONObject(choice.getSelectedItemPosition() - 1); if (selected == null) throw new IllegalArgumentException("Válassz egy értékelést."); int id = selected.getInt("id"); result.put("choice", id); if (!value.equals("photos") && id >= 2 && length <= 4) throw new IllegalArgumentException("Írd le, miben tér el a hirdetéstől."); }
        // A "not given" price is sent as 0. The total only tells whether any price was chosen: if
        // every spinner is on "not given", the sum is 0 and the entry is rejected.
        if (value.equals("prices")) { int total = 0; for (int n = 0; n < prices.length; n++) { int price = priceValue(n); if (price != 0 && (price < PRICE_MIN[n] || price > 200)) throw new IllegalArgumentException("Az árak a mezők mellett jelzett tartományba essenek."); result.put(PRICE_KEYS[n], price); total += price; } if (total == 0) throw new IllegalArgumentException("Legalább egy árat adj meg."); }
        // The map must report a ready position with an address of at least 5 bytes. Coordinates
        // must be finite and within ±90 latitude and ±180 longitude.
        if (value.equals("address")) { JSONObject address = mapField.snapshot(); if (!address.optBoolean("ready") || length < 5) throw new IllegalArgumentException("Válassz pontos címet a Google-térképen, és várd meg a cím megjelenését."); double latitude = address.getDouble("latitude"), longitude = address.getDouble("longitude"); if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) throw new IllegalArgumentException("Hibás koordináták."); result.put("latitude", latitude).put("longitude", longitude); }
        return result;
    }
    /**
     * Position 0 gives 0. Otherwise the value is the minimum plus position minus one, so for the
     * one-hour spinner (minimum 15) position 3 gives 17.
     */
    private int priceValue(int index) { int selected = prices[index].getSelectedItemPosition(); return selected == 0 ? 0 : PRICE_MIN[index] + selected - 1; }

    /**
     * An address is read from the map asynchronously first, and the preview continues in the
     * callback.
     */
    private void preview() {
        if (busy || !ready) return;
        if (selectedKind().equals("address")) mapField.read(this::previewReady); else previewReady();
    }

    private void previewReady() {
        // Checked again because the state can change while the map read is pending.
        if (busy || !ready) return;
        try {
            // Validation failures are caught below, and their messages are shown in the status
            // line instead of a dialog.
            JSONObject data = payload();
            StringBuilder details = new StringBuilder(LABELS[kind.getSelectedItemPosition()]).append("\n").append(PhoneNumbers.display(phone));
            if (identityBox.getVisibility() == View.VISIBLE) details.append("\n\nNév: ").append(data.optString("otherName")).append("\nTelefonszám: ").append(data.optString("otherPhone")).append("\nMegjegyzés / info: ").append(data.optString("identityNote")).append("\n\nA szerkesztőknek küldött jelzés, a fiókodhoz kapcsolva.");
            if (nameBox.getVisibility() == View.VISIBLE) details.append("\n").append(value(name));
            // The chosen rating label is shown as the user saw it, not its id.
            if (choiceBox.getVisibility() == View.VISIBLE) details.append("\n").append(choice.getSelectedItem());
            if (textBox.getVisibility() == View.VISIBLE) details.append("\n\n").append(value(text));
            // Only prices that were actually given are listed, with the short duration names in
            // PRICE_KEYS order.
            if (priceBox.getVisibility() == View.VISIBLE) for (int n = 0; n < prices.length; n++) if (priceValue(n) > 0) details.append("\n").append((new String[]{"SOS francia","Fél óra","Egy óra","Másfél óra","Két óra"})[n]).append(": ").append(priceValue(n)).append(" rózsa");
            if (addressBox.getVisibility() == View.VISIBLE) details.append("\n\n").append(data.getString("text"));
            if (anonymous.getVisibility() == View.VISIBLE) details.append("\n\n").append(anonymous.isChecked() ? "Anonim beküldés" : "Beküldés a beceneveddel");
            TextView preview = new TextView(this); preview.setText(details); preview.setPadding(dp(20), dp(10), dp(20), dp(10)); ScrollView previewScroll = new ScrollView(this); previewScroll.addView(preview);
            // The payload built here is handed to send unchanged when the user confirms.
            new AlertDialog.Builder(this).setTitle("Beküldöd?").setView(previewScroll).setNegativeButton("Javítom", null).setPositiveButton("Beküldés", (dialog, which) -> send(data)).show();
        } catch (NumberFormatException error) { status.setText("Ellenőrizd az árakat vagy a cím koordinátáit."); } catch (Exception error) { status.setText(error.getMessage()); }
    }

    /**
     * Posts the confirmed payload. The account is read again here because it can be cleared
     * between preview and submit.
     */
    private void send(JSONObject payload) {
        if (busy) return;
        AccountStore.Account account = new AccountStore(this).read();
        if (account == null) { ready = false; retry.setVisibility(View.VISIBLE); status.setText("Lépj be újra. Az űrlap megmaradt."); submit.setEnabled(false); return; }
        // An unchanged payload keeps its request id, so a retry after a lost reply is not stored twice.
        String signature = payload.toString();
        if (!signature.equals(lastPayload) || requestId.isEmpty()) { requestId = UUID.randomUUID().toString(); lastPayload = signature; }
        // Every submit carries the id, whether new or reused.
        try { payload.put("requestId", requestId); } catch (Exception error) { return; }
        setBusy(true); status.setText("Beküldés folyamatban…");
        // On success the result is set and a non-cancelable dialog leads back. Busy is left on, so
        // the form stays locked meanwhile. On a refusal the form unlocks, and the id is dropped
        // unless the reply is marked uncertain, so a corrected resend gets a new id.
        worker.execute(() -> { try { JSONObject value = gateway.call("submit", account.token, payload); runOnUiThread(() -> { if (isDestroyed() || isFinishing()) return; if (value.optBoolean("success")) { setResult(RESULT_OK); new AlertDialog.Builder(this).setMessage(value.optString("message", "A beküldés sikerült.")).setCancelable(false).setPositiveButton("Vissza az adatlaphoz", (dialog, which) -> finish()).show(); } else { setBusy(false); status.setText(AccountApi.message(value, "A beküldés nem sikerült.")); if (!value.optBoolean("uncertain")) { requestId = ""; lastPayload = ""; } } }); } catch (Exception error) { failure(error, true); } });
    }

    /**
     * Shared error path for loading and submitting. An expired session clears the stored account
     * and makes the form not ready, which brings back the retry button. API errors show their own
     * message, and other errors show a text that depends on which step failed. A failed submit
     * keeps requestId, so an identical retry reuses it.
     */
    private void failure(Exception error, boolean submitting) { runOnUiThread(() -> { if (isDestroyed() || isFinishing()) return; if (error instanceof AccountApi.ApiException && ((AccountApi.ApiException) error).expired) { new AccountStore(this).clear(); ready = false; } status.setText(error instanceof AccountApi.ApiException ? error.getMessage() : submitting ? "Nem érkezett visszaigazolás. Az űrlap megmaradt. Változatlan tartalommal biztonságosan újrapróbálhatod, vagy visszalépve ellenőrizheted az adatlapot." : "A beküldési lehetőségek nem tölthetők be. Ellenőrizd az internetkapcsolatot."); retry.setVisibility(ready ? View.GONE : View.VISIBLE); setBusy(false); }); }
    /**
     * Leaving is refused while a request runs, since its reply is still pending. A confirmed exit
     * also sets RESULT_OK.
     */
    private void confirmClose() { if (busy) { new AlertDialog.Builder(this).setMessage("A kérés még folyamatban van. Várd meg az eredményét.").setPositiveButton("Rendben", null).show(); return; } new AlertDialog.Builder(this).setMessage("Visszalépsz? A be nem küldött űrlap tartalma elvész.").setNegativeButton("Maradok", null).setPositiveButton("Visszalépek", (dialog, which) -> { setResult(RESULT_OK); finish(); }).show(); }

    /**
     * Saves the trimmed field values, the map snapshot, every spinner position and the request-id
     * pair, so that a retry after recreation still reuses the same id.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("name", value(name)); state.putString("text", value(text)); state.putString("map", mapField.snapshot().toString()); for (int n = 0; n < prices.length; n++) state.putInt(PRICE_KEYS[n], prices[n].getSelectedItemPosition()); state.putString("otherName", value(otherName)); state.putString("otherPhone", value(otherPhone)); state.putString("identityNote", value(identityNote)); state.putBoolean("anonymous", anonymous.isChecked()); state.putInt("kind", kind.getSelectedItemPosition()); state.putInt("choice", choice.getSelectedItemPosition()); state.putString("lastPayload", lastPayload); state.putString("requestId", requestId); }
    /**
     * Code 41 is the login request started by connect.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == 41) { if (result == RESULT_OK) connect(); else finish(); }}
    @Override public void onBackPressed() { confirmClose(); }
    /**
     * shutdownNow interrupts any running call. Callbacks that still arrive check isDestroyed
     * before touching the views.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); if (mapField != null) mapField.dispose(); super.onDestroy(); }
}
