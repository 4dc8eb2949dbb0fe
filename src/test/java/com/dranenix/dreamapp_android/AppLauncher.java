/*
 * Launches the app under Robolectric, waits until the side menu has row views, prints the web
 * view's last loaded URL, each side menu title and whether the toolbar and badge are visible, then
 * writes the drawn window to target/screen.png. It calls AppTestBase's static helpers but does not
 * extend it, so the base class's @Before, which starts the server and resets singletons, does not
 * run here.
 */
package com.dranenix.dreamapp_android;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, against the shop server that runs at the app's base URL,
 * prints what the screen holds and saves it as target/screen.png. Run only by name:
 * mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppTestBase.launch();
        ListView menu = (ListView) activity.findViewById(R.id.fragment_minimalsidelist);
        // getChildCount counts row views created by layout, not adapter items, so this also waits
        // for the drawing waitFor performs between idles.
        AppTestBase.waitFor(activity, () -> menu.getChildCount() > 0);

        WebView webView = (WebView) activity.findViewById(R.id.webView);
        System.out.println("web view: " + shadowOf(webView).getLastLoadedUrl());
        for (int i = 0; i < menu.getChildCount(); i++) {
            System.out.println("side menu: " + ((TextView) menu.getChildAt(i).findViewById(R.id.minimal_side_text)).getText());
        }
        System.out.println("toolbar: " + (activity.findViewById(R.id.webview_toolbar).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("badge: " + (activity.findViewById(R.id.toolbar_badge).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

        // AppTestBase.draw stamps the current drawing time and renders the whole decor view,
        // including running view animations at that moment.
        Bitmap screen = AppTestBase.draw(activity);
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
