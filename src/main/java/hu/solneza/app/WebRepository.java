/*
 * Fetches pages from the site and turns each into a Page holding sanitized HTML, plain text,
 * profile phone, name, image, a summary and a paging cursor, and wraps such HTML in a standalone
 * document. page and more load a Document through the injected loader and hand it to parse. parse
 * works on a clone: decorateFeatured marks promoted links, then a content root is picked or
 * assembled and the icon legend is rebuilt. sanitizeInPlace strips and rewrites elements, and a
 * final Jsoup safelist pass produces Page.html. Page.text is derived from that cleaned HTML, so
 * both describe the same filtered content.
 */
package hu.solneza.app;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;

/** Owns SolneZa retrieval, page parsing and HTML sanitization. */
public final class WebRepository {
    public static final String ICON_HELP_URL = "https://www.solneza.hu/__app/icon-guide";

    /**
     * Uses an anchor with role='button' rather than a button element because sanitizeInPlace
     * removes every button tag; parse inserts this markup only after sanitizing, and the safelist
     * keeps role on all tags.
     */
    public static String iconHelpButton() {
        return "<a class='app-icon-help-button' role='button' href='" + ICON_HELP_URL + "'>Ikonmagyarázat</a>";
    }

    /** Parsed page content and metadata. */
    public static final class Page {
        public String url = "";
        public String title = "";
        public String html = "";
        public String text = "";
        public String phone = "";
        public String name = "";
        public String image = "";
        public String summary = "";
        public long cursor;
        public int count;
    }

    /**
     * Seam for fetching: the public constructor uses the network, while the package-private one
     * accepts any loader that returns a parsed Document.
     */
    interface DocumentLoader { Document load(String url) throws IOException; }

    private final DocumentLoader loader;

    public WebRepository() {
        this(url -> new Network().html(url, true));
    }

    WebRepository(DocumentLoader loader) { this.loader = loader; }

    /**
     * The URL is checked twice, before loading and again on the loaded document's location, so a
     * response that ends up outside readable pages is rejected. Feed mode is chosen only for the
     * exact root string with trailing slash; any other readable URL is parsed as a single page.
     */
    public Page page(String url) throws IOException {
        if (!UrlPolicy.isReadPage(url)) throw new IOException("Ez nem olvasható SolneZa-útvonal.");
        Document document = loader.load(url);
        if (!UrlPolicy.isReadPage(document.location())) throw new IOException("Váratlan szerverválasz.");
        return parse(document, url.equals("https://www.solneza.hu/"), false);
    }

    /**
     * The cursor is the Page.cursor of an earlier result; values of 0 or below are refused. The
     * fragment is parsed with moreFragment true, so a fragment with no posts yields count 0
     * instead of an exception.
     */
    public Page more(long cursor) throws IOException {
        if (cursor <= 0) throw new IOException("Hiányzó lapozási azonosító.");
        return parse(loader.load("https://www.solneza.hu/reborn/solneza/load.php?utolso_id=" + cursor), true, true);
    }

