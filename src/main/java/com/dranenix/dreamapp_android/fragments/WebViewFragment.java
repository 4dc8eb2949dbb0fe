/*
 * Hosts a web shop in a fragment with a bottom toolbar, opening each popup window as a stacked tab
 * and sending non-web links to other apps. onCreateView gives the first WebView shared settings, a
 * chrome client, a page client and a JavaScript bridge named "android". Bridge calls act only
 * while that view's last started page, recorded in onPageStarted, is on the shop host. When a page
 * finishes, the order-parse rules from InfoBase choose scripts to fetch and inject, and those
 * scripts report order data back through the bridge. File pickers start activities with request
 * codes, so the host activity must pass each result to onActivityResultProcess.
 */
package com.dranenix.dreamapp_android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.animation.CLAnimationHelper;
import com.dranenix.dreamapp_android.R;
import com.dranenix.dreamapp_android.httpclient.HttpClient;
import com.dranenix.dreamapp_android.infobase.InfoBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends Fragment {
    /**
     * SDK level of the running device, read once when the class loads.
     */
    private final static int API = android.os.Build.VERSION.SDK_INT;
    /**
     * Request code for the multi-file chooser started by onShowFileChooser; its result goes to
     * mFilePathCallback.
     */
    public static int WEBVIEW_FRAGMENT_REQ_CODE = 1992;
    /**
     * Request code for the choosers started by the openFileChooser overloads; its result goes to
     * mUploadMessage.
     */
    public static int WEBVIEW_FRAGMENT_REQ_CODE_PRE_LOLLIPOP = 1999;

    /**
     * Request code for the chooser the bridge's onFileInput starts; the picked image returns to
     * the page as a data URL.
     */
    public static int WEBVIEW_FRAGMENT_REQ_CODE_KITKAT_FIX = 1997;
    /**
     * Application context set in onCreate and shared by every instance;
     * setupDefaultWebViewSettings and the bridge need it, so onCreate must run first.
     */
    private static Context _context = null;

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnWebViewFragmentInteractionListener mListener;

    private myWebChromeClient commonWebChromeClient;
    private myWebClient commonWebClient;

    /**
     * The tab on screen and the last entry of _webViewStack; onCreateWindow and closeTab replace
     * it, and onDestroy nulls it.
     */
    public WebView _webView = null;

    /**
     * Vertical scroll offset seen by the previous doScrollAction call, used to tell the scroll
     * direction.
     */
    int previousPosition;
    /**
     * True while the toolbar is animated off screen; doScrollAction animates only when the
     * direction differs from this.
     */
    boolean toolbarScrolledAway = false;
    /**
     * The toolbar animation in progress, cancelled before animateToolbar starts another.
     */
    Animation toolbarTranslation;

    private View _view = null;
    /**
     * Public so the host can set it; onProgressChanged skips its work while it is null, and the
     * full-screen handlers use it to change orientation.
     */
    public Activity _parentActivity=null;

    private LinearLayout _toolbarLayout = null;

    private FrameLayout _tabbedToolbarLayout = null;
    private FrameLayout _webViewLayout = null;

    /**
     * Tabs in opening order: index 0 is the WebView from the layout and the last entry is the one
     * shown.
     */
    public ArrayList<WebView> _webViewStack = null;

    private ImageButton _tabCloseButton = null;

    /**
     * The full-screen view a page is showing, or null; while it is set, further requests are
     * refused.
     */
    private View mCustomView;
    private FrameLayout _customViewContainer;
    private WebChromeClient.CustomViewCallback _customViewCallback;


    /**
     * Raw type because the openFileChooser overloads pass callbacks of differing generic types; it
     * is consumed and cleared by the matching result.
     */
    private ValueCallback mUploadMessage = null;


    /**
     * Pending callback from onShowFileChooser; it must get a value, even null, before another
     * chooser is accepted.
     */
    private ValueCallback<Uri[]> mFilePathCallback = null;
    /**
     * "file:" address of the camera output file, used when the camera returns no data intent.
     */
    private String mCameraPhotoPath;

    private File mTempFile = null;

    /**
     * Source label that onData adds to each order; tryToInjectRevenueScript sets it synchronously,
     * so it holds the last rule whose pattern matched.
     */
    private String pgSource = "Default";

    /**
     * Element id from onFileInput, sent back as the "#id" selector once an image is picked.
     */
    private String fileUploadFixInputId = null;

    // The page that each web view last started to load, for the bridge, which is called off the UI thread.
    private final Map<WebView, String> _pageURLs = Collections.synchronizedMap(new WeakHashMap<WebView, String>());

    /**
     * Set when the main parse rule lacks its fields, which stops all later rule checks for this
     * fragment.
     */
    private Boolean urlPattern_stopTrying = false;
    /**
     * Set when the cookie methods are missing on the device, so setAllowCookies stops retrying.
     */
    private Boolean allowCookies_stopTrying = false;

    public WebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Does nothing before onCreateView finds the view or after onDestroy clears it.
     */
    public void loadURL(String URLString) {
        if (_webView != null){
            _webView.loadUrl(URLString);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context, not the activity, goes into the static field; getActivity must
        // not be null here.
        _context = this.getActivity().getApplicationContext();
        _webViewStack = new ArrayList<WebView>();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface"})
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.fragment_web_view, container, false);

        // This client pair serves the first tab only; onCreateWindow gives each popup its own
        // pair.
        commonWebChromeClient = new myWebChromeClient(getActivity());
        commonWebClient = new myWebClient(_context);

        // Looks up the layout's WebView only when no tab is current yet.
        if (_webView == null) {
            _webView = (WebView)_view.findViewById(R.id.webView);
        }

        if (_webView != null) {
            setupDefaultWebViewSettings(_webView);
            _webView.setWebChromeClient(commonWebChromeClient);
            _webView.setWebViewClient(commonWebClient);
            addJavascriptInterface(_webView);
            // Turns on remote debugging of web content for every WebView in the process, on KitKat
            // and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        _webViewLayout = (FrameLayout) _view.findViewById(R.id.webview_layout);
        _toolbarLayout = (LinearLayout)_view.findViewById(R.id.webview_toolbar);
        _customViewContainer = (FrameLayout) _view.findViewById(R.id.custom_view);

        _tabbedToolbarLayout = (FrameLayout) _view.findViewById(R.id.tabbed_toolbar);

        // The tab bar stays hidden until a popup opens a second tab.
        _tabbedToolbarLayout.setVisibility(View.GONE);

        // The first tab sits at index 0.
        _webViewStack.add(_webView);

        _tabCloseButton = (ImageButton) _view.findViewById(R.id.tab_close_btn);

        // Closes the tab on screen; closeTab ignores the click while only one tab remains.
        _tabCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTab(_webView);
            }
        });


        return _view;
    }

    // Whether the address is on the shop's own host; the host merely named elsewhere in an address is not.
    private static boolean isShopHost(String url) {
        // getHost is null for a relative or opaque address, which gives false; because the match
        // is exact, a subdomain of the shop host is rejected as well.
        return url != null && "webshop.example".equals(Uri.parse(url).getHost());
    }

    /**
     * Applied to the first tab and to every popup; multiple-window support sends new windows to
     * onCreateWindow instead of replacing the page.
     */
    public void setupDefaultWebViewSettings(WebView _webView) {
        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.getSettings().setSupportZoom(true);
        _webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        _webView.getSettings().setSupportMultipleWindows(true);
        _webView.getSettings().setUseWideViewPort(true);
        _webView.getSettings().setLoadWithOverviewMode(true);
        // Reads _context, so it needs onCreate to have run.
        _webView.getSettings().setGeolocationDatabasePath(_context.getFilesDir().getPath());

        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDomStorageEnabled(true);
        _webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Each scroll passes the new offsets to doScrollAction, which drives the toolbar.
        _webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int l, int t, int oldl, int oldt) {
                doScrollAction(l, t);
            }
        });
        // The charset used when a page declares none.
        _webView.getSettings().setDefaultTextEncodingName("euc-kr");

        // Only on API 17 to 19 (above JELLY_BEAN, up to KITKAT) do pages load without the cache.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
                ) {
            _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

    }

    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(final WebView webView) {
        // add JS Interface


        String javascriptInterfaceName ="android";
            // Each WebView gets its own bridge bound to it, so the host check reads that view's
            // page; bridge methods run on a background thread, hence the synchronized map and the
            // posts to the main looper.
            Object jsInterface = new Object() {
                @JavascriptInterface
                public void onData(String value) {
                    // Stores the order when the JSON has "oid", adding pg_source; otherwise, or
                    // when it fails to parse, the page is asked for its HTML, which returns
                    // through onGetHtml. For example {"oid":"A1"} is stored as
                    // {"oid":"A1","pg_source":"Default"} unless a matched rule set another source.
                    if (!isShopHost(_pageURLs.get(webView))) return;
                    Log.d("webViewFragment",value);
                    try {
                        JSONObject orderInfo = new JSONObject(value);
                        if (orderInfo.has("oid")) {
                            orderInfo.put("pg_source",pgSource);
                            InfoBase.sharedInstance(_context).registerOrderInfo(orderInfo);
                        }
                        else {
                            injectParseFailedScript();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        injectParseFailedScript();

                    }

                }

                @JavascriptInterface
                public void onFileInput(String inputId)
                {
                    if (!isShopHost(_pageURLs.get(webView))) return;
                    // Skips a null id and the literal text "undefined"; the chooser starts from
                    // the activity, which must forward the result.
                    if (inputId != null && !"undefined".equals(inputId)) {
                        fileUploadFixInputId = inputId;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("*/*");
                        getActivity().startActivityForResult(Intent.createChooser(i,
                                "File Browser"),
                                WEBVIEW_FRAGMENT_REQ_CODE_KITKAT_FIX);
                    }
                }

                @JavascriptInterface
                public void onGetHtml(String value) {
                    // Stores the page HTML sent back by the script that injectParseFailedScript
                    // loads.
                    if (!isShopHost(_pageURLs.get(webView))) return;
                    InfoBase.sharedInstance(_context).registerParseFail(value);
                }
            };
            // The name must match the calls made by the injected scripts, "android.onData" and
            // "android.onGetHtml".
            webView.addJavascriptInterface(jsInterface, javascriptInterfaceName);
            // Removes the interface of this name that some older platform versions register on
            // every WebView.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");


    }

    @Override
    public void onDestroy() {
        // Methods that use _webView, such as onBack or onRefresh, must not be called after this.
        _webView = null;
        _parentActivity=null;
        _view=null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Makes an empty file such as JPEG_<date>_<time>_<random>.jpg in the public Pictures folder;
     * because it catches IOException itself, a failure returns null and callers must check for it.
     */
    private File createImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File imageFile = null;
        try {
            imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageFile;
    }

    /**
     * An empty colour leaves the toolbar as it is; Color.parseColor accepts "#RRGGBB" or
     * "#AARRGGBB" and throws IllegalArgumentException on other text.
     */
    public void applyTheme() {
        // change theme color from infobase
        if (InfoBase.sharedInstance(_context).themeColor().length() > 0) {
            _toolbarLayout.setBackgroundColor(Color.parseColor(InfoBase.sharedInstance(_context).themeColor()) );
        }
    }

    public void setToolbarHidden(boolean yn) {
        if (yn) {
            _toolbarLayout.setVisibility(View.GONE);
        }
        else
        {
            _toolbarLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Does nothing while one tab remains, so the last tab never closes. Example: with [A,B,C],
     * closing C leaves [A,B], shows B and keeps the bar; closing B then leaves [A], hides the bar
     * and sets the count to "1".
     */
    public void closeTab(WebView webView)
    {
        int s = _webViewStack.size();
        if (s > 1) {
            // remove the given tab
            _webViewStack.remove(webView);
            _webViewLayout.removeView(webView);
            // Asks for transient music focus so that players honouring focus pause or duck; the
            // listener ignores later changes.
            AudioManager am = (AudioManager) this.getActivity().getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                        @Override
                        public void onAudioFocusChange(int focusChange) {

                        }
                    },
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (webView != null) {
                // Clients come off first, so the blank load and the teardown no longer reach this
                // fragment's handlers, such as onCloseWindow or onPageStarted.
                webView.setWebViewClient(null);
                webView.setWebChromeClient(null);
                webView.stopLoading();
                webView.clearHistory();
                webView.clearCache(true);
                webView.loadUrl("about:blank");

                webView.onPause();
                webView.destroy();
                webView.removeAllViews();
            }
            // The newest remaining tab becomes current and is made visible.
            _webView = _webViewStack.get(_webViewStack.size()-1);
            _webView.setVisibility(View.VISIBLE);

            if (_webViewStack.size() == 1) {
                _tabbedToolbarLayout.setVisibility(View.GONE);

            }


            TextView tabTitle = (TextView) _view.findViewById(R.id.tab_title_text);
            tabTitle.setText("");
            TextView tabCount = (TextView) _view.findViewById(R.id.tab_cnt_text);
            String tabCountString = String.format("%d",_webViewStack.size() );
            tabCount.setText(tabCountString);
        }
    }

    /**
     * A plain substring test, not a pattern: "/order/done" matches any address containing it.
     * pgSource is set at once, and the script text fetched on success is injected into whichever
     * tab is current when the reply arrives; a failure is ignored.
     */
    public void tryToInjectRevenueScript(String url,String uriPattern,String parseJsURL, String extraPGSource) {

        if (url.contains(uriPattern)) {
            pgSource = extraPGSource;
            HttpClient client = new HttpClient(_context);
            client.getHttpData(parseJsURL, new HttpClient.HttpClientCallback() {
                @Override
                public void onHttpClientFinished(String result) {
                    injectRevenueScript(result);
                }

                @Override
                public void onHttpClientFailed(String reason) {

                }
            });

        }
    }

    public void injectFileInputFixScript(WebView view,String url)
    {
        // Only on API 19 exactly: adds a script tag loading the helper into the head of the tab on
        // screen.
        if( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ){
            String jsSource = "https://webshop.example/static/mobile/js/fileinput_1.0.js";
            _webView.loadUrl("javascript:(function(){var e=document.createElement(\"script\");e.type=\"text/javascript\",e.src='" + jsSource + "',document.getElementsByTagName(\"head\")[0].appendChild(e)})()");
        }
    }

    /**
     * Posted to the main looper because the bridge calls this off the UI thread, while WebView
     * methods must run on it.
     */
    public void injectParseFailedScript()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Wraps the page's html element in <html> tags and passes the text to onGetHtml.
                _webView.loadUrl("javascript:android.onGetHtml( (function(){return '<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'})() )");
            }
        });
    }

    public void injectRevenueScript(String javascript) {
        // The fetched text becomes the argument expression of android.onData, so its value is what
        // onData parses as JSON.
        _webView.loadUrl("javascript:android.onData("+javascript+")");
    }


    /**
     * Each request code is handled on its own. The host activity must call this from
     * onActivityResult, because the choosers are started from the activity.
     */
    public void onActivityResultProcess(int requestCode, int resultCode, Intent data)
    {
        if(requestCode==WEBVIEW_FRAGMENT_REQ_CODE) {
            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK) {
                // The camera returns no data intent, so the address recorded in onShowFileChooser
                // is used; a picked file comes back as the data string.
                if (data == null) {
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // A cancelled pick still delivers null, which lets the page's file input open a
            // chooser again; the callback is then cleared.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(results);
            }
            mFilePathCallback = null;
        }

        if(requestCode==WEBVIEW_FRAGMENT_REQ_CODE_PRE_LOLLIPOP) {
            Uri result = null;
            if (null == mUploadMessage) return ;
            // Null when the pick was cancelled or brought no data.
            result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
        // Only a successful pick counts, and data must be present. The picked content is decoded
        // as a bitmap, so a file that fails to decode is never sent to the page.
        if(requestCode==WEBVIEW_FRAGMENT_REQ_CODE_KITKAT_FIX && resultCode == Activity.RESULT_OK)
        {
            final Uri theImageUri = data.getData();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Bitmap theBitmap  = null;
                    try {
                        theBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), theImageUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (theBitmap != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        theBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] byteArrayImage = baos.toByteArray();
                        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                        // Re-encodes as JPEG at quality 100 and prefixes the data URL header; an
                        // id of "photo" becomes the selector "#photo" in the call to the page's
                        // didSelectFileInput.
                        encodedImage = "data:image/jpg;base64,"+encodedImage;

                        _webView.loadUrl("javascript:Dreamapp.kitkatFileFix.didSelectFileInput(\"#"+fileUploadFixInputId+"\",\""+encodedImage+"\");");
                    }
                }
            });

            Log.d("WebViewFrag","FileChoose Done ");
        }

    }

    public void onBack() {
        // Without history the call does nothing.
        if (_webView.canGoBack()) {
            _webView.goBack();
        }
    }

    public void onForward() {
        if (_webView.canGoForward()) {
            _webView.goForward();
        }
    }

    public void onHome() {
        // Skipped when no shop address is configured.
        if (InfoBase.sharedInstance(_context).shopURL() != null)
            _webView.loadUrl(InfoBase.sharedInstance(_context).shopURL());
    }

    public void onRefresh() {
        _webView.reload();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, or attaching fails with
            // ClassCastException.
            mListener = (OnWebViewFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public String currentWebViewURL() {
        return _webView.getUrl();
    }

    public void showToolbar()
    {
        // Puts the toolbar at the bottom of the fragment: with a view bottom of 1800 and a toolbar
        // 150 tall, both the toolbar's y and the web layout's bottom become 1650.
        int parentHeight = _view.getBottom();
        int tbHeight = _toolbarLayout.getBottom()-_toolbarLayout.getTop();
        int newY = parentHeight-tbHeight;
        _toolbarLayout.setY(newY);

        _webViewLayout.setBottom(newY);


    }


    /**
     * Animates only when the direction changes. From 100, t=140 means down, which hides the
     * toolbar; t=180 is still down and does nothing; t=170 is up, which shows it. An unchanged t
     * changes nothing, though previousPosition is still stored.
     */
    public void doScrollAction(int l, int t) {
        boolean down = t > previousPosition;
        if (t != previousPosition && down != toolbarScrolledAway) {
            toolbarScrolledAway = down;
            animateToolbar(!down);
        }
        previousPosition = t;
    }


    /**
     * Offsets are relative to the toolbar's current y, and each new animation runs from the
     * opposite end position. fillAfter keeps the drawn end position, while the view's layout
     * position stays.
     */
    private void animateToolbar(boolean show) {
        if(toolbarTranslation != null) {
            toolbarTranslation.cancel();
            toolbarTranslation = null;
        }

        int parentHeight = _view.getBottom();
        int tbHeight = _toolbarLayout.getBottom()-_toolbarLayout.getTop();

        // The deltas are offsets from where the toolbar stands: shown at parentHeight-tbHeight, hidden at parentHeight.
        float shownDelta = (parentHeight-tbHeight) - _toolbarLayout.getY();
        float hiddenDelta = parentHeight - _toolbarLayout.getY();
        if(show) {
            // Example: with a parent of 1800, a toolbar of 150 and y at 1650, shownDelta is 0 and
            // hiddenDelta is 150, so showing runs from 150 to 0 over 500 ms.
            toolbarTranslation = new TranslateAnimation(0.0f,0.0f, hiddenDelta, shownDelta);
        }
        else{
            toolbarTranslation = new TranslateAnimation(0.0f,0.0f, shownDelta, hiddenDelta);
        }
        toolbarTranslation.setDuration(500);
        toolbarTranslation.setFillAfter(true);
        _toolbarLayout.startAnimation(toolbarTranslation);
    }

    /**
     * Handles JavaScript dialogs, popups as tabs, full-screen video, load progress and file
     * choosers for a tab.
     */
    public class myWebChromeClient extends WebChromeClient {

        private Context ctx;



        @SuppressLint("AddJavascriptInterface")
        public myWebChromeClient(Context context) {
            ctx = context;
        }

        /**
         * Returning true stops the WebView's own dialog; the page waits until OK confirms the
         * result, and the dialog cannot be cancelled. ctx is the activity, which AlertDialog
         * needs.
         */
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            AlertDialog d = new AlertDialog.Builder(ctx)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    result.confirm();
                                }
                            }).setCancelable(false).create();

            d.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);

            d.show();
            return true;
        }

        /**
         * OK confirms and Cancel cancels the pending JavaScript confirm.
         */
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final JsResult result) {
            AlertDialog d = new AlertDialog.Builder(ctx)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    result.cancel();
                                }
                            }).create();
            d.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
            d.show();
            return true;
        }



        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Grants location only to the shop host's origin and does not remember it, so the next
            // request prompts again.
            callback.invoke(origin, isShopHost(origin), false);

        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            // The new view becomes a tab in the same layout; only the tab at index 0 is hidden.
            WebView newWebView = new WebView(getActivity());
            WebView oldWebView = _webViewStack.get(0);

            _tabbedToolbarLayout.setVisibility(View.VISIBLE);
            oldWebView.setVisibility(View.GONE);

            _webViewLayout.addView(newWebView);
            setupDefaultWebViewSettings(newWebView);

            // The message carries a WebViewTransport; the new view has to be set on it before
            // sendToTarget hands it to the opening page.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);

            addJavascriptInterface(newWebView);

            newWebView.setWebChromeClient(new myWebChromeClient(getActivity()));
            newWebView.setWebViewClient(new myWebClient(_context));
            newWebView.setClickable(true);

            _webView = newWebView;
            _webViewStack.add(newWebView);

            TextView tabTitle = (TextView) _view.findViewById(R.id.tab_title_text);
            tabTitle.setText("");
            TextView tabCount = (TextView) _view.findViewById(R.id.tab_cnt_text);
            // After the first popup the count reads "2".
            String tabCountString = String.format("%d",_webViewStack.size() );
            tabCount.setText(tabCountString);

            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // The page closed its window; closeTab ignores this when it is the only tab.
            closeTab(window);
            super.onCloseWindow(window);
        }

        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

            // A second request while one view is showing is refused at once through its callback.
            // Otherwise the tab is swapped for the container and rotation follows the sensor;
            // _parentActivity must be set.
            InfoBase.sharedInstance(_context).rotationAllowed = true;
            if( mCustomView != null ) {
                callback.onCustomViewHidden();
            }else {
                mCustomView = view;
                _webView.setVisibility(View.GONE);
                _customViewContainer.setVisibility(View.VISIBLE);
                _customViewContainer.addView(view);
                _customViewCallback = callback;
                _parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback realCallback) {
            // The requested orientation is ignored; sensor rotation is used as in the two-argument
            // form.
            onShowCustomView(view, realCallback);
        }

        @Override
        public void onHideCustomView() {
            // Reverses onShowCustomView, tells the WebView through the stored callback and locks
            // portrait; clearing mCustomView lets the next request through.
            InfoBase.sharedInstance(_context).rotationAllowed = false;
            super.onHideCustomView();

            if(mCustomView != null)
            {
                _webView.setVisibility(View.VISIBLE);
                _customViewContainer.setVisibility(View.GONE);

                mCustomView.setVisibility(View.GONE);

                _customViewContainer.removeView(mCustomView);
                _customViewCallback.onCustomViewHidden();

                mCustomView=null;
                _parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            }

        }

        public void onProgressChanged(WebView view, int progress) {
            // Progress runs from 0 to 100: at 100 the bar fades out, and below 100 a hidden bar
            // fades in. The title shown is the current tab's, whichever view reported.
            if(_parentActivity!=null) {
                ProgressBar pg = (ProgressBar) _view.findViewById(R.id.webview_progressbar);

                pg.setProgress(progress);

                if (progress == 100) {

                    CLAnimationHelper animationHelper = new CLAnimationHelper();
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    animationHelper.fadeOut(pg, anim);
                } else {

                    if (pg.getVisibility() == (ProgressBar.GONE)) {
                        CLAnimationHelper animationHelper = new CLAnimationHelper();

                        animationHelper.fadeIn(pg);
                    }
                }

                TextView tabTitle = (TextView) _view.findViewById(R.id.tab_title_text);
                tabTitle.setText(_webView.getTitle());
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg){
        }

        /**
         * Images only; the result comes back through WEBVIEW_FRAGMENT_REQ_CODE_PRE_LOLLIPOP.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType){
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            getActivity().startActivityForResult(Intent.createChooser(i,
                    "File Chooser"), WEBVIEW_FRAGMENT_REQ_CODE_PRE_LOLLIPOP);
        }

        /**
         * Any file type, with the same result path as the images-only form.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            getActivity().startActivityForResult( Intent.createChooser( i, "File Browser" ), WEBVIEW_FRAGMENT_REQ_CODE_PRE_LOLLIPOP);
        }

        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {

            // A pending callback is ended with null first, since only one chooser is tracked.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A camera option is offered only when a camera app exists and the output file was
            // created.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // create the file where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e("WebFrag", "Unable to create Image File", ex);
                }

                // continue only if the file was successfully created
                if (photoFile != null) {
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                } else {
                    // The camera option is dropped when no output file exists.
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            // Offers gallery images, plus the camera when available; returning true tells the
            // WebView this fragment owns the callback.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            getActivity().startActivityForResult(chooserIntent, WEBVIEW_FRAGMENT_REQ_CODE);

            return true;
        }

    }

    /**
     * Sets cookies and records addresses as pages start, routes links, and runs the order-parse
     * rules when a page finishes.
     */
    public class myWebClient extends WebViewClient {

        private Context ctx;

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void setAllowCookies()
        {
            // Runs at each page finish until a NoSuchMethodError sets the flag. It blocks http
            // content on https pages and accepts third-party cookies for the tab on screen.
            if (!allowCookies_stopTrying) {
                try {
                    _webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                    CookieManager cookieManager = CookieManager.getInstance();

                    cookieManager.setAcceptCookie(true);

                    cookieManager.setAcceptThirdPartyCookies(_webView, true);
                }
                catch(NoSuchMethodError e)
                {
                    allowCookies_stopTrying = true;
                }
            }
        }

        public myWebClient(Context context) {
            ctx = context;
            Log.d("webClient","new ");
        }

        public void onFormResubmission(WebView view, Message dontResend, Message resend) {

            // Resends the form data without asking the user, then shows a notice.
            resend.sendToTarget(); //Resend the form
            Toast.makeText(_context, R.string.resubmit_form, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("WebFrag","pageStarted: " + url);

            final Date expdate = new Date();
            // Cookies expire one hour from now (1000 × 3600 ms), written as a GMT date.
            expdate.setTime(expdate.getTime() + 1000 * 3600);
            DateFormat df = new SimpleDateFormat("dd MMM yyyy kk:mm:ss z",
                    Locale.KOREA);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));

            // The address is recorded before the page's scripts run, so bridge calls from this
            // page pass the host check.
            _pageURLs.put(view, url);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(url, "dreamapp_didpop=yes;expires=" + df.format(expdate));
            cookieManager.setCookie(url, "dreamapp_apps=yes;expires=" + df.format(expdate));
            cookieManager.setCookie(url, "dreamapp_platform=android;expires=" + df.format(expdate));

            // set device code
            if (isShopHost(url) && url.contains("/form")) {
                cookieManager.setCookie(url, "dreamapp_device_code=" + InfoBase.sharedInstance(_context).adID + ";expires=" + df.format(expdate));
                cookieManager.setCookie(url, "dreamapp_shop_key=" + InfoBase.sharedInstance(_context).shopKey() + ";expires=" + df.format(expdate));
            }
        }

        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view,url);


        }

        /**
         * Returning true means the WebView does not load the address itself; web addresses are
         * loaded again explicitly, and other schemes go to apps.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d("WebFrag","sOURL: " + url  );


            String from_protocol = null;
            String to_path = null;
            String to_host = null;
            URI to_uri=null;

        try {
            to_uri = new URI(url);
            from_protocol = to_uri.getScheme();
            to_path = to_uri.getPath();
            to_host = to_uri.getHost();


        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (url.contains("http://m2/index.php") || url.contains("https://m/index.php")) {
            String orgURL = view.getOriginalUrl();
            try {
                // parse host
                URI orgURI = new URI(orgURL);
                String orgHost = orgURI.getHost();

                view.loadUrl(from_protocol+"://"+orgHost+to_path+(to_uri.getRawQuery() != null ? "?"+to_uri.getRawQuery() : ""));
                return true;
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
            }
        }
            if (url.contains("goto.kakao.com")) {
                try {
                    // Opens addresses containing this host in an outside app; a failure is logged
                    // and the link is still consumed.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                return true;
            }
            else if (url.startsWith("tel:")) {
                try {
                    // Opens the dialer with the number filled in; it does not place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                return true;
            }
            else if (url.startsWith("kakaostory:")) {
            }

            else if (url.startsWith("kakaoplus:")) {
                return true;
            }
            else if (url.startsWith("http:") || url.startsWith("https:")) {
                // Loads web addresses in the same tab, which keeps popups and history in this
                // fragment.
                view.loadUrl(url);
                return true;
            }

//						läd eine URL im Playstore
            else if (url.startsWith("market:")) {
                Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                marketLaunch.setData(Uri.parse(url));
                startActivity(marketLaunch);
                return true;
            }

            else if (url.startsWith("about:")) {
                return true;
            }
            else {

                // Handle App Scheme

                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    try {
                            getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();

                        Log.e("INIPAYMOBILE", "INIPAYMOBILE, ActivityNotFoundException INPUT >> " + url);
                        Log.e("INIPAYMOBILE", "INIPAYMOBILE, uri.getScheme()" + intent.getDataString());

                        // ISP 카드 처리
                        // 아래처럼 간편결제앱 을 사용하려면, 해당간편결제앱이 설치되어있도록 가이드해주셔야합니다.
                        if (url.startsWith("ispmobile://")) {
                            // For these payment-app schemes, returning false lets the WebView try
                            // the address itself when the app is missing.
                            return false;
                        } else if (intent.getDataString().startsWith("hdcardappcardansimclick://")) {
                            //현대앱카드  설치
                            Log.e("INIPAYMOBILE", "INIPAYMOBILE, 현대앱카드설치 ");
                            return false;
                        } else if (intent.getDataString().startsWith("shinhan-sr-ansimclick://")) {
                            //신한카드  설치
                            Log.e("INIPAYMOBILE", "INIPAYMOBILE, 신한카드앱설치 ");
                            return false;

                        } else if (intent.getDataString().startsWith("mpocket.online.ansimclick://")) {
                            //삼성 Appcard 설치
                            Log.e("INIPAYMOBILE", "INIPAYMOBILE, 삼성카드앱설치 ");
                            return false;
                        } else if (intent.getDataString().startsWith("lottesmartpay://")) {
                            //롯데 스마트페이 설치
                            Log.e("INIPAYMOBILE", "INIPAYMOBILE, 롯데카드앱설치 ");
                            return false;

                        } else if (intent.getDataString().startsWith("kb-acp://")) {
                            //KB 카드  설치
                            Log.e("INIPAYMOBILE", "INIPAYMOBILE, KB카드앱설치 ");
                            return false;

                        } else if (intent.getDataString().startsWith("hanaansim://")) {
                            //하나 카드  설치
                            Log.e("INIPAYMOBILE", "INIPAYMOBILE, 하나카드앱설치 ");
                            return false;

                        } else if (intent.getDataString().startsWith("droidxantivirusweb")) {

                            // 1. A URL starting with "droidxantivirusweb" needs the antivirus app;
                            // if it is not installed, the user is sent to Google Play.
                            Log.d("<INIPAYMOBILE>", "ActivityNotFoundException, droidxantivirusweb 문자열로 인입될시 마켓으로 이동되는 예외 처리: ");
                            Intent antivirusMarketIntent = new Intent(Intent.ACTION_VIEW);
                            // Sends the user to a store search for the antivirus package.
                            antivirusMarketIntent.setData(Uri.parse("market://search?q=net.nshc.droidxantivirus"));
                            startActivity(antivirusMarketIntent);
                        }
                        // 2. An "intent://" URI that no installed app handles: send the user
                        // to the market page of the target package.
                        else if (url.startsWith("intent://")) {

                            Log.d("<INIPAYMOBILE>", "Custom URL (intent://) 로 인입될시 마켓으로 이동되는 예외 처리: ");
                            try {
                                Intent excepIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                String packageNm = excepIntent.getPackage();
                                Log.d("<INIPAYMOBILE>", "excepIntent getPackage : " + packageNm);
                                excepIntent = new Intent(Intent.ACTION_VIEW);
                                excepIntent.setData(Uri.parse("market://search?q=" + packageNm));
                                startActivity(excepIntent);
                            } catch (URISyntaxException ne) {
                                Log.e("<INIPAYMOBILE>", "INTENT:// 인입될시 예외 처리  오류 : " + ne);
                            }
                        }


                    }

                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }

            // Every other route has consumed the address.
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // A page with a certificate error is refused without asking the user.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Updates the title, cookie settings and file-input helper, then checks the order
            // rules. The map holds "uri_pattern", "inject_script_path" and an optional "extra"
            // array whose items add "pg_source".
            if(view!=null) {
                TextView tabTitle = (TextView) _view.findViewById(R.id.tab_title_text);
                tabTitle.setText(_webView.getTitle());

                setAllowCookies();

                injectFileInputFixScript(view,url);


                // Revenue Script Injection
                InfoBase ib = InfoBase.sharedInstance(_context);
                JSONObject p = ib.orderParseMap();
                if (p != null) {
                    if (!urlPattern_stopTrying) {
                        JSONArray extra = null;
                        try {
                            // A missing "extra" only logs; the main rule is still tried.
                            extra = p.getJSONArray("extra");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String uriPattern = null;
                        String parseJsURL = null;

                        {
                            try {
                                // A missing main field sets urlPattern_stopTrying, so no rule is
                                // checked again on any later page.
                                uriPattern = p.getString("uri_pattern");
                                parseJsURL = ib.apiURL() + p.getString("inject_script_path");

                            } catch (JSONException e) {
                                e.printStackTrace();
                                urlPattern_stopTrying = true;
                                super.onPageFinished(view, url);
                                return;
                            }

                            if (uriPattern != null) {
                                // The main rule is tried first and then each extra rule, so when
                                // several match, pgSource ends with the last one.
                                tryToInjectRevenueScript(url, uriPattern, parseJsURL, "Default");
                            }
                        }

                        if (extra != null && extra.length() > 0) {
                            for (int i = 0 ; i < extra.length() ; i++ ) {
                                uriPattern = null;
                                parseJsURL = null;
                                String extraPGSource = null;
                                JSONObject mapItem = null;
                                try {
                                    // An item's fields are read in order, and the item is tried
                                    // once its uri_pattern has been read.
                                    mapItem = extra.getJSONObject(i);
                                    uriPattern = mapItem.getString("uri_pattern");
                                    parseJsURL = ib.apiURL() + mapItem.getString("inject_script_path");
                                    extraPGSource = mapItem.getString("pg_source");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (uriPattern != null) {
                                    tryToInjectRevenueScript(url, uriPattern, parseJsURL, extraPGSource);
                                }

                            }
                        }
                    }
                }

                super.onPageFinished(view,url);
            }
        }

    }



    /**
     * Contract the host activity must implement, checked in onAttach.
     */
    public interface OnWebViewFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
        void onWebViewDraw(Canvas canvas);
    }

}
