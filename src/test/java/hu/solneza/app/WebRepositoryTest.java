/*
 * Checks how WebRepository cleans and reads pages, and how ShareResolver reads a shared page's
 * metadata, all against HTML kept in a map. A loader function serves that HTML, records each URL
 * it is asked for and fails for unknown ones. The feed test follows the paging cursor through
 * load.php pages until it reaches an empty one. The profile test checks the fields taken from a
 * phone profile and how its markup is rewritten. The refusal test runs each way a page is
 * rejected, and the last test checks which name, image and numbers a shared page yields.
 */
package hu.solneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.junit.Test;

public class WebRepositoryTest {
    /**
     * Maps each absolute URL to the HTML served for it; a URL with no entry makes the loader throw
     * IOException("404").
     */
    private final Map<String, String> site = new HashMap<>();
    /**
     * Every URL the loader was asked for, in order, so a test can prove a refused address was
     * never fetched.
     */
    private final List<String> loaded = new ArrayList<>();
    /**
     * Parses with the asked URL as base URI, so relative links such as /telefon/…/ resolve against
     * that address.
     */
    private final WebRepository repository = new WebRepository(url -> {
        loaded.add(url);
        String html = site.get(url);
        if (html == null) throw new IOException("404");
        return Jsoup.parse(html, url);
    });

    /**
     * One feed post: a section of class post whose link leads to the number's profile, titled
     * "Bejegyzés <id>".
     */
    private static String post(int id, String phone) {
        return "<section class='post'><a class='post-link' href='/telefon/" + phone + "/'><h3>Bejegyzés " + id + "</h3></a></section>";
    }

    /**
     * The home page holds two posts around a featured card, a script, a load.php link and a cursor
     * div with utolso-id 4; load.php for 4 gives post 3 with cursor 3, and load.php for 3 is
     * empty.
     */
    @Test public void theFeedIsCleanedAndMoreFollowsTheCursor() throws Exception {
        site.put("https://www.solneza.hu/", "<title>Főoldal | SolneZa</title><main>" + post(5, "301234567")
                + "<script>alert(1)</script><a href='https://beszamolok.com/a'><span class='kep'><img src='http://beszamolok.com/a.jpg'></span>"
                + "<div><span>Kiemelten megbízható hirdető</span><b>Lili</b><i>Budapest</i></div></a>"
                + post(4, "209876543") + "<a href='/reborn/solneza/load.php?utolso_id=4'>x</a><div class='lista-kurzor' data-utolso-id='4'></div></main>");
        site.put("https://www.solneza.hu/reborn/solneza/load.php?utolso_id=4", post(3, "701112222") + "<div class='lista-kurzor' data-utolso-id='3'></div>");
        site.put("https://www.solneza.hu/reborn/solneza/load.php?utolso_id=3", "");
        // "Főoldal | SolneZa" becomes the title "Főoldal"; count is 2 because only the post
        // sections count, not the featured card; cursor 4 comes from data-utolso-id.
        WebRepository.Page feed = repository.page("https://www.solneza.hu/");
        assertEquals("Főoldal", feed.title);
        assertEquals(2, feed.count);
        assertEquals(4, feed.cursor);
        assertTrue(feed.html.contains("class=\"sg-featured\""));
        assertTrue(feed.html.contains("sg-featured-badge") && feed.html.contains("sg-featured-name") && feed.html.contains("sg-featured-photo"));
        // The featured image's http address comes back as https, and the relative post link comes
        // back absolute against the page URL.
        assertTrue(feed.html.contains("src=\"https://beszamolok.com/a.jpg\""));
        assertTrue(feed.html.contains("href=\"https://www.solneza.hu/telefon/301234567/\""));
        assertFalse(feed.html.contains("script") || feed.html.contains("load.php"));
        // more(4) loads load.php?utolso_id=4 and gets one post with cursor 3; more(3) reads the
        // empty page, giving 0; more(0) is refused with an IOException.
        WebRepository.Page more = repository.more(feed.cursor);
        assertEquals(1, more.count);
        assertTrue(more.text.contains("Bejegyzés 3"));
        assertEquals(0, repository.more(more.cursor).count);
        try { repository.more(0); fail(); } catch (IOException expected) { assertEquals("Hiányzó lapozási azonosító.", expected.getMessage()); }
    }

