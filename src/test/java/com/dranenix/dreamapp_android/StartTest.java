/*
 * Tests of what MainActivity does at start and across restarts. It requests the skin for its shop
 * key, shows and hides the splash, loads the shop page, colours the toolbar and side menu,
 * restores stored pushes, and reports the device and its visits; the tests read all of this back
 * through sent(). Skin variants are prepared with skin() and the stub shop server's files before
 * the activity is built. startShopAndForgetSingletons followed by launch() shows which state
 * survives in preferences.
 */
package com.dranenix.dreamapp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.dranenix.dreamapp_android.infobase.PushListManager;
import com.renvetra.imageview.CLImageView;

import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheSkinTheShopPageAndTheStoredPushes() {
        // The push is stored before launch so that the toolbar badge has an unread push to show.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFERENCE_NAME, 0).edit()
                .putString("pushList", "{\"pushList\":[" + push(7, "세일", true, "") + "]}").putInt("pushUnreadCount", 1).commit();
        MainActivity a = launch();

        // The first getSkinInfo request must carry the shop key.
        assertEquals("lalaelcom", sent("getSkinInfo").get(0).get("shop_key"));
        assertNotNull(((CLImageView) a.findViewById(R.id.splash_image_view))._imageBitmap);
        assertEquals("http://webshop.example/m/", shadowOf(webView(a)).getLastLoadedUrl());
        View toolbar = a.findViewById(R.id.webview_toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // The same opaque ARGB colour is expected on the toolbar and on the side menu, since both
        // are coloured from the skin.
        assertEquals(0xff336699, ((ColorDrawable) toolbar.getBackground()).getColor());
        ListView menu = (ListView) a.findViewById(R.id.fragment_minimalsidelist);
        assertEquals(0xff336699, ((ColorDrawable) menu.getBackground()).getColor());
        assertEquals(5, menu.getAdapter().getCount());
        // The order parse map arrives asynchronously after start, so the test waits for it before
        // the final checks.
        waitFor(a, () -> infoBase().orderParseMap() != null);
        assertEquals(1, PushListManager.sharedInstance(a).currentPushList.size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar_badge).getVisibility());
    }

    @Test
    public void aSkinWithoutIntroHidesTheSplashAtOnceAndToolbarOffHidesTheToolbar() throws Exception {
        // The arguments clear the intro image entry and switch toolbar_on from 1 to 0, as the test
        // name describes.
        skin("{base}media/intro.png", "", "\"toolbar_on\": 1", "\"toolbar_on\": 0");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitFor with a null activity only polls for parsed skin info. By then the splash must
        // already be gone, with no intro, and the toolbar hidden.
        waitFor(null, () -> infoBase().skinInfo() != null);
        assertEquals(View.GONE, a.findViewById(R.id.splashFrame).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.webview_toolbar).getVisibility());
    }

    @Test
    public void aSkinThatFailsStillHidesTheSplashAndLetsBackWork() throws Exception {
        skin();
        // Deleting skin.json makes the skin fetch fail. The splash must still hide, and the first
        // back press must show the exit toast instead of closing.
        Files.delete(ShopServer.root.resolve("shops/lalaelcom/skin.json"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(a, () -> a.findViewById(R.id.splashFrame).getVisibility() == View.GONE);
        a.onBackPressed();
        assertEquals("'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceIsTrackedWithAdIdAndTokenAndVisitsOnEachResume() {
        // Keeps the controller so the same activity can be paused and resumed later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        waitFor(a, () -> !sent("trackDevice").isEmpty());
        Map<String, String> track = sent("trackDevice").get(0);
        // device_code must be the adID and push_token the regid held by infoBase at that moment.
        assertEquals(infoBase().adID, track.get("device_code"));
        assertEquals(infoBase().regid, track.get("push_token"));
        assertEquals("0.2.17", track.get("app_version"));
        // Counts the visits sent during start so that one pause and resume can be shown to add
        // exactly one more.
        int visits = sent("sendVisited").size();
        assertTrue(visits > 0);
        controller.pause().resume();
        waitFor(a, () -> sent("sendVisited").size() == visits + 1);
    }

    @Test
    public void registrationIsKeptForTheSameAppVersionOnly() throws Exception {
        launch();
        String token = infoBase().regid;
        // After a restart, the registration token is reused and reported while the stored
        // appVersion is unchanged.
        startShopAndForgetSingletons();
        launch();
        assertEquals(token, infoBase().regid);
        waitFor(null, () -> !sent("trackDevice").isEmpty());
        assertEquals(token, sent("trackDevice").get(0).get("push_token"));

        // Writing a different appVersion into the "MainActivity" preferences must force a new
        // token on the next launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putInt("appVersion", 50).commit();
        startShopAndForgetSingletons();
        launch();
        assertNotEquals(token, infoBase().regid);
    }

    @Test
    public void deviceIsNotTrackedWhileItsRegistrationIsStillRunning() {
        infoBase().adID = "ad-1";
        // The first trackDevice runs with an empty regid, and the counts of exactly 1 below show
        // that it sent nothing. Only the call made after the token is set reports the device and a
        // visit.
        infoBase().regid = "";
        infoBase().trackDevice();
        infoBase().regid = "token-1";
        infoBase().trackDevice();
        waitFor(null, () -> !sent("trackDevice").isEmpty() && !sent("sendVisited").isEmpty());
        assertEquals(1, sent("trackDevice").size());
        assertEquals("token-1", sent("trackDevice").get(0).get("push_token"));
        assertEquals(1, sent("sendVisited").size());
    }
}
