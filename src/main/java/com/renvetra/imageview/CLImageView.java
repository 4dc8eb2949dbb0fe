/*
 * An ImageView that loads its picture from a URL through CLImageLoader and can size itself to the
 * bitmap's aspect ratio. loadImageURL first reserves the height recorded for that URL by an
 * earlier resize, then starts a loader. The loader's callback checks that the URL is still
 * current, optionally resizes and fades in the bitmap, shows it and informs the optional
 * CLImageViewCallback. resizeImageView fits the bitmap to the view's inner width and records the
 * resulting height in the shared cache for the next load. It then clamps the size to the limits
 * from setMaxSize.
 */
package com.renvetra.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

public class CLImageView extends ImageView {

    protected final String DEBUG_TAG ="CLImageView";
    private Context _context;

    /**
     * The most recently requested URL; callbacks from older requests compare against it and are
     * ignored.
     */
    public String _URL = null;

    public CLImageViewCallback _callback = null;
    /**
     * After a resize this holds the scaled copy, not the decoded original.
     */
    public Bitmap _imageBitmap = null;
    public Bitmap _placeholderImage =null;
    /**
     * Integer.MAX_VALUE means no limit until setMaxSize is called.
     */
    private int _maxWidth = Integer.MAX_VALUE;
    private int _maxHeight = Integer.MAX_VALUE;

    public boolean mAutoResize = true;
    public boolean mPrettyLoad = true;


    public CLImageView(Context context) {
        super(context);
        this._context = context;
    }
    public CLImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        this._context = context;
    }

    /**
     * Starts a load at once, with caching, resizing and fade-in all on.
     */
    public CLImageView(Context context, String URL)
    {
        super(context);
        this._context = context;
        loadImageURL( URL );
    }

    public CLImageView(Context context, String URL, CLImageViewCallback callback )
    {
        super(context);
        this._context = context;
        this._callback = callback;

        loadImageURL( URL );
    }

    public void resizeImageView() {
        if( _imageBitmap != null ) {
            int width = _imageBitmap.getWidth();
            int height = _imageBitmap.getHeight();

            // Example: an 800x600 bitmap gives ratio 0.75; a view 420 wide with 10+10 padding
            // gives newWidth 400 and newHeight 300.
            float ratio = (float) height / (float) width;

            int newWidth = this.getWidth();
            int padding = this.getPaddingLeft() + this.getPaddingRight();
            newWidth -= padding;
            float newHeight = ((float) newWidth) * ratio;

            // The height is stored before clamping to _maxHeight, so the height reserved on a
            // later load of this URL can exceed the clamped one.
            CLImageCache.globalCache(this._context).saveExpectedHeight( (int) newHeight, _URL );

            newHeight = newHeight >= (float)_maxHeight ? _maxHeight : newHeight;
            newWidth = newWidth >= _maxWidth ? _maxWidth: newWidth;

            // A width of 0 or less means the view is not laid out yet (its padding alone makes it
            // negative), so the bitmap's own size is used instead.
            newWidth = newWidth <= 0 ? width : newWidth;
            newHeight = newHeight <= 0 ? height : newHeight;

            // Setting the minimum and maximum to the same values pins the view to the computed
            // size.
            setMinimumHeight( (int)newHeight );
            setMaxHeight( (int)newHeight );
            setMaxWidth( newWidth );
            setMinimumWidth( newWidth );

            // Scales to exactly newWidth by newHeight. If only one side was clamped, the aspect
            // ratio is lost: in the example above, a max height of 200 gives 400x200.
            _imageBitmap = Bitmap.createScaledBitmap(_imageBitmap, newWidth, (int) newHeight, true);

            Log.d(DEBUG_TAG, "autoResize : width : " + width + " height : " + height + " newWidth : " + newWidth + " newHeight : " + newHeight);
        }
    }

    /**
     * Takes effect at the next resizeImageView; a bitmap already shown is not resized.
     */
    public void setMaxSize( int width, int height ) {
        _maxHeight = height;
        _maxWidth = width;
    }

    /**
     * Each shorter overload sets the next option to true, so the plain call uses the cache,
     * resizes and fades in.
     */
    public void loadImageURL( String URL )
    {
        loadImageURL( URL, true );
    }

    public void loadImageURL( String URL, boolean loadCached )
    {
        loadImageURL( URL, loadCached, true );
    }

    public void loadImageURL( String URL, boolean loadCached, boolean autoResize )
    {
        loadImageURL( URL, loadCached, autoResize, true );
    }

    public void loadImageURL( String URL, boolean loadCached, boolean autoResize, boolean prettyLoad  )
    {
        mAutoResize = autoResize;
        mPrettyLoad = prettyLoad;


        // A stored height reserves space so the layout does not jump when the image arrives; 0
        // means none was stored.
        int height = CLImageCache.globalCache(this._context).getExpectedHeight(URL);
        if( height != 0 ) {
            setMinimumHeight( height );
        }

        _URL = URL;

        // A new loader on every call, since an AsyncTask instance runs only once.
        CLImageLoader loader = new CLImageLoader(_context);

        CLImageLoader.CLImageLoaderCallback callback = new CLImageLoader.CLImageLoaderCallback() {
            @Override
            public void onImageDidLoad(Bitmap image) {
                // A later call to load another URL takes over the view; this earlier load is dropped.
                if( !URL.equals(_URL) )
                    return;
                if( image != null ){
                    _imageBitmap = image;

                    if( mAutoResize )
                        resizeImageView();

                    if( mPrettyLoad )
                        startPrettyload();
                    setImageBitmap(_imageBitmap);
                }
                // The callback receives _imageBitmap, which is the resized copy when auto-resize
                // ran.
                if( _callback != null ) {
                    _callback.imageViewDidLoad(_imageBitmap);
                }
            }
            @Override
            public void onImageDidFailLoad(String reason) {
                Log.d(DEBUG_TAG, "image did fail to load : " + reason);
                if( _callback != null ) {
                    _callback.imageViewDidFailToLoad(reason);
                }
            }
        };
        // _URL was just set to URL, so the download is cached under the same key that the
        // stale-request check compares.
        loader.loadImageURL( this._URL, callback, loadCached );
    }

    protected void startPrettyload(){
        AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
        // A 500 ms fade from fully transparent to opaque.
        alpha.setDuration(500);
        alpha.setInterpolator(new AccelerateDecelerateInterpolator());
        startAnimation(alpha);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * 콜백 구현
     */
    public interface CLImageViewCallback {
        public void imageViewDidLoad( Bitmap image );
        public void imageViewDidFailToLoad( String reason );
    }
}
