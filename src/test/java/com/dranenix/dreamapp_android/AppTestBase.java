package com.dranenix.dreamapp_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranenix.dreamapp_android.fragments.WebViewFragment;
import com.dranenix.dreamapp_android.infobase.InfoBase;
import com.dranenix.dreamapp_android.infobase.PushListManager;
import com.renvetra.imageview.CLImageCache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import shopserver.ShopServer;

/** Runs the app under Robolectric, drawing real pixels, against the shop server stand-in on localhost. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    @Before
    public void startShopAndForgetSingletons() throws Exception {
        ShopServer.root = Paths.get("stubs/shop");
        ShopServer.start(ShopServer.portOfApp());
        ShopServer.received.clear();
        ReflectionHelpers.setStaticField(InfoBase.class, "sharedInfoBase", null);
        ReflectionHelpers.setStaticField(PushListManager.class, "sharedInstance", null);
        ReflectionHelpers.setStaticField(CLImageCache.class, "globalCache", null);
    }

    /** Has the shop server answer with its skin, each pair of strings replaced in it. */
    public static void skin(String... replacements) throws IOException {
        Path copy = Files.createTempDirectory("shop");
        try (Stream<Path> files = Files.walk(ShopServer.root)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = copy.resolve(ShopServer.root.relativize(p).toString());
                if (!Files.exists(to)) {
                    Files.copy(p, to);
                }
            }
        }
        Path skin = copy.resolve("shops/lalaelcom/skin.json");
        String text = Files.readString(skin);
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(skin, text);
        ShopServer.root = copy;
    }

    /** Starts MainActivity as Android does, and runs it until the splash is gone and the device has both its ids. */
    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = activity.findViewById(R.id.splashFrame);
        waitFor(activity, () -> splash.getVisibility() == View.GONE && infoBase().regid != null && !infoBase().regid.isEmpty() && infoBase().adID != null);
        return activity;
    }

    /** Runs the main looper, drawing the window between idles as a device does, until the condition holds. */
    public static void waitFor(Activity activity, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (activity != null) {
                draw(activity);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the window as a frame of a device at this moment, which moves its view animations on. */
    public static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** What the app sent to the shop server under that call so far. */
    public static List<Map<String, String>> sent(String call) {
        return ShopServer.received.getOrDefault(call, List.of());
    }

    public static void waitForLog(Activity activity, String message) {
        waitFor(activity, () -> sent("logAppActivity").stream().anyMatch(m -> message.equals(m.get("log_message"))));
    }

    /** The text of the TextView with that id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static WebViewFragment webFragment(Activity activity) {
        return (WebViewFragment) activity.getFragmentManager().findFragmentById(R.id.web_fragment);
    }

    public static WebView webView(Activity activity) {
        return webFragment(activity)._webView;
    }

    public static InfoBase infoBase() {
        return InfoBase.sharedInstance(RuntimeEnvironment.getApplication());
    }

    /** A push as the shop's server sends it through GCM. */
    public static String push(int idn, String title, boolean redirect, String image) {
        return "{\"TITLE\":\"" + title + "\",\"CONTENT\":\"" + title + " 내용\",\"REDIRECT\":" + redirect
                + ",\"TEST\":false,\"IMAGE_FILE\":\"" + image + "\",\"KEY_IDN\":\"" + idn + "\"}";
    }
}
