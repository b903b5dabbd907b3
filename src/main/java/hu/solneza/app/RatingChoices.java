/*
 * Builds a JSON array of {id, label} objects for the "data" or "services" rating kind from the
 * metadata key dataChoices or serviceChoices. That value may be an array of objects or an object
 * keyed by number. Every candidate goes through add, which drops ids below 1, labels that are not
 * strings or are blank, and ids already taken, so the first accepted entry for an id wins. When
 * nothing survives, the built-in labels are used, numbered from 1 in array order. Any other kind
 * gets an empty array with no fallback.
 */
package hu.solneza.app;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Normalizes rating choices from array or object metadata, falling back to built-in labels. */
final class RatingChoices {
    private static final String[] DATA = {"Az adatok stimmelnek", "Néhány adat nem valós",
            "A legtöbb adat nem valós", "Full kamu adatok"};
    private static final String[] SERVICES = {"Azt vállalja, ami a hirdetésében van",
            "Többet vállal, mint ami a hirdetésében van", "Pár dolgot nem vállal azokból, ami a hirdetésben van",
            "Sokmindent nem vállal, ami a hirdetésében van",
            "Full kamu lehúzás a hirdetés, szinte semmit nem vállal abból, ami a hirdetésben van"};

    private RatingChoices() {
    }

    static JSONArray forKind(JSONObject metadata, String kind) {
        if (!kind.equals("data") && !kind.equals("services")) {
            return new JSONArray();
        }
        Object raw = metadata == null
                ? null
                : metadata.opt(kind.equals("data") ? "dataChoices" : "serviceChoices");
        JSONArray result = new JSONArray();
        HashSet<Integer> seen = new HashSet<>();
        // Array form: elements that are not objects are skipped, and an entry without an id gets
        // 0, which add rejects.
        if (raw instanceof JSONArray) {
            JSONArray entries = (JSONArray) raw;
            for (int n = 0; n < entries.length(); n++) {
                JSONObject entry = entries.optJSONObject(n);
                if (entry != null) {
                    add(result, seen, entry.optInt("id", 0), entry.opt("label"));
                }
            }
        } else if (raw instanceof JSONObject) {
            JSONObject entries = (JSONObject) raw;
            ArrayList<String> keys = new ArrayList<>();
            entries.keys().forEachRemaining(key -> keys.add(key));
            // Keys are sorted by numeric value and then by text, so "10" follows "2" instead of
            // preceding it; a non-numeric key counts as 0 and sorts first, e.g. "x", "2", "10".
            keys.sort(Comparator.comparingInt(RatingChoices::number)
                    .thenComparing(Comparator.naturalOrder()));
            for (String key : keys) {
                Object value = entries.opt(key);
                // An object value may carry its own id, which overrides the key; a plain value is
                // itself the label and takes the key as its id.
                if (value instanceof JSONObject) {
                    JSONObject entry = (JSONObject) value;
                    add(result, seen, entry.optInt("id", number(key)), entry.opt("label"));
                } else {
                    add(result, seen, number(key), value);
                }
            }
        }
        // The fallback also applies when metadata exists but every entry was rejected.
        if (result.length() == 0) {
            String[] labels = kind.equals("data") ? DATA : SERVICES;
            for (int n = 0; n < labels.length; n++) {
                add(result, seen, n + 1, labels[n]);
            }
        }
        return result;
    }

    /**
     * Non-numeric or out-of-int-range keys give 0, which add treats as invalid.
     */
    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void add(JSONArray result, HashSet<Integer> seen, int id, Object value) {
        if (id <= 0 || !(value instanceof String)) {
            return;
        }
        String label = ((String) value).trim();
        // A blank label is rejected before its id is recorded, so a later entry with the same id
        // can still be accepted.
        if (label.isEmpty() || !seen.add(id)) {
            return;
        }
        try {
            result.put(new JSONObject().put("id", id).put("label", label));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
