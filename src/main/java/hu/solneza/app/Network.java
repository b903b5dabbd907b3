package hu.solneza.app;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/** Fetches a page as a document whose location is the final URL after redirects. */
final class Network {
    static final String VERSION_HEADER = "X-SolneZa-App-Version";

    /** SolneZa's own pages are asked for with the app's version, so the site can mark an outdated app. */
    Document html(String url, boolean site) throws IOException {
        Connection connection = Jsoup.connect(url).timeout(20000);
        if (site) connection.header(VERSION_HEADER, String.valueOf(AppVersion.CODE));
        return connection.get();
    }
}
