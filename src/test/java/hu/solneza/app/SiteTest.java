package hu.solneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.SiteStub;

/** The reading jobs against the stand-in site in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {
    @BeforeClass public static void site() throws Exception { SiteStub.start(); }

    @Test public void theFeedReadsToItsEndAndAProfileShowsItsEntries() throws Exception {
        WebRepository repository = new WebRepository();
        WebRepository.Page page = repository.page("https://www.solneza.hu/");
        assertTrue(page.html.contains("sg-featured-badge"));
        int posts = page.count;
        while (page.count > 0) posts += (page = repository.more(page.cursor)).count;
        assertTrue(posts >= 5);
        WebRepository.Page profile = repository.page("https://www.solneza.hu/telefon/301234567/");
        assertEquals("Lili", profile.name);
        assertEquals("https://www.solneza.hu/kepek/301234567.jpg", profile.image);
        assertTrue(profile.summary.contains("bejegyzés"));
        assertTrue(profile.text.contains("Azt vállalta, ami a hirdetésében van."));
        assertTrue(profile.html.contains(WebRepository.ICON_HELP_URL));
    }

    @Test public void aSharedAdFindsItsNumberOrSaysWhy() {
        ShareResolver.Draft draft = new ShareResolver().resolve("Nézd meg: https://hirdetes.example/hirdetes/lili-budapest/", "");
        assertEquals(Arrays.asList("301234567"), draft.phones);
        assertEquals("Lili – Budapest, V. kerület", draft.name);
        assertEquals("https://hirdetes.example/kepek/lili.jpg", draft.image);
        assertTrue(new ShareResolver().resolve("https://hirdetes.example/hirdetes/csak-szoveg/", "").phones.isEmpty());
        assertTrue(new ShareResolver().resolve("https://hirdetes.example/nincs/", "").warning.startsWith("A hirdetés adatai nem tölthetők le."));
    }

    @Test public void anOutdatedAppIsAskedToUpdateAndAnUnknownTokenHasExpired() throws Exception {
        SiteStub.minVersion = AppVersion.CODE + 1;
        try {
            new WebRepository().page("https://www.solneza.hu/");
            fail();
        } catch (AppVersion.UpdateRequired expected) {
            assertTrue(expected.getMessage().contains("Frissítsd"));
        } finally {
            SiteStub.minVersion = 1;
        }
        try {
            new AccountApi().call("forms", "ismeretlen", new JSONObject().put("phone", "301234567"));
            fail();
        } catch (AccountApi.ApiException expected) {
            assertTrue(expected.expired);
        }
    }
}
