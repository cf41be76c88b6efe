/*
 * Checks MainActivity's page, video, links, back handling, sound, keyboard and analytics. Each
 * test starts the app through Start.launch, sends page URLs and lifecycle steps through Start.act,
 * and asserts on Robolectric shadows, started intents and fired, the scripts logged as run in the
 * page. act idles the main looper for a second after each step, so posted work has finished before
 * each assertion.
 */
package tw.soltatra.trackerVair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.soltatra.trackerVair.Start.act;
import static tw.soltatra.trackerVair.Start.fired;
import static tw.soltatra.trackerVair.Start.launch;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.parse.ParseInstallation;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 7, 8, 9, 12, 13, 14 and 15, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startLoadsThePageAndSetsUpTheVideo() throws Exception {
        MainActivity activity = launch(null).get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalVariable);
        ParseInstallation.getCurrentInstallation(); // Parse is initialized
        assertEquals("file:///android_asset/html5content/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        // The page lives inside the placeholder view, and the rotation test checks that it stays
        // there.
        assertSame(activity.webViewPlaceholder, activity.webView.getParent());
        // open throws if the page is not among the assets.
        activity.getAssets().open("html5content/index.html").close();
        assertEquals("android.resource://tw.soltatra.trackerVair/2130968577", shadowOf(activity.videoView).getVideoURIString());
        // Ties the raw resource number above to the entry "intro", so a renumbering shows up as a
        // failure here.
        assertEquals("intro", activity.getResources().getResourceEntryName(2130968577));
        assertEquals(View.GONE, activity.videoView.getVisibility());
    }

    @Test
    public void linksOpenTheBrowserAndTheAuthPageEndsTheActivity() throws Exception {
        ActivityController<MainActivity> app = launch(null);
        act(app, "viaduct://fbloginWeb");
        // getNextStartedActivity takes each started intent off the queue, so later checks see only
        // newer ones.
        Intent browser = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.vendor.example/facebookUserAuthentication_porta.html", browser.getDataString());
        act(app, "https://example.org/news");
        assertEquals("https://example.org/news", shadowOf(app.get()).getNextStartedActivity().getDataString());
        assertFalse(app.get().isFinishing());
        // A link ending in facebookUserAuthentication_vair_app.html both opens the browser and
        // finishes the activity.
        act(app, "https://example.org/facebookUserAuthentication_vair_app.html");
        assertTrue(app.get().isFinishing());
        assertTrue(shadowOf(app.get()).getNextStartedActivity().getDataString().endsWith("vair_app.html"));
        act(app, "viaduct://noSuchCommand");
        // An unknown viaduct command starts nothing.
        assertEquals(null, shadowOf(app.get()).getNextStartedActivity());
    }

    @Test
    public void backGoesToThePageOnlyAfterSetAndroidBackTrue() throws Exception {
        ActivityController<MainActivity> app = launch(null);
        act(app, "viaduct://setAndroidBack/true");
        act(app, "back");
        assertTrue(fired().contains("tapBack();"));
        assertFalse(app.get().isFinishing());
        act(app, "viaduct://setAndroidBack/false");
        act(app, "back");
        // The count staying at 1 shows that the second back skipped the page and finished the
        // activity.
        assertEquals(1, fired().stream().filter("tapBack();"::equals).count());
        assertTrue(app.get().isFinishing());
    }

    @Test
    public void playSoundPlaysOnlyTheDetectionSound() throws Exception {
        ActivityController<MainActivity> app = launch(null);
        // Reads the activity's private sndPool and the shadow's playedSounds by name, so renaming
        // either breaks this test.
        SoundPool sounds = ReflectionHelpers.getField(app.get(), "sndPool");
        List<?> played = ReflectionHelpers.getField(shadowOf(sounds), "playedSounds");
        act(app, "viaduct://playSound/other");
        assertEquals(0, played.size());
        act(app, "viaduct://playSound/detected");
        assertEquals(1, played.size());
    }

    @Test
    public void setInputFocusShowsTheKeyboard() throws Exception {
        ActivityController<MainActivity> app = launch(null);
        InputMethodManager imm = (InputMethodManager) app.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        act(app, "viaduct://setInputFocus");
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void gaEventSendSendsOneEvent() throws Exception {
        act(launch(null), "viaduct://gaEventSend/menu_open");
        assertEquals(1, ShadowLog.getLogsForTag("GoogleAnalytics").size());
        // Keys print sorted because HitBuilders builds a TreeMap, and the tracker logs the hit,
        // its id and the map on one line.
        assertEquals("hit UA-XXXXXXXX-X {ea=link_press, ec=ui_action, el=menu_open, t=event}",
                ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg);
    }

    @Test
    public void showVideoPlaysAndHideVideoStops() throws Exception {
        ActivityController<MainActivity> app = launch(null);
        act(app, "viaduct://showVideo");
        assertEquals(View.VISIBLE, app.get().videoView.getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(app.get().videoView).getCurrentVideoState());
        act(app, "viaduct://hideVideo");
        assertEquals(View.GONE, app.get().videoView.getVisibility());
        assertEquals(ShadowVideoView.STOP, shadowOf(app.get().videoView).getCurrentVideoState());
    }

    @Test
    public void rotationKeepsThePageAndRecreationRestoresIt() throws Exception {
        ActivityController<MainActivity> app = launch(null);
        act(app, "viaduct://initNativeService/100");
        MainActivity activity = app.get();
        android.webkit.WebView page = activity.webView;
        act(app, "rotate");
        // The same instance means the activity handled the rotation itself instead of being
        // recreated, and the page was not reloaded.
        assertSame(activity, app.get());
        assertSame(page, activity.webView);
        assertSame(activity.webViewPlaceholder, page.getParent());
        assertEquals(activity.findViewById(R.id.webViewPlaceholder), page.getParent());
        assertEquals(0, shadowOf(page).getReloadInvocations());
        // Moves the page to a new URL, so after recreation the URL shows whether the page state
        // was restored.
        shadowOf(page).pushEntryToHistory("file:///android_asset/html5content/index.html#beacons");
        app.recreate();
        assertEquals("file:///android_asset/html5content/index.html#beacons", app.get().webView.getUrl());
    }
}
