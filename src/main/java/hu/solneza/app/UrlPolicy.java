package hu.solneza.app;

import java.net.URI;
import java.util.Locale;

/** Tells the SolneZa site, the pages of it that the app reads in place, and web links apart. */
public final class UrlPolicy {
    private UrlPolicy() {
    }

    /** Only the https site counts; plain http is another origin. */
    public static boolean isSite(URI uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) && "www.solneza.hu".equalsIgnoreCase(uri.getHost());
    }

    /**
     * A readable page is a folder-like path or an .html file on the site: the home page, profiles,
     * posts and lists. Scripts such as load.php, images, the app's own __app/ paths, chat, message
     * sending and sign-in are not pages.
     */
    public static boolean isReadPage(String value) {
        try {
            URI uri = URI.create(value);
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
            return isSite(uri)
                    && path.matches("(/[^/.]+)*/?|(/[^/.]+)*/[^/]+\\.html?")
                    && !path.startsWith("/__app")
                    && !path.matches(".*(chat|uzenet|belep|login|kilep|logout|regisztr).*");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Returns the https form of an http or https URL, or an empty string for anything else. */
    public static String secure(String value) {
        try {
            String trimmed = value.trim();
            URI uri = URI.create(trimmed);
            String scheme = uri.getScheme();
            if (uri.getHost() == null || !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return "";
            }
            return "https" + trimmed.substring(scheme.length());
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public static boolean webLink(String value) {
        return !secure(value).isEmpty();
    }
}
