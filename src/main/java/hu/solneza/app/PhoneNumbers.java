/*
 * Turns phone text into a nine-digit national number that starts with a non-zero digit, and pulls
 * such numbers out of free text. normalize is the single validity gate: it accepts only digits,
 * separators and one leading plus, then strips a 0036, 06 or 36 prefix. find blanks out http(s)
 * links first, scans with a loose candidate pattern, passes each hit to normalize, and keeps valid
 * results in first-seen order without repeats. profilePhone reads a number from a link path once
 * UrlPolicy.isSite accepts the URI, and display groups a nine-digit number for showing.
 */
package hu.solneza.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Identifies only complete normalized Hungarian mobile and national phone numbers. */
public final class PhoneNumbers {
    private static final Pattern URL = Pattern.compile("https?://[^\\s<>\"']+",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches a run that has no letter or digit directly before or after it: an optional prefix,
     * then a non-zero digit and eight more, with spaces or ( ) . / - allowed between them; e.g.
     * "06 30/123 4567" matches as a whole.
     */
    private static final Pattern CANDIDATE = Pattern.compile(
            "(?<![\\p{L}\\d])(?:\\+36|0036|06|36)?[\\s()./-]*[1-9](?:[\\s()./-]*[0-9]){8}(?![\\p{L}\\d])");

    private PhoneNumbers() {
    }

    /** Returns the nine-digit national number, or an empty string for an invalid value. */
    public static String normalize(String input) {
        if (input == null) {
            return "";
        }
        String trimmed = input.trim();
        // Any letter or other symbol rejects the whole input instead of being dropped, and a plus
        // is allowed only at the start.
        if (!trimmed.matches("\\+?[0-9\\s()./-]+")) {
            return "";
        }
        String digits = trimmed.replaceAll("[^0-9]", "");
        // "+36 30 123 4567" gives 36301234567 (11 digits, prefix 36) and becomes 301234567; a bare
        // nine-digit value passes through unchanged.
        if (digits.length() == 13 && digits.startsWith("0036")) {
            digits = digits.substring(4);
        } else if (digits.length() == 11
                && (digits.startsWith("06") || digits.startsWith("36"))) {
            digits = digits.substring(2);
        }
        return digits.matches("[1-9][0-9]{8}") ? digits : "";
    }

    /** Finds all valid normalized Hungarian numbers in reading order. */
    public static List<String> find(String text) {
        LinkedHashSet<String> found = new LinkedHashSet<>();
        // Links become spaces so that digit runs inside URLs are not read as numbers and the
        // lookarounds see a boundary.
        String plain = URL.matcher(text == null ? "" : text).replaceAll(" ");
        Matcher m = CANDIDATE.matcher(plain);
        while (m.find()) {
            String phone = normalize(m.group());
            if (!phone.isEmpty()) {
                found.add(phone);
            }
        }
        return new ArrayList<>(found);
    }

    public static String firstUrl(String text) {
        Matcher m = URL.matcher(text == null ? "" : text);
        return m.find() ? m.group().replaceAll("[.,;!?)}\\]]+$", "") : "";
    }

    public static String profilePhone(String url) {
        try {
            URI u = URI.create(url);
            if (!UrlPolicy.isSite(u)) {
                return "";
            }
            // A path such as "/telefon/301234567/" is reduced to "301234567" before validation;
            // malformed URLs fall into the catch below.
            return normalize(u.getPath()
                    .replaceAll("^/telefon/", "")
                    .replaceAll("^/|/$", ""));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public static String display(String p) {
        // "301234567" becomes "+36 30 123 4567"; values of any other length, including the empty
        // string, are returned unchanged.
        return p.length() == 9 ? "+36 " + p.substring(0, 2) + " "
                + p.substring(2, 5) + " " + p.substring(5) : p;
    }
}
