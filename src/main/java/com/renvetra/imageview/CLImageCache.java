/*
 * Stores downloaded bitmaps as JPEG files in the app's files directory and remembers an expected
 * on-screen height per URL in private SharedPreferences. Both are keyed by the URL with every "/"
 * replaced by ":". One shared instance from globalCache serves the loader and the view: getImage
 * reads what saveImage wrote, and getExpectedHeight reads what saveExpectedHeight wrote.
 */
package com.renvetra.imageview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class CLImageCache {
    private SharedPreferences prefs;
    protected SharedPreferences.Editor editor;

    String CACHE_PATH ="CLImageCachePath/";
    private static CLImageCache globalCache = null;

    Context _context = null;
    public CLImageCache( Context context)
    {
        _context = context;
        prefs = _context.getSharedPreferences("ImageCacheHeight", Context.MODE_PRIVATE);
    }

    /**
     * Lazily creates the single instance with the first caller's context. Later calls ignore their
     * context argument and return that same instance.
     */
    public static CLImageCache globalCache(Context context) {
        if(globalCache == null) {
            globalCache = new CLImageCache(context);
        }
        return globalCache;
    }

    public Bitmap getImage(String imageURL){
        // the URL is flattened into a single file name inside the app's files directory
        String img_file = imageURL.replace("/", ":");

        String new_file_path = _context.getFilesDir().toString() + "/" + img_file;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Returns null when no readable file exists for this URL, which the loader treats as a
        // cache miss.
        return BitmapFactory.decodeFile(new_file_path, options);
    }

    public void saveExpectedHeight( int height, String url ) {
        editor = prefs.edit();

        String img_file = url.replace("/", ":");
        editor.putInt(img_file, height );
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getExpectedHeight already sees the value.
        editor.apply();
    }

    public int getExpectedHeight( String url ) {
        // The key must be built the same way as in saveExpectedHeight. Returns 0 when nothing is
        // stored, and callers treat 0 as unknown.
        return prefs.getInt(url.replace("/", ":"),0);
    }

    public void saveImage( Bitmap bmp, String url ){
        FileOutputStream fileOutputStream = null;
        try {
            String img_file = url.replace("/", ":");

            String new_file_path = _context.getFilesDir().toString() + "/" + img_file;
            fileOutputStream = new FileOutputStream(new_file_path);
            // Saved at JPEG quality 50, so the cached copy is lossy and drops any transparency;
            // later cache hits decode this file, not the original download.
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);

        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        finally {
            // The stream is closed even when compress throws. Errors are only printed, so the
            // caller is never told that a save failed.
            try {
                if( fileOutputStream != null)
                    fileOutputStream.close();

            }
            catch( IOException e ) {
                e.printStackTrace();
            }

        }
    }

}