    /**
     * Static and independent of the loader; it throws AppVersion.UpdateRequired before any parsing
     * when the server marks the response with the update meta tag.
     */
    public static Page parse(Document fetched, boolean feedPage, boolean moreFragment) throws IOException {
        if (fetched.selectFirst("meta[name=solneza-update-required][content=1]") != null) {
            throw new AppVersion.UpdateRequired();
        }
        // Cloning keeps the caller's Document unchanged, since decoration, removal and rewriting
        // below all mutate the tree.
        Document document = fetched.clone();
        decorateFeatured(document);
        Page result = new Page();
        result.url = document.location();
        // A non-empty phone derived from the URL switches parsing into profile mode: a different
        // content root, name and image extraction, and a guaranteed legend.
        result.phone = PhoneNumbers.profilePhone(result.url);
        result.title = document.title().replace(" | SolneZa", "");

        // The last cursor element wins; a non-numeric value leaves cursor at 0, which more then
        // refuses.
        Element cursor = document.select(".lista-kurzor[data-utolso-id]").last();
        if (cursor != null) {
            try { result.cursor = Long.parseLong(cursor.attr("data-utolso-id")); } catch (NumberFormatException ignored) {}
        }

        Element source;
        // Feed pages get a synthetic main holding clones in document order. A featured link nested
        // inside a post is skipped because it is already copied with that post. Only posts are
        // counted, e.g. three posts plus one standalone featured link give four children and count
        // 3.
        if (feedPage) {
            source = new Element("main");
            for (Element item : document.select("section.post, a.sg-featured")) {
                if (item.hasClass("sg-featured") && item.parents().stream().anyMatch(parent -> parent.is("section.post"))) continue;
                source.appendChild(item.clone());
                if (item.is("section.post")) result.count++;
            }
            // Only a full feed page treats zero posts as a layout change; an empty load-more
            // fragment is a normal end of list.
            if (!moreFragment && result.count == 0) {
                throw new IOException("A főoldal szerkezete megváltozott; nem találhatók bejegyzések.");
            }
        } else {
            // Profiles read the profile article, other pages the first main element; the clone
            // detaches the root so later removals act on it alone.
            source = document.selectFirst(result.phone.isEmpty() ? "main" : "article.sg-phone-profile");
            if (source == null) throw new IOException("Az oldal tartalma nem olvasható. Próbáld újra később.");
            source = source.clone();
        }
        // The synthetic main has no base URI of its own, and absUrl in later steps needs the page
        // location to resolve relative src and href values.
        source.setBaseUri(document.location());

        if (!result.phone.isEmpty()) {
            Element profileName = source.selectFirst(".sg-entity-answer .sg-direct-answer strong:nth-of-type(2)");
            if (profileName != null) result.name = profileName.text();
            // Fallback to the heading text after the first " – ", e.g. "Profil – Anna" gives
            // "Anna"; limit 2 keeps any further dashes inside the name.
            if (result.name.isEmpty()) {
                Element heading = source.selectFirst(".sg-entity-answer h2");
                if (heading != null && heading.text().contains(" – ")) {
                    result.name = heading.text().split(" – ", 2)[1];
                }
            }
            // First image that is not a placeholder, favicon or logo
            for (Element image : source.select("img[src]")) {
                // Each src is made absolute, passed through UrlPolicy.secure and compared
                // lower-cased, so the filter words match regardless of case; an empty result is
                // skipped.
                String imageUrl = UrlPolicy.secure(image.absUrl("src"));
                String lower = imageUrl.toLowerCase(Locale.ROOT);
                if (imageUrl.isEmpty() || lower.contains("nincs_kep") || lower.contains("nincskep")
                        || lower.contains("no-image") || lower.contains("no_image")
                        || lower.contains("placeholder") || lower.contains("favicon") || lower.contains("logo")) {
                    continue;
                }
                result.image = imageUrl;
                break;
            }
        }

        // The original legend is emptied and reclassed, and the paragraph directly before it is
        // dropped when it holds a button whose onclick refers to the legend.
        Element legend = source.selectFirst("#jelmagyarazat");
        if (legend != null) {
            Element previous = legend.previousElementSibling();
            if (previous != null && previous.is("p") && previous.select("button").stream()
                    .anyMatch(button -> button.attr("onclick").contains("jelmagyarazat"))) previous.remove();
            legend.empty().removeAttr("style").attr("class", "app-icon-help");
        }
        // The first #rang_info becomes the legend only when no #jelmagyarazat exists; every other
        // #rang_info is removed, so at most one legend remains.
        for (Element duplicate : source.select("#rang_info")) {
            if (legend == null) {
                legend = duplicate.empty().removeAttr("style").attr("class", "app-icon-help");
            } else {
                duplicate.remove();
            }
        }
        // Sanitizing runs before the help button is inserted, so the button link is not rewritten
        // or removed by the link rules. Profile pages always end with a legend, appended at the
        // end of the root if none was found.
        sanitizeInPlace(source);
        if (!result.phone.isEmpty() && legend == null) legend = source.appendElement("div").addClass("app-icon-help");
        if (legend != null) legend.html(iconHelpButton());

        // The summary is taken after sanitizing, so icon markers are already text; the rating copy
        // drops details and call elements, and wholeText keeps the source whitespace.
        Element rating = source.selectFirst(".sg-rating");
        if (rating != null) {
            Element copy = rating.clone();
            copy.select("details,.sg-call").remove();
            result.summary = copy.wholeText();
        } else {
            Element answer = source.selectFirst(".sg-entity-answer");
            if (answer != null) result.summary = answer.wholeText();
        }

        // Relaxed is extended with the structural tags the stylesheet targets, class and
        // accessibility attributes on all tags, and the tel protocol so tel:+36 links survive.
        // Style attributes are not allowed, which is why colors become classes earlier.
        Safelist safelist = Safelist.relaxed()
                .addTags("section", "article", "main", "time", "details", "summary", "hr", "nav")
                .addAttributes(":all", "class", "id", "title", "role", "aria-label")
                .addAttributes("time", "datetime")
                .addProtocols("a", "href", "tel");
        result.html = Jsoup.clean(source.html(), document.location(), safelist);
        // Text is read back from the cleaned HTML, so it never contains content the safelist
        // removed.
        result.text = Jsoup.parseBodyFragment(result.html).body().wholeText().trim();
        return result;
    }

