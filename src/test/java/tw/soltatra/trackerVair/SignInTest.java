package tw.soltatra.trackerVair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.soltatra.trackerVair.Start.act;
import static tw.soltatra.trackerVair.Start.fired;
import static tw.soltatra.trackerVair.Start.launch;

import android.content.Context;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 5 and 6, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Extras for the sign-in result; one test adds location, which the stub GraphUser returns as a
     * place name.
     */
    private static final String ACCOUNT = "signin email=a@b.c,id=42,birthday=01/02/1990,gender=female,last_name=Lin,first_name=Mei";

    @Test
    public void loginLinkSavesTheInstallationAndSetsTheQuotedToken() throws Exception {
        // Two fields are not enough for a token, though detection still starts.
        act(launch("portatracker://login/a@b.c,42"), "viaduct://initNativeService/100");
        assertTrue(fired().contains("beaconManager.init();"));
        assertTrue(fired().stream().noneMatch(s -> s.startsWith("setUserToken")));
        act(launch("portatracker://login/a@b.c,42,01/02/1990,female,Lin,\"Mei\",Taipei"), "viaduct://initNativeService/100");
        // Each value arrives quoted and escaped, so / becomes \/ and a quote becomes \".
        assertTrue(fired().contains("setUserToken(\"a@b.c\",\"42\",\"01\\/02\\/1990\",\"female\",\"Lin\",\"\\\"Mei\\\"\",\"Taipei\");"));
        // Parse keeps the installation id in the com.parse preferences.
        assertNotNull(RuntimeEnvironment.getApplication().getSharedPreferences("com.parse", Context.MODE_PRIVATE)
                .getString("savedInstallationId", null));
    }

    @Test
    public void facebookSignInSetsTheTokenAndDeletesTheUser() throws Exception {
        ActivityController<MainActivity> app = launch(null);
        act(app, "viaduct://parseFBLogin");
        act(app, ACCOUNT + ",location=Taipei");
        assertTrue(fired().contains("setUserToken(\"a@b.c\",\"42\",\"01\\/02\\/1990\",\"female\",\"Lin\",\"Mei\",\"Taipei\");"));
        // No Parse user remains after the token is set.
        assertNull(ParseUser.getCurrentUser());
        act(app, "viaduct://parseFBLogin");
        act(app, ACCOUNT);
        // Without a location the last field is "NA".
        assertTrue(fired().contains("setUserToken(\"a@b.c\",\"42\",\"01\\/02\\/1990\",\"female\",\"Lin\",\"Mei\",\"NA\");"));
        assertEquals(2, ShadowLog.getLogsForTag("MyApp").stream()
                .filter(l -> l.msg.equals("User signed up and logged in through Facebook!")).count());
    }

    @Test
    public void cancelledSignInGivesNoToken() throws Exception {
        ActivityController<MainActivity> app = launch(null);
        act(app, "viaduct://parseFBLogin");
        act(app, "signin cancel");
        assertTrue(fired().stream().noneMatch(s -> s.startsWith("setUserToken")));
    }
}
