/*
 * Tests of the web view in MainActivity. They call its WebChromeClient, its WebViewClient and the
 * JavaScript interface named "android" directly through Robolectric shadows, instead of loading
 * real pages. The tests cover new-window tabs, script dialogs and geolocation, the file chooser
 * with camera, full-screen video and the progress bar, cookies, SSL errors and form resubmission,
 * the toolbar's slide animation, and routing links to other apps. They also cover order pages,
 * whose parse script reports an order or a page dump to the server. Other apps and the media store
 * are faked by adding ResolveInfo entries to the shadow package manager and by registering a
 * content provider.
 */
package com.dranenix.dreamapp_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dranenix.dreamapp_android.fragments.WebViewFragment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The web view: tabs, dialogs, files, video, progress, cookies, links and orders. */
public class WebViewTest extends AppTestBase {

    static WebChromeClient chrome(WebView w) {
        // Returns the chrome client the app installed on this view, so that a test can fire its
        // callbacks by hand.
        return shadowOf(w).getWebChromeClient();
    }

    static WebViewClient client(WebView w) {
        return shadowOf(w).getWebViewClient();
    }

    /**
     * Invokes a one-String method on the object registered as "android", as page script would by
     * calling android.method(value). setAccessible allows the call even when the bridge class is
     * not public. Any failure inside the method surfaces as an InvocationTargetException through
     * throws Exception.
     */
    static void call(WebView w, String method, String value) throws Exception {
        Object bridge = shadowOf(w).getJavascriptInterface("android");
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, value);
    }

    /**
     * Registers an activity of another package for this intent, so that package-manager queries
     * for it find a handler. Without it, Robolectric resolves nothing.
     */
    static ResolveInfo resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
        return info;
    }

    @Test
    public void newWindowsOpenAsTabsWithTitleCountAndClose() {
        MainActivity a = launch();
        WebView first = webView(a);
        Message open = Message.obtain(new Handler(Looper.getMainLooper()));
        // The transport in the message is where onCreateWindow must place the new tab's WebView,
        // and the assertions check that it did.
        open.obj = first.new WebViewTransport();
        assertTrue(chrome(first).onCreateWindow(first, false, true, open));
        WebView tab = webView(a);
        assertEquals(tab, ((WebView.WebViewTransport) open.obj).getWebView());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tabbed_toolbar).getVisibility());
        assertEquals(View.GONE, first.getVisibility());
        // While a tab is open, the tabbed toolbar shows, the first view is hidden and the tab
        // count reads "2".
        assertEquals("2", text(a.getWindow().getDecorView(), R.id.tab_cnt_text));
        shadowOf(tab).performSuccessfulPageLoadClientCallbacks();
        // After the tab's load callbacks, the title text must equal the tab's title, or an empty
        // string when that title is null.
        assertEquals(tab.getTitle() == null ? "" : tab.getTitle(), text(a.getWindow().getDecorView(), R.id.tab_title_text));

        // Closing the tab must destroy its WebView and bring back the first view with the normal
        // toolbar.
        a.findViewById(R.id.tab_close_btn).performClick();
        assertEquals(first, webView(a));
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tabbed_toolbar).getVisibility());
        assertTrue(shadowOf(tab).wasDestroyCalled());
    }

    @Test
    public void scriptDialogsAnswerThePage() {
        MainActivity a = launch();
        WebView w = webView(a);
        // The JsResult's receiver does nothing. The positive button must confirm the result, which
        // getResult then reports as true.
        JsResult alert = new JsResult(r -> { });
        chrome(w).onJsAlert(w, "http://webshop.example/m/", "품절입니다", alert);
        assertEquals("품절입니다", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a, alert::getResult);

        JsResult confirm = new JsResult(r -> { });
        chrome(w).onJsConfirm(w, "http://webshop.example/m/", "삭제할까요?", confirm);
        // The negative button must cancel the confirm, which the shadow records.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(a, () -> shadowOf(confirm).wasCancelled());

        List<Boolean> located = new ArrayList<>();
        // Geolocation is granted only for the shop's origin, so the two prompts yield false and
        // then true in order.
        chrome(w).onGeolocationPermissionsShowPrompt("http://other.example/", (origin, allow, retain) -> located.add(allow));
        chrome(w).onGeolocationPermissionsShowPrompt("http://webshop.example/", (origin, allow, retain) -> located.add(allow));
        assertEquals(List.of(false, true), located);
    }

    /** The device's media store, which gives the camera's photo file a content Uri. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void theFileChooserOffersCameraAndGalleryAndHandsBackTheChoice() {
        MainActivity a = launch();
        WebView w = webView(a);
        // Makes the camera intent resolvable so the chooser can offer it. The pictures directory
        // is created so that a photo file can be made inside it.
        resolvable(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        List<Uri[]> chosen = new ArrayList<>();
        chrome(w).onShowFileChooser(w, chosen::add, null);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // RESULT_OK with null data counts as a camera shot. The callback then receives the file:
        // Uri of a JPEG_….jpg photo file.
        a.onActivityResult(WebViewFragment.WEBVIEW_FRAGMENT_REQ_CODE, Activity.RESULT_OK, null);
        assertTrue(chosen.get(0)[0].toString().matches("file:/.*/JPEG_.*\\.jpg"));

        chrome(w).onShowFileChooser(w, chosen::add, null);
        // A picker result hands its data Uri back as a one-element array. It lands at index 1
        // because the camera result was the first callback.
        a.onActivityResult(WebViewFragment.WEBVIEW_FRAGMENT_REQ_CODE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertArrayEquals(new Uri[] {Uri.parse("content://media/7")}, chosen.get(1));
    }

    @Test
    public void videoGoesFullScreenAndBackAndProgressFades() {
        MainActivity a = launch();
        WebView w = webView(a);
        View video = new View(a);
        boolean[] hidden = {false};
        // The full-screen view replaces the web view inside custom_view. Hiding it must call the
        // given callback, hide the frame and request portrait orientation.
        chrome(w).onShowCustomView(video, () -> hidden[0] = true);
        FrameLayout custom = (FrameLayout) a.findViewById(R.id.custom_view);
        assertEquals(View.VISIBLE, custom.getVisibility());
        assertEquals(video, custom.getChildAt(0));
        assertEquals(View.GONE, w.getVisibility());
        chrome(w).onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, custom.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());

        ProgressBar bar = (ProgressBar) a.findViewById(R.id.webview_progressbar);
        chrome(w).onProgressChanged(w, 100);
        // Reaching 100 fades the bar out, which is animated and therefore polled for. A later 40
        // must show the bar again holding that value.
        waitFor(a, () -> bar.getVisibility() == View.GONE);
        chrome(w).onProgressChanged(w, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void pagesGetTheAppsCookiesAndFormPagesTheDeviceAndShop() {
        MainActivity a = launch();
        WebView w = webView(a);
        // Each page start sets cookies for its URL. Every page gets the app and platform flags,
        // and only form pages get the device code and shop key.
        client(w).onPageStarted(w, "http://webshop.example/m/", null);
        String page = CookieManager.getInstance().getCookie("http://webshop.example/m/");
        assertTrue(page, page.contains("dreamapp_apps=yes") && page.contains("dreamapp_platform=android"));
        assertFalse(page.contains("dreamapp_device_code"));
        client(w).onPageStarted(w, "http://webshop.example/m/form/order", null);
        String form = CookieManager.getInstance().getCookie("http://webshop.example/m/form/order");
        assertTrue(form, form.contains("dreamapp_device_code=" + infoBase().adID) && form.contains("dreamapp_shop_key=lalaelcom"));
        // This page has the shop's form address only in its query string, and it must still not
        // receive the device code.
        String other = "http://other.example/form?next=http://webshop.example/form";
        client(w).onPageStarted(w, other, null);
        assertFalse(CookieManager.getInstance().getCookie(other).contains("dreamapp_device_code"));
    }

    @Test
    public void sslErrorsAreCancelledAndFormsResubmitted() {
        MainActivity a = launch();
        WebView w = webView(a);
        boolean[] cancelled = {false};
        // The handler records cancel. onReceivedSslError must cancel rather than proceed, even
        // when the SslError argument is null.
        client(w).onReceivedSslError(w, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        List<Integer> handled = new ArrayList<>();
        Handler target = new Handler(Looper.getMainLooper(), m -> handled.add(m.what));
        // Message 1 is the don't-resend message and message 2 the resend message. Exactly one
        // message, the resend, must be delivered, together with a toast.
        client(w).onFormResubmission(w, target.obtainMessage(1), target.obtainMessage(2));
        waitFor(a, () -> handled.size() == 1);
        assertEquals(2, (int) handled.get(0));
        assertEquals("양식을 다시 전송합니다.", ShadowToast.getTextOfLatestToast());
        client(w).onPageFinished(w, "https://webshop.example/m/");
        // After an https page finishes, mixed content must be set to never-allow.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, w.getSettings().getMixedContentMode());
    }

    /** Where the toolbar stands on the screen once its animation has run. */
    static float drawnTop(View bar) {
        Animation animation = bar.getAnimation();
        Transformation t = new Transformation();
        // Evaluates the animation at start time plus duration, which is its final state. It then
        // adds that matrix's Y translation to the layout Y to get the drawn top.
        animation.getTransformation(animation.getStartTime() + animation.getDuration(), t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        return bar.getY() + values[Matrix.MTRANS_Y];
    }

    @Test
    public void theToolbarSlidesAwayScrollingDownAndBackScrollingUp() {
        MainActivity a = launch();
        WebView w = webView(a);
        View bar = a.findViewById(R.id.webview_toolbar);
        // The parent's height is the bottom edge. Scrolling down must slide the toolbar's top to
        // that edge, and scrolling back up from 500 to 200 must raise it to bottom minus its
        // height, within half a pixel.
        int bottom = ((View) bar.getParent()).getHeight();
        w.scrollTo(0, 400);
        waitFor(a, () -> bar.getAnimation() != null && bar.getAnimation().hasEnded());
        assertEquals(bottom, drawnTop(bar), 0.5f);
        w.scrollTo(0, 500);
        w.scrollTo(0, 200);
        waitFor(a, () -> bar.getAnimation().hasEnded());
        assertEquals(bottom - bar.getHeight(), drawnTop(bar), 0.5f);
    }

    @Test
    public void linksStayInTheViewOrOpenTheirApps() {
        MainActivity a = launch();
        WebView w = webView(a);
        WebViewClient c = client(w);
        // Links to the shop load in the same view and return true.
        assertTrue(c.shouldOverrideUrlLoading(w, "https://webshop.example/m/item/3"));
        assertEquals("https://webshop.example/m/item/3", shadowOf(w).getLastLoadedUrl());
        // A link on host m2 is rewritten to the shop's host, keeping the path and the query.
        c.shouldOverrideUrlLoading(w, "http://m2/index.php");
        assertEquals("http://webshop.example/index.php", shadowOf(w).getLastLoadedUrl());
        c.shouldOverrideUrlLoading(w, "http://m2/index.php?mode=order&no=3");
        assertEquals("http://webshop.example/index.php?mode=order&no=3", shadowOf(w).getLastLoadedUrl());
        // These two addresses are consumed: the method returns true and starts no activity.
        for (String url : new String[] {"about:blank", "kakaoplus://plusfriend/home"}) {
            assertTrue(c.shouldOverrideUrlLoading(w, url));
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        // Each of these links must start an activity with the listed action and the link itself as
        // data. tel: uses DIAL and the rest use VIEW.
        String[][] opened = {
                {"http://goto.kakao.com/@shop", Intent.ACTION_VIEW},
                {"tel:15880000", Intent.ACTION_DIAL},
                {"market://details?id=com.pay.app", Intent.ACTION_VIEW},
                {"payapp://pay?order=1", Intent.ACTION_VIEW}};
        for (String[] link : opened) {
            assertTrue(c.shouldOverrideUrlLoading(w, link[0]));
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(link[1], intent.getAction());
            assertEquals(link[0], intent.getDataString());
        }
    }

    @Test
    public void paymentAppsThatAreMissingFallBackToTheMarket() {
        MainActivity a = launch();
        WebView w = webView(a);
        // With checkActivities on, starting an unresolvable intent throws. An uninstalled payment
        // scheme must then return false, leaving the URL to the web view.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(client(w).shouldOverrideUrlLoading(w, "ispmobile://TID=1"));
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=com.pay.app")));
        // For an intent: URI whose package is missing, the app opens the market search for that
        // package, which was made resolvable just above.
        assertTrue(client(w).shouldOverrideUrlLoading(w, "intent://pay#Intent;scheme=payapp;package=com.pay.app;end"));
        assertEquals("market://search?q=com.pay.app", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void orderPagesRunTheParseScriptAndReportTheOrderOrThePage() throws Exception {
        MainActivity a = launch();
        WebView w = webView(a);
        // The parse map must be loaded first, because the checks below rely on it to recognise
        // order pages.
        waitFor(a, () -> infoBase().orderParseMap() != null);
        // On a host other than the shop's, all three bridge calls do nothing: no chooser is
        // started, and the totals at the end show no order or dump was sent.
        client(w).onPageStarted(w, "http://other.example/order/complete", null);
        call(w, "onData", "{\"oid\":\"X-1\"}");
        call(w, "onGetHtml", "<html></html>");
        call(w, "onFileInput", "photo");
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // The expected load is the stub parse script wrapped in android.onData(...), so that its
        // result returns through the bridge.
        String script = "javascript:android.onData(" + Files.readString(Paths.get("stubs/shop/scripts/order_parse.js")) + ")";
        client(w).onPageStarted(w, "http://webshop.example/m/order/complete?no=1", null);
        client(w).onPageFinished(w, "http://webshop.example/m/order/complete?no=1");
        waitFor(a, () -> script.equals(shadowOf(w).getLastLoadedUrl()));
        // onData with oid, amt and items registers the order with those values, pg_source
        // "Default" and the device code.
        call(w, "onData", "{\"oid\":\"A-100\",\"amt\":\"12000\",\"items\":\"니트\"}");
        waitFor(a, () -> !sent("registerOrderInfo").isEmpty());
        Map<String, String> order = sent("registerOrderInfo").get(0);
        assertEquals("A-100", order.get("order_num"));
        assertEquals("12000", order.get("order_prices"));
        assertEquals("니트", order.get("order_items"));
        assertEquals("Default", order.get("pg_source"));
        assertEquals(infoBase().adID, order.get("device_code"));

        // Loading about:blank first changes the last URL. The waitFor below can then see the
        // script load again, even though its URL is identical to the previous one.
        w.loadUrl("about:blank");
        // The payment-return path must yield a different pg_source, asserted as "KCP".
        client(w).onPageStarted(w, "http://webshop.example/pg/kcp/return", null);
        client(w).onPageFinished(w, "http://webshop.example/pg/kcp/return");
        waitFor(a, () -> script.equals(shadowOf(w).getLastLoadedUrl()));
        call(w, "onData", "{\"oid\":\"A-101\",\"amt\":\"5000\",\"items\":\"양말\"}");
        waitFor(a, () -> sent("registerOrderInfo").size() == 2);
        assertEquals("KCP", sent("registerOrderInfo").get(1).get("pg_source"));

        // Empty data registers no order. The page's HTML is then requested through onGetHtml and
        // reported whole as html_dump.
        call(w, "onData", "{}");
        waitFor(a, () -> shadowOf(w).getLastLoadedUrl().startsWith("javascript:android.onGetHtml("));
        call(w, "onGetHtml", "<html><body>주문 완료</body></html>");
        waitFor(a, () -> !sent("registerParseFail").isEmpty());
        assertEquals("<html><body>주문 완료</body></html>", sent("registerParseFail").get(0).get("html_dump"));

        // On a shop page, onFileInput starts a GET_CONTENT chooser. Its result under the
        // KITKAT_FIX request code must be passed back to the page as a base64 data URL for the
        // input "#photo".
        call(w, "onFileInput", "photo");
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.fromFile(Paths.get("stubs/shop/media/push.png").toAbsolutePath().toFile());
        a.onActivityResult(WebViewFragment.WEBVIEW_FRAGMENT_REQ_CODE_KITKAT_FIX, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(a, () -> shadowOf(w).getLastLoadedUrl()
                .startsWith("javascript:Dreamapp.kitkatFileFix.didSelectFileInput(\"#photo\",\"data:image/jpg;base64,"));
        // The totals prove that the calls from the other host at the start sent nothing.
        assertEquals(2, sent("registerOrderInfo").size());
        assertEquals(1, sent("registerParseFail").size());
    }
}