    /**
     * Marks a link as featured only when one of its spans has exactly the badge text and the link
     * resolves to https on the review host, with or without www; a malformed href is skipped. A
     * link already marked is skipped, so a second badge in it changes nothing. The badge's
     * following siblings get the four copy classes in order, e.g. three siblings get name,
     * location and details and extras beyond four stay unmarked. These classes are the ones
     * document's stylesheet lays out.
     */
    private static void decorateFeatured(Element document) {
        for (Element label : document.select("a[href] span")) {
            if (!label.ownText().equals("Kiemelten megbízható hirdető")) continue;
            Element link = label.closest("a[href]");
            if (link == null) continue;
            try {
                URI target = URI.create(link.absUrl("href"));
                String host = target.getHost();
                if (!"https".equalsIgnoreCase(target.getScheme())
                        || (!"beszamolok.com".equalsIgnoreCase(host)
                                && !"www.beszamolok.com".equalsIgnoreCase(host))) {
                    continue;
                }
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            if (link.hasClass("sg-featured")) continue;
            link.addClass("sg-featured");
            label.addClass("sg-featured-badge");

            Element copyContainer = label.parent();
            if (copyContainer != null && copyContainer != link) copyContainer.addClass("sg-featured-copy");
            String[] copyClasses = {
                "sg-featured-name", "sg-featured-location", "sg-featured-details", "sg-featured-cta"
            };
            int classIndex = 0;
            for (Element copy : label.nextElementSiblings()) {
                if (classIndex >= copyClasses.length) break;
                copy.addClass(copyClasses[classIndex++]);
            }

            Element photo = link.selectFirst("img");
            if (photo != null) {
                photo.addClass("sg-featured-image");
                if (photo.parent() != link) photo.parent().addClass("sg-featured-photo");
            }
        }
    }

    private static void sanitizeInPlace(Element root) {
        // Removes scripts, embeds, forms and controls, search and chat layers; a nav survives only
        // when labelled Lapozás or carrying a pagination class.
        root.select("script,style,iframe,object,embed,svg,form,input,textarea,select,button,nav:not([aria-label=Lapozás]):not(.sg-pagination):not(.pagination),.sg-breadcrumb,.sg-sr-only,.visually-hidden,.uzenetgomb,[id$=_ir],#spinner-reteg,#kereso-reteg,#sg-search-help,.chat-window,.chat-toggle").remove();
        // The first matching class decides each icon's marker and aria-label; icons with none of
        // these classes are left unchanged.
        for (Element icon : root.select(".fa")) {
            String marker = "";
            String meaning = "";
            if (icon.hasClass("fa-pozitiv")) {
                marker = "⊞";
                meaning = "Pozitív körülmény";
            } else if (icon.hasClass("fa-negativ")) {
                marker = "⊖";
                meaning = "Negatív körülmény";
            } else if (icon.hasClass("fa-semleges")) {
                marker = "○";
                meaning = "Semleges vagy bizonytalan körülmény";
            } else if (icon.hasClass("fa-check-circle")) {
                marker = "✔";
                meaning = "Képinformáció";
            } else if (icon.hasClass("fa-phone")) {
                marker = "☎";
                meaning = "Telefonszám";
            } else if (icon.hasClass("fa-exclamation")) {
                marker = "!";
                meaning = "Figyelmeztetés";
            } else if (icon.hasClass("fa-like")) {
                marker = "💖";
                meaning = "SolneZa ajánlás";
            } else if (icon.hasClass("fa-forward")) {
                marker = "»";
                meaning = "Adatlap megnyitása";
            }
            if (!marker.isEmpty()) icon.text(marker + " ").addClass("sg-icon").attr("aria-label", meaning);
        }
        // Inline colors become classes that the stylesheet colors, since the safelist drops style.
        // The pattern matches anywhere in the attribute, so background-color:red also adds piros.
        for (Element colored : root.select("[style]")) {
            String style = colored.attr("style").toLowerCase(Locale.ROOT);
            if (style.matches(".*color\\s*:\\s*(green|#008000).*")) colored.addClass("zold");
            if (style.matches(".*color\\s*:\\s*(red|#ff0000).*")) colored.addClass("piros");
            if (style.matches(".*color\\s*:\\s*(orange|#ffa500).*")) colored.addClass("sarga2");
        }
        // tel links are normalized to a +36 form or lose their href if normalizing yields nothing.
        // Non-web links survive only as author status glyphs turned into spans; all others are
        // removed with their text. Web links to site pages that are not readable, or unparsable
        // URLs, are removed; the rest get their absolute href.
        for (Element link : root.select("a[href]")) {
            String href = link.absUrl("href");
            if (href.startsWith("tel:")) {
                String number = PhoneNumbers.normalize(href.substring(4));
                if (number.isEmpty()) link.removeAttr("href");
                else link.attr("href", "tel:+36" + number);
            } else if (!UrlPolicy.webLink(href)) {
                String label = link.text();
                String status = "";
                // Stripping the U+FE0F variation selector lets the emoji and text forms of a glyph
                // match the same case.
                String normalized = label.replace("\uFE0F", "").trim();
                switch (normalized) {
                    case "✔": status = "Megbízható, ellenőrzött beküldő"; break;
                    case "⚠": status = "Friss újonc, még nem ellenőrzött"; break;
                    case "☠": status = "Kitiltott / törölt felhasználó bejegyzése"; break;
                    case "🚫": status = "Kamu önbeszámoló"; break;
                    default: break;
                }
                if (!status.isEmpty()) {
                    link.tagName("span").removeAttr("href").addClass("sg-author-icon")
                            .attr("title", status).attr("aria-label", status);
                } else {
                    link.remove();
                }
            } else {
                try {
                    URI target = URI.create(href);
                    if (UrlPolicy.isSite(target) && !UrlPolicy.isReadPage(href)) {
                        link.remove();
                    } else {
                        link.attr("href", href);
                    }
                } catch (IllegalArgumentException ignored) {
                    link.remove();
                }
            }
        }
        // Images end up with an absolute, secured src or are removed entirely.
        for (Element image : root.select("img")) {
            String source = UrlPolicy.secure(image.absUrl("src"));
            if (source.isEmpty()) image.remove(); else image.attr("src", source);
        }
    }

    /**
     * Wraps parsed HTML in a full page whose Content-Security-Policy blocks everything by default
     * except https images and inline styles; the stylesheet defines the classes parse and
     * sanitizeInPlace add.
     */
    public static String document(String body) {
        return "<!doctype html><html lang='hu'><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<meta http-equiv='Content-Security-Policy' content=\"default-src 'none'; img-src https:; style-src 'unsafe-inline'; form-action 'none'\">"
                + "<style>body{margin:0;padding:12px 16px 32px;background:#fff9f5;color:#30232a;font:16px/1.55 sans-serif;overflow-wrap:anywhere}a{color:#9f001b;text-decoration:none}h1{font-size:23px}h2{font-size:19px;line-height:1.35;margin:22px 0 12px}h3{font-size:17px;margin:0 0 6px}p{margin:10px 0}.post,.sg-entity-answer,.sg-rating{display:flow-root;background:#fff;border:1px solid #eadbdc;border-radius:18px;padding:16px;margin:0 0 14px}.post-link{display:block;color:inherit}.post-link h3,.sg-result h2{color:#9f001b}.post img{float:left;width:72px;height:88px;object-fit:cover;margin:0 14px 10px 0;border-radius:12px}img{max-width:100%;height:auto;border-radius:12px}ul,ol{padding-left:22px}.sg-result-list{padding:0;list-style:none}.sg-result{list-style:none}a.sg-featured{display:flex;clear:both;align-items:flex-start;gap:14px;margin:16px 0 20px;padding:16px;border:2px solid #d6a449;border-radius:18px;background:linear-gradient(135deg,#251a22,#571d31);color:#fff7ee;box-shadow:0 6px 16px #40202a26;box-sizing:border-box}.sg-featured-photo{display:block;flex:0 0 92px;width:92px}.sg-featured img.sg-featured-image{display:block;float:none;width:92px;height:126px;object-fit:cover;margin:0;border-radius:12px;border:1px solid #f4d39766;box-sizing:border-box}.sg-featured-copy{display:block;min-width:0;flex:1}.sg-featured-badge{display:inline-block;background:#f5cc79;color:#382611;border-radius:7px;padding:5px 8px;margin:0 0 9px;font-size:12px;line-height:1.35;font-weight:bold}.sg-featured-row,.sg-promotion{list-style:none;margin:0;padding:0}.sg-featured-row>a.sg-featured{margin:16px 0 20px}.sg-links a{display:inline-block;padding:10px;margin:6px;border:1px solid #eadbdc;border-radius:10px}.sg-featured-name{display:block;font-size:22px;line-height:1.2;font-weight:bold;margin-bottom:8px;color:#fff}.sg-featured-location{display:block;font-size:15px;line-height:1.5;color:#ffe5eb}.sg-featured-details{display:block;font-size:14px;line-height:1.5;color:#f5e8d3;margin-top:5px}.sg-featured-cta{display:inline-block;margin-top:12px;padding:7px 10px;border:1px solid #eac06b;border-radius:9px;color:#ffe0a0;font-size:14px;font-weight:bold}a.sg-featured:active{background:#67263d}@media(max-width:340px){a.sg-featured{gap:10px;padding:12px}.sg-featured-photo{flex-basis:72px;width:72px}.sg-featured img.sg-featured-image{width:72px;height:100px}}time,.sg-review-meta,.sg-method-note{color:#776770;font-size:13px}.sg-rating-verdict{font-size:25px;font-weight:bold}.zold,.fa-pozitiv{color:#167044}.piros,.fa-negativ{color:#b81932}.sarga2,.fa-semleges{color:#906500}.sg-icon,.sg-author-icon{display:inline-block;font-style:normal;font-weight:bold;margin-right:5px;vertical-align:baseline}.sg-author-icon{font-size:1.12em}.app-icon-help{margin:14px 0}.app-icon-help-button{display:inline-block;min-height:44px;box-sizing:border-box;padding:10px 16px;margin:6px 0 14px;background:#553d66;color:#fff;border-radius:12px;font-weight:bold}.sg-rating-reasons p{margin:8px 0}.sg-call{display:none}details{background:#f8eeea;padding:12px;border-radius:10px}summary{cursor:pointer;font-weight:bold}hr{border:0;border-top:1px solid #eadbdc;margin:18px 0}table{max-width:100%;font-size:14px}td,th{padding:4px}.pagination a,.sg-pagination a{display:inline-block;padding:10px}.sg-advert-cta{display:block;padding:10px 0}.sg-entity-facts{padding-left:18px}.sg-direct-answer{font-size:17px}li{margin-bottom:8px}</style>"
                + "</head><body>" + body + "</body></html>";
    }
}