    /**
     * The profile has a paragraph in main outside the article, a placeholder image, a rating
     * block, a hidden legend behind a button, and links of the tel:, bad tel: and javascript:
     * kinds.
     */
    @Test public void aProfileGivesNamePhotoSummaryAndTheIconGuide() throws Exception {
        site.put("https://www.solneza.hu/telefon/301234567/", "<main><p>kívül</p></main><article class='sg-phone-profile'>"
                + "<div class='sg-entity-answer'><h2>+36 30 123 4567 – Lili – Budapest</h2></div>"
                + "<img src='/img/nincs_kep.png'><img src='http://www.solneza.hu/kepek/lili.jpg'>"
                + "<div class='sg-rating'><b>Megbízható</b><details>részletek</details><a class='sg-call' href='tel:06301234567'>Hívás</a></div>"
                + "<p><button onclick=\"toggle('jelmagyarazat')\">Jelmagyarázat</button></p><div id='jelmagyarazat' style='display:none'>régi</div>"
                + "<p><i class='fa fa-pozitiv'></i>Kedves <a href='tel:+36 30 123 4567'>hívd</a> <a href='tel:123'>rossz</a> <a href='javascript:x()'>✔️</a></p></article>");
        WebRepository.Page profile = repository.page("https://www.solneza.hu/telefon/301234567/");
        // The phone comes from the URL; the name drops the leading number and its dash, so "+36 30
        // 123 4567 – Lili – Budapest" gives "Lili – Budapest"; the image skips nincs_kep.png and
        // is upgraded to https.
        assertEquals("301234567", profile.phone);
        assertEquals("Lili – Budapest", profile.name);
        assertEquals("https://www.solneza.hu/kepek/lili.jpg", profile.image);
        // The summary keeps only the verdict text, without the details element or the call link.
        assertEquals("Megbízható", profile.summary.trim());
        assertTrue(profile.html.contains(WebRepository.ICON_HELP_URL));
        // The text leaves out the paragraph outside the article, the hidden legend and the legend
        // button; the icon guide link comes through in the html instead.
        assertFalse(profile.text.contains("kívül") || profile.text.contains("régi") || profile.text.contains("Jelmagyarázat"));
        // "tel:+36 30 123 4567" loses its spaces.
        assertTrue(profile.html.contains("href=\"tel:+36301234567\""));
        // The fa-pozitiv icon is shown as ⊞, and the html carries the label "Megbízható,
        // ellenőrzött beküldő"; no javascript link survives.
        assertTrue(profile.html.contains("⊞") && profile.html.contains("Megbízható, ellenőrzött beküldő"));
        assertFalse(profile.html.contains("javascript"));
    }

    @Test public void pagesThatCantBeReadAreRefused() throws Exception {
        // /chat/ is refused before the loader runs, so nothing is recorded.
        try { repository.page("https://www.solneza.hu/chat/"); fail(); } catch (IOException expected) { assertTrue(loaded.isEmpty()); }
        site.put("https://www.solneza.hu/regi/", "<main>x</main>");
        // This loader returns a document located at /belepes/ although /regi/ was asked for, and
        // the repository rejects it.
        WebRepository redirected = new WebRepository(url -> Jsoup.parse("<main>x</main>", "https://www.solneza.hu/belepes/"));
        try { redirected.page("https://www.solneza.hu/regi/"); fail(); } catch (IOException expected) { assertEquals("Váratlan szerverválasz.", expected.getMessage()); }
        // The update-required meta is reported as AppVersion.UpdateRequired even though the page
        // holds a valid post.
        site.put("https://www.solneza.hu/", "<meta name='solneza-update-required' content='1'><main>" + post(1, "301234567") + "</main>");
        try { repository.page("https://www.solneza.hu/"); fail(); } catch (AppVersion.UpdateRequired expected) { assertTrue(expected.getMessage().contains("Frissítsd")); }
        // A home page with a main but no posts fails with the home-structure message.
        site.put("https://www.solneza.hu/", "<main><p>Karbantartás</p></main>");
        try { repository.page("https://www.solneza.hu/"); fail(); } catch (IOException expected) { assertTrue(expected.getMessage().startsWith("A főoldal szerkezete")); }
        // A page with no main element fails with the page-content message.
        site.put("https://www.solneza.hu/ures/", "<div>nincs main</div>");
        try { repository.page("https://www.solneza.hu/ures/"); fail(); } catch (IOException expected) { assertTrue(expected.getMessage().startsWith("Az oldal tartalma")); }
    }

    /**
     * The numbers come in the order tel: link, itemprop telephone, JSON-LD, each reduced to nine
     * digits (06301234567 gives 301234567); the og:title and og:image win over the title tag.
     */
    @Test public void shareMetadataPrefersStructuredNumbers() {
        ShareResolver.Draft draft = ShareResolver.metadata(Jsoup.parse("<title>Cím</title><meta property='og:title' content='Lili'>"
                + "<meta property='og:image' content='http://ad.example/lili.jpg'><a href='tel:06301234567'>h</a>"
                + "<span itemprop='telephone' content='+36 20 987 6543'></span>"
                + "<script type='application/ld+json'>{\"telephone\": \"06 70 111 2222\"</script><p>06 31 000 0000</p>", "https://ad.example/1"));
        assertEquals("Lili", draft.name);
        assertEquals("https://ad.example/lili.jpg", draft.image);
        assertEquals(Arrays.asList("301234567", "209876543", "701112222"), draft.phones);
        // With no og tags, the title tag gives the name, and the relative itemprop image resolves
        // against the http page and comes back as https; of the two visible numbers, only the
        // paragraph's 06 30 number is taken.
        ShareResolver.Draft visible = ShareResolver.metadata(Jsoup.parse("<title>Cím</title><img itemprop='image' src='/k.jpg'>"
                + "<nav>06 31 000 0000</nav><p>Hívj: 06 30 123 4567</p>", "http://ad.example/1"));
        assertEquals("Cím", visible.name);
        assertEquals("https://ad.example/k.jpg", visible.image);
        assertEquals(Arrays.asList("301234567"), visible.phones);
    }
}
