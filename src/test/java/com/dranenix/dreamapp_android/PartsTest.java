/*
 * Tests parts used outside the activity's flow: CLImageView with CLImageCache, HttpClient's
 * failure reports, CLUIHelper.blur and getViewCapture, and MainActivity.setLocale. Background
 * results are awaited with waitFor(null, ...), which idles the main looper without drawing, so
 * callbacks posted there are delivered.
 */
package com.dranenix.dreamapp_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.dranenix.dreamapp_android.httpclient.HttpClient;
import com.renvetra.imageview.CLImageCache;
import com.renvetra.imageview.CLImageView;
import com.renvetra.uihelper.CLUIHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The image view and its cache, the HTTP client, the blur and the language. */
public class PartsTest extends AppTestBase {

    /**
     * A loaded image must be scaled to the view's width, fade in, be written to the files
     * directory and leave its height in the cache for views created later.
     */
    @Test
    public void imagesLoadInTheBackgroundAreCachedRememberTheirHeightResizeAndFadeIn() {
        Context context = RuntimeEnvironment.getApplication();
        String url = infoBase().apiURL() + "media/push.png";
        CLImageView view = new CLImageView(context);
        // Laying out the view gives it a width of 300, which the loaded bitmap must match.
        view.layout(0, 0, 300, 10);
        List<Bitmap> loaded = new ArrayList<>();
        view._callback = new CLImageView.CLImageViewCallback() {
            public void imageViewDidLoad(Bitmap image) {
                loaded.add(image);
            }

            public void imageViewDidFailToLoad(String reason) {
            }
        };
        view.loadImageURL(url);
        waitFor(null, () -> !loaded.isEmpty());
        Bitmap image = loaded.get(0);
        assertEquals(300, image.getWidth());
        int height = image.getHeight();
        assertTrue(shadowOf(view).getAnimations().get(0) instanceof AlphaAnimation);
        // The cache file is named by the URL with each "/" replaced by ":", inside the app's files
        // directory.
        assertTrue(new File(context.getFilesDir(), url.replace("/", ":")).isFile());
        CLImageCache cache = CLImageCache.globalCache(context);
        assertEquals(height, cache.getExpectedHeight(url));

        CLImageView again = new CLImageView(context);
        again.loadImageURL(url);
        // A new view takes the remembered height as its minimum height as soon as loading starts,
        // before any bitmap arrives.
        assertEquals(height, again.getMinimumHeight());
        // An unknown URL gives no image and an expected height of 0.
        assertNull(cache.getImage(url + "?missing"));
        assertEquals(0, cache.getExpectedHeight(url + "?missing"));

        // A padded view that is never laid out must keep the cached bitmap's own width.
        CLImageView padded = new CLImageView(context);
        padded.setPadding(10, 0, 10, 0);
        padded.loadImageURL(url);
        waitFor(null, () -> padded.getDrawable() != null);
        assertEquals(cache.getImage(url).getWidth(), padded._imageBitmap.getWidth());
    }

    /**
     * Port 1 on localhost has nothing listening, so the first request fails with a
     * ConnectException; an unknown API path gets a 404 from the server.
     */
    @Test
    public void theHttpClientReportsFailuresOfUnreachableServersAndErrorAnswers() {
        List<String> reasons = new ArrayList<>();
        HttpClient.HttpClientCallback callback = new HttpClient.HttpClientCallback() {
            public void onHttpClientFinished(String body) {
                reasons.add("finished " + body);
            }

            public void onHttpClientFailed(String reason) {
                reasons.add("failed " + reason);
            }
        };
        HttpClient client = new HttpClient(RuntimeEnvironment.getApplication());
        client.getHttpData("http://localhost:1/", callback);
        waitFor(null, () -> reasons.size() == 1);
        client.getHttpData(infoBase().apiURL() + "api/noSuchCall", callback);
        waitFor(null, () -> reasons.size() == 2);
        // The reason is passed as the assertion message so a failure shows what actually arrived.
        assertTrue(reasons.get(0), reasons.get(0).startsWith("failed java.net.ConnectException"));
        assertEquals("failed HTTP 404 Not Found", reasons.get(1));
    }

    /**
     * Black fills x 0-29 and white x 30-59. With radius 5, pixel 29 averages x 24-34, five white
     * of eleven, so each colour channel is 255*5/11 = 115 after the horizontal pass and stays 115
     * down the identical rows; x 0 sees only black and x 59 only white.
     */
    @Test
    public void theBlurSoftensASharpEdge() {
        Bitmap sharp = Bitmap.createBitmap(60, 10, Bitmap.Config.ARGB_8888);
        sharp.eraseColor(0xff000000);
        for (int x = 30; x < 60; x++) {
            for (int y = 0; y < 10; y++) {
                sharp.setPixel(x, y, 0xffffffff);
            }
        }
        Bitmap blurred = CLUIHelper.blur(RuntimeEnvironment.getApplication(), sharp, 5);
        int edge = blurred.getPixel(29, 5) & 0xff;
        assertTrue(edge > 0 && edge < 255);
        assertEquals(0xff000000, blurred.getPixel(0, 5));
        assertEquals(0xffffffff, blurred.getPixel(59, 5));
        // A view that was never laid out has width 0, so getViewCapture returns null.
        assertNull(new CLUIHelper().getViewCapture(new View(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void setLocaleSwitchesTheAppsLanguage() {
        // setLocale also changes the JVM's default locale, which is restored at the end so later
        // tests are unaffected.
        Locale before = Locale.getDefault();
        Context context = RuntimeEnvironment.getApplication();
        MainActivity.setLocale(context, "en");
        assertEquals("en", context.getResources().getConfiguration().locale.getLanguage());
        assertEquals("en", Locale.getDefault().getLanguage());
        MainActivity.setLocale(context, "ko");
        // Only checks that the configuration left English, not which locale it now holds.
        assertNotEquals(Locale.ENGLISH, context.getResources().getConfiguration().locale);
        Locale.setDefault(before);
    }
}
