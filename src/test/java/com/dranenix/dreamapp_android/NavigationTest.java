/*
 * Checks navigation in a launched MainActivity: toolbar buttons against the web view's history,
 * side menu rows and the inbox badge, and the chain of outcomes of the back button. Assertions
 * right after a click check effects that happen at once; waitFor and waitForLog cover effects that
 * need the main looper or a round trip to the server, such as logAppActivity calls. Each test
 * starts from a running server and reset singletons through AppTestBase's @Before.
 */
package com.dranenix.dreamapp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dranenix.dreamapp_android.infobase.PushListManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The toolbar, the side menu and the back button. */
public class NavigationTest extends AppTestBase {

    /**
     * The drawer is open only when the drawer layout reports the side menu view itself as open.
     */
    static boolean drawerOpen(MainActivity a) {
        return ((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(a.findViewById(R.id.minimal_drawer_view));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the next started
     * activity, or null.
     */
    static Intent started(MainActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Each toolbar button must call its web view method once, home must load the shop's mobile
     * start URL, share must offer the current URL, and every press must be logged to the server.
     */
    @Test
    public void toolbarButtonsDriveTheWebViewShareAndOpenTheMenu() {
        MainActivity a = launch();
        WebView w = webView(a);
        // Two history entries give the web view a page to go back to.
        shadowOf(w).pushEntryToHistory("http://webshop.example/m/");
        shadowOf(w).pushEntryToHistory("http://webshop.example/m/item/1");
        a.findViewById(R.id.backButton).performClick();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        a.findViewById(R.id.forwardButton).performClick();
        assertEquals(1, shadowOf(w).getGoForwardInvocations());
        a.findViewById(R.id.refreshButton).performClick();
        assertEquals(1, shadowOf(w).getReloadInvocations());
        a.findViewById(R.id.homeButton).performClick();
        assertEquals("http://webshop.example/m/", shadowOf(w).getLastLoadedUrl());

        a.findViewById(R.id.shareButton).performClick();
        Intent chooser = started(a);
        // Share wraps a text intent in a chooser; EXTRA_INTENT holds the inner intent, whose
        // EXTRA_TEXT must equal the web view's current URL.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("페이지 공유하기", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(w.getUrl(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        a.findViewById(R.id.menuButton).performClick();
        waitFor(a, () -> drawerOpen(a));
        // Clicks are logged asynchronously; for example the back button must produce a
        // logAppActivity call whose log_message is "Toolbar:webViewBack".
        for (String action : new String[] {"Back", "Forward", "Refresh", "Home"}) {
            waitForLog(a, "Toolbar:webView" + action);
        }
        waitForLog(a, "Toolbar:shareButton");
        waitForLog(a, "Toolbar:menuButton");
    }

    /**
     * Row titles and icon come from the skin, and the inbox badge stays hidden until a push
     * arrives.
     */
    @Test
    public void sideMenuRowsShowIconTitleAndTheInboxBadge() {
        MainActivity a = launch();
        ListView menu = (ListView) a.findViewById(R.id.fragment_minimalsidelist);
        // getChildAt indexes visible row views, which match adapter positions here because the
        // list starts at its top.
        View inbox = menu.getChildAt(0);
        assertEquals("알림함", text(inbox, R.id.minimal_side_text));
        assertEquals("신상품", text(menu.getChildAt(1), R.id.minimal_side_text));
        assertEquals("리뷰 남기기", text(menu.getChildAt(4), R.id.minimal_side_text));
        assertNotNull(((android.widget.ImageView) inbox.findViewById(R.id.minimal_side_image)).getDrawable());
        assertEquals(View.GONE, inbox.findViewById(R.id.ms_badge).getVisibility());

        PushListManager manager = PushListManager.sharedInstance(a);
        // Starting from 0 and from 9 unread, one push raises the count to 1 and to 10; the badge
        // must read "1" and "N" respectively.
        for (int count : new int[] {0, 9}) {
            manager.unreadCount = count;
            a.sendBroadcast(PushTest.gcmMessage(push(count, "알림", false, "")));
            waitFor(a, () -> menu.getChildAt(0).findViewById(R.id.ms_badge).getVisibility() == View.VISIBLE
                    && manager.unreadCount == count + 1);
            assertEquals(count == 0 ? "1" : "N", text(menu.getChildAt(0), R.id.ms_badge_text));
        }
    }

    /**
     * Rows act by kind: row 1 loads a link, row 3 offers to dial, row 4 opens the store page, a
     * long press on row 0 shows the device id and row 0 opens the push list.
     */
    @Test
    public void sideMenuRowsAct() {
        MainActivity a = launch();
        ListView menu = (ListView) a.findViewById(R.id.fragment_minimalsidelist);
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        assertEquals("http://webshop.example/m/new", shadowOf(webView(a)).getLastLoadedUrl());
        waitForLog(a, "SideMenu:Link:[신상품]:http://webshop.example/m/new");

        menu.performItemClick(menu.getChildAt(3), 3, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1588-0000", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With a condition that already holds, waitFor skips its loop and only idles the main
        // looper once, which runs the work the dialog's button posted.
        waitFor(a, () -> true);
        Intent dial = started(a);
        assertEquals("android.intent.action.DIAL", dial.getAction());
        assertEquals("tel:1588-0000", dial.getDataString());

        menu.performItemClick(menu.getChildAt(4), 4, 4);
        assertEquals("market://details?id=com.dranenix.dreamapp_android.lalaelcom", started(a).getDataString());

        // Calls the long-click listener directly; the dialog must show the first six characters of
        // adID.
        menu.getOnItemLongClickListener().onItemLongClick(menu, menu.getChildAt(0), 0, 0);
        assertEquals("기기 ID : " + infoBase().adID.substring(0, 6), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitForLog(a, "Debug:showDeveloperMode");

        menu.performItemClick(menu.getChildAt(0), 0, 0);
        // The push list appears only after posted work runs, so this polls for its view.
        waitFor(a, () -> a.findViewById(R.id.abs_push_list) != null);
    }

    /**
     * Back must close, in order, the push view, the push list, the open drawer, a step of web
     * history and a popup window, then toggle the ending screen, and with the ending screen
     * disabled must need two presses to finish.
     */
    @Test
    public void backClosesPushViewPushListDrawerThenGoesBackClosesTabsEndsAndLeaves() throws Exception {
        MainActivity a = launch();
        PushTest.openInbox(a);
        // Delivers a push the way a tap on its notification does, through onNewIntent with TYPE
        // PUSH_RECV.
        a.onNewIntent(new Intent().putExtra("TYPE", "PUSH_RECV").putExtra("DATA", push(4, "알림", false, "")));
        PushTest.waitForPushView(a);
        a.onBackPressed();
        waitFor(a, () -> PushTest.pushView(a) == null);
        assertNotNull(PushTest.pushList(a));
        a.onBackPressed();
        waitFor(a, () -> PushTest.pushList(a) == null);

        a.findViewById(R.id.menuButton).performClick();
        waitFor(a, () -> drawerOpen(a));
        a.onBackPressed();
        waitFor(a, () -> !drawerOpen(a));

        WebView w = webView(a);
        shadowOf(w).pushEntryToHistory("http://webshop.example/m/");
        shadowOf(w).pushEntryToHistory("http://webshop.example/m/item/2");
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());

        // Imitates a page opening a new window: onCreateWindow with a WebViewTransport message
        // must push a second web view onto _webViewStack, and back must pop it.
        Message open = Message.obtain(new Handler(Looper.getMainLooper()));
        open.obj = w.new WebViewTransport();
        shadowOf(w).getWebChromeClient().onCreateWindow(w, false, true, open);
        assertEquals(2, webFragment(a)._webViewStack.size());
        a.onBackPressed();
        assertEquals(1, webFragment(a)._webViewStack.size());

        View ending = a.findViewById(R.id.endingFrame);
        // With nothing left to go back through, back shows the ending frame, and showing it must
        // reach the server as logEntryEnding.
        a.onBackPressed();
        assertEquals(View.VISIBLE, ending.getVisibility());
        waitFor(a, () -> !sent("logEntryEnding").isEmpty());
        // A second press hides the ending frame; the next shows it again and its cancel button
        // hides it.
        a.onBackPressed();
        assertEquals(View.GONE, ending.getVisibility());
        a.onBackPressed();
        a.findViewById(R.id.exit_cancel).performClick();
        assertEquals(View.GONE, ending.getVisibility());

        // Changes only the in-memory skin, so ending_enabled 0 takes effect without reloading it.
        infoBase().skinInfo().getJSONObject("data").put("ending_enabled", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Without the ending screen, the first press only shows the toast and leaves the activity
        // running; the second finishes it.
        a.onBackPressed();
        assertEquals("'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
