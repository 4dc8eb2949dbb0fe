/*
 * Fetches one bitmap on a background thread, either from the file cache or over the network, and
 * hands it to a callback on the main thread. loadImageURL stores the URL, callback and mode, then
 * starts the AsyncTask. doInBackground tries the cache and falls back to opening the URL.
 * onPostExecute writes network results back to the cache and reports success or failure. An
 * AsyncTask can be executed only once, so each instance serves a single load.
 * loadImageFromURLSynced is a separate blocking path that the task does not use.
 */
package com.renvetra.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CLImageLoader extends AsyncTask<String,Void,Bitmap>{

    /**
     * 이미지 로드 콜백 구현
    */
    public interface CLImageLoaderCallback {
        public void onImageDidLoad(Bitmap image);
        public void onImageDidFailLoad(String reason);
    }

    private CLImageLoaderCallback _callback = null;
    private String _URL = null;
    private boolean _loadFromFile = false;

    /**
     * Set when the bitmap came from the network; onPostExecute saves to the cache only then, so
     * cache hits are not rewritten.
     */
    protected boolean _fetchedFromURL = false;

    private Context _context = null;

    public CLImageLoader(Context context) {
        this._context = context;
    }

    /**
     * 이미지 URL로부터 이미지로드
     * @param imageURL 이미지 로드 URL
     * @param callback 이미지 로드 후 콜백
     * @param loadCached 이미지 캐시 사용 여부
     */
    public Bitmap loadImageURL(final String imageURL, CLImageLoaderCallback callback, boolean loadCached)
    {
        this._callback = callback;
        this._URL = imageURL;

        // Both branches run the same task; the flag only decides whether doInBackground may accept
        // a cached file.
        if( loadCached ) {
            this._loadFromFile = true;
            execute(imageURL);
        }
        else {
            this._loadFromFile = false;
            this._fetchedFromURL = true;
            execute(imageURL);
        }

        // Always returns null; the bitmap arrives only through the callback.
        return null;
    }

    /**
     * Blocks the calling thread, so it cannot run on Android's main thread. Any IOException yields
     * null without a message.
     */
    public static Bitmap loadImageFromURLSynced( String imageURL )
    {
        Bitmap loadedBitmap = null;

        try {

            URL url = new URL(imageURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            loadedBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

        } catch (IOException e) {
        }

        return loadedBitmap;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        final String imageURL = params[0];
        Bitmap returnImage = null;
        try
        {
            // The cache is read even when loadCached is false; the result is then ignored and the
            // URL is downloaded.
            Bitmap _image = CLImageCache.globalCache(_context).getImage(imageURL);
            if( _image != null && this._loadFromFile ) {
                returnImage = _image;
            }
            else {
                this._fetchedFromURL = true;

                InputStream in = new java.net.URL(imageURL).openStream();
                returnImage = BitmapFactory.decodeStream(in);
                in.close();
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL, is logged and returns null, which
            // onPostExecute reports as "Invalid Image".
            Log.e("Error", e.getMessage());
        }

        return returnImage;
    }

    /**
     * Runs on the main thread after doInBackground, so callbacks may touch views.
     */
    protected void onPostExecute(Bitmap result) {

        if( result != null ) {

            if( this._fetchedFromURL ){
                // Saved under _URL, the same string passed to execute, so a later cached load
                // finds it.
                CLImageCache.globalCache(_context).saveImage(result, _URL);
            }

            if( _callback != null ) {
                _callback.onImageDidLoad(result);
            }
        }
        else {
            if( _callback != null ) {
                _callback.onImageDidFailLoad("Invalid Image");
            }
        }
    }
}
