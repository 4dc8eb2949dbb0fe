/*
 * Tests of push-message handling in MainActivity under Robolectric. A push arrives in one of three
 * ways: as a receive broadcast, as a new intent, or as a list stored in preferences before launch.
 * Each test then checks the stored list and unread count in PushListManager, the toast, the
 * toolbar badge, the system notification, and the push view and push list fragments. The fragments
 * are read from MainActivity's private fields by reflection, so a field becoming null shows that
 * its fragment has closed. waitFor polls until its condition holds, because the work runs through
 * the main looper and through background loads.
 */
package com.dranenix.dreamapp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dranenix.dreamapp_android.fragments.MinimalPushList;
import com.dranenix.dreamapp_android.fragments.PushViewFragment;
import com.dranenix.dreamapp_android.infobase.PushListManager;
import com.renvetra.imageview.CLImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PushTest extends AppTestBase {

    /**
     * Builds the broadcast a push message arrives as, with the message JSON under the "DATA"
     * extra. The closed-app test sends it on the application context with no activity running, and
     * the push is still stored.
     */
    static Intent gcmMessage(String data) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("DATA", data);
    }

    /**
     * Reads the private field by reflection. It is null while no push view is shown, and the tests
     * poll for that to detect closing.
     */
    static PushViewFragment pushView(MainActivity a) {
        return ReflectionHelpers.getField(a, "_pushViewFragment");
    }

    /**
     * Same reflection read for the push list fragment, which is null once the list has been left.
     */
    static MinimalPushList pushList(MainActivity a) {
        return ReflectionHelpers.getField(a, "_pushListFragment");
    }

    /** Runs the app until the push view stands. */
    static void waitForPushView(MainActivity a) {
        // Checks both the field and its _view, because every assertion after this reads child
        // views out of _view.
        waitFor(a, () -> pushView(a) != null && pushView(a)._view != null);
    }

    static Notification lastNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes index 0 of the shadow NotificationManager's list, which is the notification these
        // tests post. The call throws if nothing has been posted.
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** Opens the inbox as the side menu does. */
    static void openInbox(MainActivity a) {
        ListView menu = (ListView) a.findViewById(R.id.fragment_minimalsidelist);
        // Clicks position 0 of the side menu, which the test relies on being the inbox entry. It
        // then waits until the push list view has been inflated.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        waitFor(a, () -> a.findViewById(R.id.abs_push_list) != null);
    }

    @Test
    public void aPushWhileTheAppIsOpenIsStoredShownAndNotified() throws Exception {
        MainActivity a = launch();
        PackageInfo other = new PackageInfo();
        other.packageName = "other.app";
        shadowOf(a.getPackageManager()).installPackage(other);
        // Sends push_recv_action with a push from a context of another installed package. The
        // assertNull below requires the activity to ignore a push that this app did not send.
        a.createPackageContext("other.app", 0).sendBroadcast(new Intent(MainActivity.push_recv_action)
                .putExtra("TYPE", "PUSH_RECV").putExtra("DATA", push(4, "남의 앱", true, "")));
        // Idles the main looper so the receiver has really run before the null check. Without
        // this, the check could pass only because nothing had happened yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pushView(a));
        // Only this push, which arrives through the receive broadcast, must be stored, toasted,
        // shown, badged and notified.
        a.sendBroadcast(gcmMessage(push(5, "겨울 세일", true, "")));
        waitForPushView(a);

        PushListManager manager = PushListManager.sharedInstance(a);
        // KEY_IDN is held as a string, so id 5 is compared as "5". The unread count of 1 shows
        // that the foreign push was not counted.
        assertEquals("5", manager.currentPushList.get(0).get("KEY_IDN"));
        assertEquals(1, manager.unreadCount);
        assertEquals("푸시알림이 도착하였습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("겨울 세일", text(pushView(a)._view, R.id.push_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar_badge).getVisibility());
        assertEquals("겨울 세일", lastNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aPushWhileTheAppIsClosedIsStoredAndItsNotificationOpensThePushView() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(gcmMessage(push(6, "새 상품", false, "")));
        // With no activity present, the push must still be written into the "pushList" preference
        // JSON. The waitFor polls that string for the title.
        waitFor(null, () -> RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFERENCE_NAME, 0)
                .getString("pushList", "").contains("새 상품"));

        // Starts MainActivity with the notification's saved content intent, as a tap would. The
        // time text must not be empty even though this push had no REGTIME, unlike the onNewIntent
        // case in the last test, where the time view is hidden.
        Intent open = shadowOf(lastNotification().contentIntent).getSavedIntent();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        waitForPushView(a);
        assertEquals("새 상품", text(pushView(a)._view, R.id.push_title));
        assertTrue(text(pushView(a)._view, R.id.time_text_view).length() > 0);
    }

    @Test
    public void thePushListShowsTheStoredPushesMarksThemReadAndActs() {
        // Seeds two stored pushes in the {"pushList":[...]} shape with an unread count of 2 before
        // launch, so the manager starts with them. The second push has the flag true and an image.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFERENCE_NAME, 0).edit()
                .putString("pushList", "{\"pushList\":[" + push(1, "하나", false, "") + "," + push(2, "둘", true, "push.png") + "]}")
                .putInt("pushUnreadCount", 2).commit();
        MainActivity a = launch();
        openInbox(a);
        ListView list = (ListView) a.findViewById(R.id.abs_push_list);
        waitFor(a, () -> list.getChildCount() == 2);
        // Opening the list must reset the unread count from 2 to 0.
        assertEquals(0, PushListManager.sharedInstance(a).unreadCount);
        assertEquals("하나", text(list.getChildAt(0), R.id.mpl_title));
        assertEquals("하나 내용", text(list.getChildAt(0), R.id.mpl_content));
        // The first push was built with the flag false, so its button group is hidden. The second
        // push, built with true, offers the redirect button clicked further down.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.mpl_button_group).getVisibility());
        // The row image loads asynchronously, so the test waits for a drawable rather than
        // asserting at once.
        waitFor(a, () -> ((ImageView) list.getChildAt(1).findViewById(R.id.mpl_push_image)).getDrawable() != null);

        // Tapping a row opens the push view over the list. Its close button must clear the
        // fragment field again.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitForPushView(a);
        assertEquals("하나", text(pushView(a)._view, R.id.push_title));
        pushView(a)._view.findViewById(R.id.pf_close_button).performClick();
        waitFor(a, () -> pushView(a) == null);

        // The redirect button in row 1 must close the list and load createRedirectURL for push id
        // 2 in the web view.
        list.getChildAt(1).findViewById(R.id.mpl_redirect_button).performClick();
        waitFor(a, () -> pushList(a) == null);
        assertEquals(infoBase().createRedirectURL(2), shadowOf(webView(a)).getLastLoadedUrl());

        openInbox(a);
        // Detaching and attaching recreates the list fragment's view, and the rows must be rebuilt
        // to 2. Return-home must then remove both the fragment and its list view.
        a.getFragmentManager().beginTransaction().detach(pushList(a)).commitNow();
        a.getFragmentManager().beginTransaction().attach(pushList(a)).commitNow();
        ListView shownAgain = (ListView) a.findViewById(R.id.abs_push_list);
        waitFor(a, () -> shownAgain.getChildCount() == 2);
        a.findViewById(R.id.mpl_returnhome).performClick();
        waitFor(a, () -> pushList(a) == null && a.findViewById(R.id.abs_push_list) == null);
    }

    @Test
    public void thePushViewShowsThePushReportsItAndRedirects() {
        MainActivity a = launch();
        // onNewIntent with TYPE PUSH_RECV is the path for a push while the activity runs. A
        // REGTIME field is spliced in before the closing brace so that the time view has a value
        // to show.
        a.onNewIntent(new Intent().putExtra("TYPE", "PUSH_RECV")
                .putExtra("DATA", push(9, "쿠폰", true, "push.png").replace("}", ",\"REGTIME\":\"2026-12-17 10:00\"}")));
        waitForPushView(a);
        View v = pushView(a)._view;
        assertEquals("쿠폰", text(v, R.id.push_title_textview));
        assertEquals("쿠폰 내용", text(v, R.id.push_content));
        assertEquals("2026-12-17 10:00", text(v, R.id.time_text_view));
        // The blurred background is expected to be set at once. The image view's bitmap loads
        // later and is polled for.
        assertNotNull(((ImageView) v.findViewById(R.id.pv_blur_background)).getDrawable());
        waitFor(a, () -> ((CLImageView) v.findViewById(R.id.push_image_view))._imageBitmap != null);
        // Showing the push reports it under "pushContent", with p_push_idn carrying the id 9 as a
        // string.
        waitFor(a, () -> !sent("pushContent").isEmpty());
        assertEquals("9", sent("pushContent").get(0).get("p_push_idn"));

        // Redirect must close the push view and load the redirect URL built for id 9.
        v.findViewById(R.id.pf_redirect_button).performClick();
        waitFor(a, () -> pushView(a) == null);
        assertEquals(infoBase().createRedirectURL(9), shadowOf(webView(a)).getLastLoadedUrl());
    }

    @Test
    public void aPushWithoutRedirectOrTimeHidesTheirViews() {
        MainActivity a = launch();
        // A push with the flag false, an empty image and no REGTIME must hide both the redirect
        // button and the time. The image view is then left with a null _URL.
        a.onNewIntent(new Intent().putExtra("TYPE", "PUSH_RECV").putExtra("DATA", push(3, "안내", false, "")));
        waitForPushView(a);
        assertEquals(View.GONE, pushView(a)._view.findViewById(R.id.pf_redirect_button).getVisibility());
        assertEquals(View.GONE, pushView(a)._view.findViewById(R.id.time_text_view).getVisibility());
        assertNull(((CLImageView) pushView(a)._view.findViewById(R.id.push_image_view))._URL);
    }
}
