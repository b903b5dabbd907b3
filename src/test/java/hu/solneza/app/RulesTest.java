/*
 * Plain JUnit checks of the pure rules, with no Android runtime: phone number parsing and display,
 * rating choice lists, the rank limit, link and credential handling, and which URLs count as
 * readable site pages. Each assertion fixes an exact input and output, and edge cases sit beside
 * the normal ones.
 */
package hu.solneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest {
    @Test public void phoneNumbersNormalizeAndFindOnlyWholeNumbers() {
        assertEquals("301234567", PhoneNumbers.normalize("+36 (30) 123-4567"));
        assertEquals("301234567", PhoneNumbers.normalize("0036 30 123 4567"));
        assertEquals("301234567", PhoneNumbers.normalize("06/30/123 4567"));
        // Eight digits after the area code are too few, so the result is empty.
        assertEquals("", PhoneNumbers.normalize("06 30 123 456"));
        // Leading text before the number makes the whole input invalid.
        assertEquals("", PhoneNumbers.normalize("tel 06301234567"));
        assertEquals("", PhoneNumbers.normalize("06 01 123 4567"));
        // Digits inside a URL and inside a longer run are skipped, and the repeated number appears
        // once, so two numbers remain in order of first appearance.
        assertEquals(Arrays.asList("301234567", "209876543"), PhoneNumbers.find(
                "Hívj: 06-30-123-4567, vagy +36 20 987 6543; https://x.hu/06301112222 ID12345678901 06 30 123 4567"));
        // The surrounding brackets and the trailing full stop are not part of the URL.
        assertEquals("https://x.hu/a", PhoneNumbers.firstUrl("nézd (https://x.hu/a)."));
        assertEquals("301234567", PhoneNumbers.profilePhone("https://www.solneza.hu/telefon/301234567/"));
        // A telefon path on another host yields no phone.
        assertEquals("", PhoneNumbers.profilePhone("https://example.com/telefon/301234567/"));
        assertEquals("+36 30 123 4567", PhoneNumbers.display("301234567"));
    }

    @Test public void ratingChoicesReadArraysAndObjectsAndFallBack() throws Exception {
        JSONArray fromObject = RatingChoices.forKind(new JSONObject(
                "{dataChoices:{'10':'Tíz','2':{'label':' Kettő '},'x':'Nem szám','3':{'id':7,'label':'Hét'},'4':5}}"), "data");
        // The non-numeric key and the bare number value are dropped, labels are trimmed, an
        // explicit id overrides its key (3 becomes 7), and entries are sorted by id.
        assertEquals("[{\"id\":2,\"label\":\"Kettő\"},{\"id\":7,\"label\":\"Hét\"},{\"id\":10,\"label\":\"Tíz\"}]", fromObject.toString());
        JSONArray fromArray = RatingChoices.forKind(new JSONObject(
                "{serviceChoices:[{id:1,label:'Egy'},{id:1,label:'Másik egy'},{id:0,label:'Nulla'},{id:2,label:''}]}"), "services");
        // A repeated id keeps its first label, and id 0 and an empty label are both dropped.
        assertEquals("[{\"id\":1,\"label\":\"Egy\"}]", fromArray.toString());
        // Missing input falls back to a default list of four entries.
        assertEquals(4, RatingChoices.forKind(null, "data").length());
        assertEquals("Sokmindent nem vállal, ami a hirdetésében van",
                RatingChoices.forKind(new JSONObject("{serviceChoices:{'x':'y'}}"), "services").getJSONObject(3).getString("label"));
        // The photos kind has no defaults, so the list is empty.
        assertEquals(0, RatingChoices.forKind(null, "photos").length());
    }

    @Test public void rankPolicyRefusesOneFortyThroughOneNinety() {
        // Both ends, 140 and 190, are refused, and the neighbours 139 and 191 are allowed.
        assertTrue(RankPolicy.allowed(139));
        assertFalse(RankPolicy.allowed(140));
        assertFalse(RankPolicy.allowed(190));
        assertTrue(RankPolicy.allowed(191));
    }

    @Test public void writerPolicyKeepsSiteLinksInsideAndStripsCredentials() {
        assertTrue(WriterPolicy.internal("https://www.solneza.hu/telefon/301234567/"));
        assertFalse(WriterPolicy.internal("http://www.solneza.hu/"));
        assertFalse(WriterPolicy.internal("https://www.solneza.hu/chat/"));
        assertFalse(WriterPolicy.internal("not a url"));
        assertEquals("https://x.hu/p?a=1&b=%20",
                WriterPolicy.withoutCredentials("https://x.hu/p?a=1&sessionId=x&Access_Token=y&PHPSESSID=z&b=%20#frag"));
        // An unparsable link becomes the site root without a trailing slash.
        assertEquals("https://www.solneza.hu", WriterPolicy.withoutCredentials("::"));
        assertTrue(WriterPolicy.blockResource("https://www.solneza.hu/js/Google_Stat.js"));
        assertTrue(WriterPolicy.blockResource("https://www.solneza.hu/reborn/uzenet_kuldes.php"));
        assertFalse(WriterPolicy.blockResource("https://www.solneza.hu/telefon/301234567/"));
    }

    @Test public void urlPolicyReadsOnlySitePages() {
        assertTrue(UrlPolicy.isSite(URI.create("https://WWW.solneza.hu/x")));
        assertFalse(UrlPolicy.isSite(URI.create("http://www.solneza.hu/")));
        // A host that only begins with the site name does not match.
        assertFalse(UrlPolicy.isSite(URI.create("https://solneza.hu.example/")));
        for (String page : new String[]{"https://www.solneza.hu", "https://www.solneza.hu/", "https://www.solneza.hu/telefon/301234567/",
                "https://www.solneza.hu/blog/uj-bejegyzes/?oldal=2", "https://www.solneza.hu/hirek.html"}) {
            assertTrue(page, UrlPolicy.isReadPage(page));
        }
        for (String other : new String[]{"https://www.solneza.hu/__app/icon-guide", "https://www.solneza.hu/reborn/solneza/load.php?utolso_id=4",
                "https://www.solneza.hu/chat/", "https://www.solneza.hu/uzenet_kuldes/", "https://www.solneza.hu/belepes/",
                "https://www.solneza.hu/kepek/a.jpg", "https://example.com/", "mailto:a@b.hu", "a b"}) {
            assertFalse(other, UrlPolicy.isReadPage(other));
        }
        // The input is trimmed, the scheme is matched in any case and http becomes https.
        assertEquals("https://x.hu/a?b=1", UrlPolicy.secure(" HTTP://x.hu/a?b=1 "));
        assertEquals("https://x.hu/", UrlPolicy.secure("https://x.hu/"));
        assertEquals("", UrlPolicy.secure("javascript:alert(1)"));
        // A scheme-relative link has no scheme, so it is rejected.
        assertEquals("", UrlPolicy.secure("//x.hu/a"));
        assertFalse(UrlPolicy.webLink("tel:+36301234567"));
    }
}
