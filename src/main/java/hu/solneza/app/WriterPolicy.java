/*
 * Static URL checks: whether a string is a readable site page, whether it matches chat,
 * message-sending or analytics markers, and a copy with session or token query parameters removed.
 */
package hu.solneza.app;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class WriterPolicy {
    private WriterPolicy() {}

    /**
     * Any parse or policy exception counts as not internal.
     */
    public static boolean internal(String value) {
        try {
            URI uri = URI.create(value);
            return UrlPolicy.isSite(uri) && UrlPolicy.isReadPage(value);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Case-insensitive substring test over the whole string, so markers in the path or query both
     * match.
     */
    public static boolean blockResource(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.contains("chat_sse")
            || lower.contains("uzenet_kuldes")
            || lower.contains("/chat/")
            || lower.contains("google_stat")
            || lower.contains("analytics");
    }

    /**
     * Rebuilds the URL from scheme, raw authority and path, dropping the fragment and any query
     * part whose decoded, lower-cased key contains token or session, e.g. "?id=5&sessionKey=x"
     * becomes "?id=5". Any failure returns the site root.
     */
    public static String withoutCredentials(String value) {
        try {
            URI source = URI.create(value);
            List<String> allowed = new ArrayList<>();
            if (source.getRawQuery() != null) {
                for (String part : source.getRawQuery().split("&")) {
                    String key = URLDecoder.decode(part.split("=", 2)[0], "UTF-8").toLowerCase(Locale.ROOT);
                    if (!key.contains("token") && !key.contains("session") && !key.equals("phpsessid")) allowed.add(part);
                }
            }
            String cleaned = source.getScheme() + "://" + source.getRawAuthority() + source.getRawPath();
            return cleaned + (allowed.isEmpty() ? "" : "?" + String.join("&", allowed));
        } catch (Exception e) {
            return "https://www.solneza.hu";
        }
    }
}
