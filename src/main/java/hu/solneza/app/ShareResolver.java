/*
 * Builds a Draft from shared text and a subject: the first link, the subject as name, the numbers
 * found in the text, and a number read from the link's path. When there is a link, the page is
 * fetched through Network at the UrlPolicy.secure form of that link, and metadata extracts its
 * title, image and numbers. A non-empty page title replaces the subject, and page numbers are used
 * only when the text and link gave none. Any exception during fetching or extraction keeps the
 * text-derived values and sets a warning. metadata reads tel: links, itemprop telephone, and
 * JSON-LD telephone fields, and falls back to the visible body text.
 */
package hu.solneza.app;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/** Builds and fetches a draft from text the user chose to share. */
public final class ShareResolver {
    public Draft resolve(String text, String subject) {
        Draft d = new Draft();
        d.url = PhoneNumbers.firstUrl(text);
        d.name = subject == null ? "" : subject.trim();
        // The set keeps text order and collapses the path number when it repeats one already found
        // in the text.
        LinkedHashSet<String> phones = new LinkedHashSet<>(PhoneNumbers.find(text));
        String direct = PhoneNumbers.profilePhone(d.url);
        if (!direct.isEmpty()) {
            phones.add(direct);
        }
        if (!d.url.isEmpty()) {
            try {
                Document doc = new Network().html(UrlPolicy.secure(d.url), false);
                Draft metadata = metadata(doc);
                if (!metadata.name.isEmpty()) {
                    d.name = metadata.name;
                }
                d.image = metadata.image;
                if (phones.isEmpty()) {
                    phones.addAll(metadata.phones);
                }
            } catch (Exception e) {
                d.warning = "A hirdetés adatai nem tölthetők le. A linket elmentheted, "
                        + "a telefonszámot és az adatokat kézzel is megadhatod.";
            }
        }
        d.phones.addAll(phones);
        return d;
    }

    public static Draft metadata(Document doc) {
        Draft d = new Draft();
        Element name = doc.selectFirst("meta[property=og:title]");
        // An og:title with empty content yields an empty name, and resolve then keeps the subject.
        d.name = name == null ? doc.title() : name.attr("content");
        Element img = doc.selectFirst("meta[property=og:image],meta[name=twitter:image]");
        if (img != null) {
            d.image = UrlPolicy.secure(img.absUrl("content"));
        }
        // The itemprop image is tried only if the meta image was missing or resolved to an empty
        // string.
        if (d.image.isEmpty() && (img = doc.selectFirst("img[itemprop=image]")) != null) {
            d.image = UrlPolicy.secure(img.absUrl("src"));
        }
        LinkedHashSet<String> phones = new LinkedHashSet<>();
        for (Element element : doc.select("a[href^=tel:]")) {
            // Drops the four-character "tel:" prefix, e.g. "tel:+36301234567" gives 301234567
            // after normalization.
            String p = PhoneNumbers.normalize(element.attr("href").substring(4));
            if (!p.isEmpty()) {
                phones.add(p);
            }
        }
        for (Element tel : doc.select("[itemprop=telephone]")) {
            // A content attribute takes precedence over the element's visible text.
            phones.addAll(PhoneNumbers.find(tel.hasAttr("content")
                    ? tel.attr("content") : tel.text()));
        }
        // Pulls telephone string values straight out of the JSON-LD script text with a regex,
        // without parsing the JSON.
        Pattern json = Pattern.compile("\"telephone\"\\s*:\\s*\"([^\"]+)\"");
        for (Element script : doc.select("script[type=application/ld+json]")) {
            Matcher m = json.matcher(script.data());
            while (m.find()) {
                phones.addAll(PhoneNumbers.find(m.group(1)));
            }
        }
        // Body text is scanned only when no structured source gave a number; the clone keeps the
        // removal of script, style, header, footer and nav out of the caller's document.
        if (phones.isEmpty()) {
            Document visible = doc.clone();
            visible.select("script,style,header,footer,nav").remove();
            phones.addAll(PhoneNumbers.find(visible.body().text()));
        }
        d.phones.addAll(phones);
        return d;
    }

    /**
     * Fields start as empty strings and an empty list, not null, so callers can test them with
     * isEmpty directly.
     */
    public static final class Draft {
        public String url = "";
        public String name = "";
        public String image = "";
        public String warning = "";
        public List<String> phones = new ArrayList<>();
    }
}
