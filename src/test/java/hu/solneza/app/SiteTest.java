package hu.solneza.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.SiteStub;

/** AccountApi's error path against the stand-in site; the reading and writing jobs run through the activities' tests. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {
    @Test public void anUnknownTokenIsAnEndedSession() throws Exception {
        SiteStub.start();
        try {
            new AccountApi().call("forms", "ismeretlen", new JSONObject().put("phone", "301234567"));
            fail();
        } catch (AccountApi.ApiException expected) {
            assertTrue(expected.expired);
            assertTrue(expected.getMessage().startsWith("Lejárt a belépésed."));
        }
    }
}
