/*
 * Hosts the app's main screen: a web view fragment with a bottom toolbar, a side-menu drawer, a
 * splash overlay at start and an optional ending overlay before exit. At creation it wires views
 * and fragments, then asks InfoBase for skin info; its callback loads the splash and ending
 * images, the start URL, theming and toolbar visibility. Push messages reach processIntent three
 * ways: the launch intent once the splash fades, onNewIntent, and a broadcast receiver registered
 * only between onResume and onPause. Push view and push list fragments are added on demand over
 * the container and nulled when removed. Back presses close the topmost layer first, and exit
 * needs a second press within five seconds.
 */
package com.dranenix.dreamapp_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renvetra.imageview.CLImageView;
import com.renvetra.uihelper.CLUIHelper;
import com.dranenix.dreamapp_android.fragments.MinimalPushList;
import com.dranenix.dreamapp_android.fragments.MinimalSideMenuFragment;
import com.dranenix.dreamapp_android.fragments.PushViewFragment;
import com.dranenix.dreamapp_android.fragments.WebViewFragment;
import com.dranenix.dreamapp_android.infobase.BackButtonBrowsingBehavior;
import com.dranenix.dreamapp_android.infobase.InfoBase;
import com.dranenix.dreamapp_android.infobase.PushItem;
import com.dranenix.dreamapp_android.infobase.PushListManager;
import com.dranenix.dreamapp_android.infobase.SideMenuItem;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
        implements WebViewFragment.OnWebViewFragmentInteractionListener, MinimalSideMenuFragment.OnFragmentInteractionListener,
        PushViewFragment.OnFragmentInteractionListener {

    private static final String DEBUG_TAG = "MainActivity";

    /** Sender ID */
    String SENDER_ID = "Your-Sender-ID";
    public static final String PREFERENCE_NAME = "com.dranenix.dreamapp_android.preference";

    /** WebView Fragment */
    private WebViewFragment _webViewFragment = null;
    private ArrayList<WebViewFragment> _webViewFragments = null;

////////////////////////////////////////////////////////////////////////////////////////
   //// UI Components
    /** UI View */
    private View _splashContainer = null;
    private CLImageView _splashImageView = null;

    private View _endingContainer = null;
    private CLImageView _endingImageView = null;
    /**
     * True only when the skin enables an ending and the ending image load has been started;
     * onBackPressed checks it before showing the ending overlay.
     */
    private Boolean _shouldShowEnding = false;


    private DrawerLayout _drawerLayout = null;
    private MinimalSideMenuFragment _sideMenuFragment = null;
    private PushViewFragment _pushViewFragment = null;
    private MinimalPushList _pushListFragment = null;
    private FrameLayout _toolbarBadgeFrame = null;

    /**
     * Holds the layout resource that onCreate passes to setContentView.
     */
    private int _viewID = 0;

////////////////////////////////////////////////////////////////////////////////////////
    //// Callback : InfoBase
    protected InfoBase.InfoBaseCallback getSkinInfoDone = new InfoBase.InfoBaseCallback() {
        // Runs only for the getSkinInfo result. Its three try blocks read the same data object
        // separately, so a missing key ends only its own block. For example, a missing
        // ending_filename still lets toolbar_on be applied. After a successful call, reloadData,
        // startGCMService and loadPushListFromDisk run even if skinInfo is null or reports no
        // success.
        @Override
        public void onFunctionDone(String function_name, boolean success) {
            if ( function_name.equalsIgnoreCase("getSkinInfo") && success == true ) {
                JSONObject skinInfo = InfoBase.sharedInstance(getApplicationContext()).skinInfo();

                if ( skinInfo != null && skinInfo.has("success") ) {
                    try {
                        Boolean retSuccess = skinInfo.getBoolean("success");
                        if ( retSuccess ) {
                            JSONObject data = skinInfo.getJSONObject("data");
                            String intro_filename = data.getString("intro_filename");
                            // With an intro image, hiding the splash and handling the launch
                            // intent wait for clImageViewCallback. Without one, both happen at
                            // once, so a push in the launch intent is shown right away.
                            if ( intro_filename != null && intro_filename.length() > 0 ) {
                                if ( _splashImageView != null ) {
                                    _splashImageView._callback = clImageViewCallback;
                                    _splashImageView.setMaxSize(3379, 3379);
                                    _splashImageView.loadImageURL(intro_filename, true);
                                }
                            } else {
                                processIntent(getIntent());
                                _splashContainer.setVisibility(View.GONE);
                            }
                            // In org.json, a missing shop_url throws, which skips applyTheme for
                            // both fragments as well.
                            String shop_url = data.getString("shop_url");
                            if ( shop_url != null && shop_url.length() > 0 ) {
                                _webViewFragment.showToolbar();
                                _webViewFragment.loadURL(shop_url);
                            }
                            _webViewFragment.applyTheme();
                            _sideMenuFragment.applyTheme();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reset before the ending block, so a missing key or a disabled ending leaves
                    // the ending overlay unused.
                    _shouldShowEnding = false;
                    try {
                        Boolean retSuccess = skinInfo.getBoolean("success");
                        if ( retSuccess ) {
                            JSONObject data = skinInfo.getJSONObject("data");
                            // All three conditions must hold: a non-empty filename, ending_enabled
                            // equal to 1, and an inflated ending image view.
                            String ending_filename = data.getString("ending_filename");
                            int ending_enabled = data.getInt("ending_enabled");
                            if ( ending_filename != null && ending_filename.length() > 0 ) {
                                if ( ending_enabled == 1 ) {
                                    if ( _endingImageView != null ) {
                                        _endingImageView.setMaxSize(3379, 3379);
                                        _endingImageView.loadImageURL(ending_filename, true);
                                        _shouldShowEnding = true;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        Boolean retSuccess = skinInfo.getBoolean("success");
                        if ( retSuccess ) {
                            JSONObject data = skinInfo.getJSONObject("data");
                            // Any value other than 1 hides the toolbar. A missing key throws and
                            // leaves the toolbar as it was.
                            int toolbar_on = data.getInt("toolbar_on");
                            if ( toolbar_on == 1 ) {
                                _webViewFragment.setToolbarHidden(false);
                            } else {
                                _webViewFragment.setToolbarHidden(true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                _sideMenuFragment.reloadData();
                InfoBase.sharedInstance(getApplicationContext()).startGCMService();
                PushListManager.sharedInstance(getApplicationContext()).loadPushListFromDisk();

            } else {
                Log.e(DEBUG_TAG, "SkinInfo Get ERROR");
                // Without a skin the splash goes all the same, so that the app is not stuck behind it.
                _splashContainer.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Fades the splash from opaque to clear over 1000 ms. The fade starts 3000 ms after a
     * successful image load, or 2000 ms after a failed one. Each path handles the launch intent
     * and then hides the container when the fade ends, so the splash is gone after about 4 s or 3
     * s.
     */
    protected CLImageView.CLImageViewCallback clImageViewCallback = new CLImageView.CLImageViewCallback() {
        @Override
        public void imageViewDidLoad(Bitmap image) {
            Log.d(DEBUG_TAG, "imageViewDidLoad");
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setStartOffset(3000);
            anim.setDuration(1000);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) { }
                public void onAnimationEnd(Animation animation) {
                    // Handled here, not in onCreate, so a push opened from the launch intent
                    // appears once the splash is gone.
                    processIntent(getIntent());
                    _splashContainer.setVisibility(View.GONE);

                }
                public void onAnimationRepeat(Animation animation) { }
            });
            _splashContainer.startAnimation(anim);
        }

        @Override
        public void imageViewDidFailToLoad(String reason) {
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setStartOffset(2000);
            anim.setDuration(1000);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) { }
                public void onAnimationEnd(Animation animation) {
                    processIntent(getIntent());

                    _splashContainer.setVisibility(View.GONE);
                }
                public void onAnimationRepeat(Animation animation) { }
            });
            _splashContainer.startAnimation(anim);
        }
    };


    /**
     * Sets the JVM default locale and applies it to the given context's resources, so later string
     * lookups through that context use the language. The Configuration it builds carries only the
     * locale.
     */
    public static void setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

////////////////////////////////////////////////////////////////////////////////////////
    //// Overloaded Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // These flags keep the screen on and let the activity show over the lock screen, wake the
        // display and dismiss the keyguard.
        getWindow().addFlags(

              WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
              WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
              WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD

        );


        _viewID = R.layout.activity_main;

        setContentView( _viewID );
        // Must run after setContentView, because the fragment and view lookups need the inflated
        // layout. initFragments runs before initSubviews so that updateBadges there already sees
        // the side menu fragment.
        initFragments();
        initSubviews();
        initToolbar();


        // The shared InfoBase receives this activity before getSkinInfo. The skin result comes
        // back through getSkinInfoDone, which then touches the fragments set up above.
        PushListManager.sharedInstance(getApplicationContext());
        InfoBase.sharedInstance(getApplicationContext()).setMainActivity(this);
        InfoBase.sharedInstance(getApplicationContext()).instantiateAdId();
        InfoBase.sharedInstance(getApplicationContext()).getSkinInfo(getSkinInfoDone);
        InfoBase.sharedInstance(getApplicationContext()).getOrderParseMap();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Registers the push receiver and reports a visit each time the activity returns to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setReceiver();

        InfoBase.sharedInstance(getApplicationContext()).sendVisited();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Unregisters the push receiver, so broadcasts arriving while paused are not handled here. It
     * also requests transient music-stream audio focus with a listener that ignores focus changes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unsetReceiver();
        AudioManager audioManager = (AudioManager)getSystemService(Activity.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener afChangeListener =
                new AudioManager.OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(
                            int focusChange) {
                        // Do nothing
                    }

                };
        audioManager.requestAudioFocus(afChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

    }

    /**
     * Clears the decor view and drops references to views, fragments and toolbar buttons before
     * the superclass teardown.
     */
    @Override
    protected void onDestroy() {

        ViewGroup view = (ViewGroup) this.getWindow().getDecorView();
        view.removeAllViews();

        _webViewFragment = null;
        _splashContainer = null;
        _endingContainer = null;
        _splashImageView = null;
        _drawerLayout = null;
        _sideMenuFragment = null;
        _pushListFragment = null;
        _pushViewFragment = null;
        _toolbarBadgeFrame = null;

        backButton = null;
        forwardButton = null;
        refreshButton = null;
        homeButton = null;
        shareButton = null;
        menuButton = null;

        Log.i(DEBUG_TAG, "Main Activity is Destroyed");
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only the three WebViewFragment request codes go to the fragment; every result also reaches
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(DEBUG_TAG, "activityResult : " + requestCode);
        if ( requestCode == WebViewFragment.WEBVIEW_FRAGMENT_REQ_CODE ||
                requestCode == WebViewFragment.WEBVIEW_FRAGMENT_REQ_CODE_KITKAT_FIX ||
                requestCode == WebViewFragment.WEBVIEW_FRAGMENT_REQ_CODE_PRE_LOLLIPOP ) {
            _webViewFragment.onActivityResultProcess(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each press closes one layer, checked in this order: splash, where the press is ignored, then
     * the active push view, the push list, the open drawer, web history under the rollback
     * behavior, extra tabs, the ending overlay, and finally the two-press exit.
     */
    @Override
    public void onBackPressed() {
        if (_splashContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        // Only a push view in the active state counts; one in another state falls through to the
        // later checks.
        if (_pushViewFragment != null && _pushViewFragment.fragment_status == PushViewFragment.STATUS_ACTIVE) {
            _pushViewFragment.dismissPushViewFragment();
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "BackButton:dismissPushView");

        } else if (_pushListFragment != null) {
            _pushListFragment.dismissPushList();
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "BackButton:dismissPushList");

        } else if (_drawerLayout.isDrawerOpen(findViewById(R.id.minimal_drawer_view))) {
            _drawerLayout.closeDrawer(findViewById(R.id.minimal_drawer_view));
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "BackButton:dismissSideMenu");

        } else if (InfoBase.sharedInstance(getApplicationContext()).getBackButtonBrowsingBehavior() == BackButtonBrowsingBehavior.rollback && _webViewFragment._webView.canGoBack()) {
            // RollBack
            _webViewFragment.onBack();

        } else if (_webViewFragment._webViewStack.size() > 1) {
            //Close this tab
            _webViewFragment.closeTab(_webViewFragment._webView);

        } else {
            // If skinInfo is null, ending_enabled is 0. If data or ending_enabled is missing, the
            // exception is caught and the press falls through to the exit timer.
            JSONObject object = InfoBase.sharedInstance(getApplicationContext()).skinInfo();

            try {
                int ending_enabled = object == null ? 0 : object.getJSONObject("data").getInt("ending_enabled");
                if (ending_enabled == 1) {
                    // While the ending is visible, a press hides it. The next press shows it again
                    // as long as _shouldShowEnding stays true, so with an ending loaded this
                    // branch returns before the timer is reached.
                    if (_endingContainer.getVisibility() == View.VISIBLE) {
                        _endingContainer.setVisibility(View.GONE);
                        return;

                    } else if (_shouldShowEnding) {
                        _endingContainer.setVisibility(View.VISIBLE);

                        InfoBase.sharedInstance(getApplicationContext()).logEntryEnding();
                        return;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // lastPress starts at 0, so the first press always shows the toast and stores the
            // time. A second press 3000 ms later gives 3000, which is not above 5000, so the app
            // stops loading and finishes. A second press after 6000 ms shows the toast again.
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastPress > 5000) {
                Toast.makeText(getApplication().getBaseContext(), "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_LONG).show();
                lastPress = currentTime;
            } else {
                InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "BackButton:exitApplication");
                _webViewFragment._webView.stopLoading();
                finish();
            }
        }
    }

    /**
     * Time in milliseconds of the last back press that showed the exit toast. The ending overlay's
     * cancel button also sets it.
     */
    long lastPress;

    /////////////////////////////////////////////////////////////////////////////////
    //// Private Methods
    private void initFragments() {
        // Null checks make repeat calls reuse the fragments already found. The web fragment gets a
        // back-reference to this activity.
        if ( _drawerLayout == null ) {
            _drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            _sideMenuFragment = (MinimalSideMenuFragment) getFragmentManager().findFragmentById(R.id.fragment_minimalsidelist);
        }

        if ( _webViewFragment == null ) {
            _webViewFragment = (WebViewFragment)getFragmentManager().findFragmentById(R.id.web_fragment);
            _webViewFragment._parentActivity = this;
        }
    }

    /**
     * Finds the splash and ending views, hides the ending, wires its exit and cancel buttons, and
     * hides the toolbar badge until updateBadges decides.
     */
    private void initSubviews() {
        _splashImageView = (CLImageView)findViewById(R.id.splash_image_view);
        _endingImageView = (CLImageView)findViewById(R.id.ending_image_view);
        _splashContainer = findViewById(R.id.splashFrame);
        _endingContainer = findViewById(R.id.endingFrame);
        _endingContainer.setVisibility(View.GONE);
        final Button confirmExit = (Button)findViewById(R.id.exit_accept);
        confirmExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the whole process with status 1 instead of going through finish and the
                // lifecycle callbacks.
                System.exit(1);
            }
        });
        final Button cancelExit = (Button)findViewById(R.id.exit_cancel);
        cancelExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();

                // Sets lastPress 5000 ms in the past. At t=10000 it becomes 5000, and a back press
                // at t=10300 gives 5300, which is above 5000, so the exit timer starts over
                // instead of exiting.
                lastPress = currentTime - 5000;

                _endingContainer.setVisibility(View.GONE);
            }
        });
        _toolbarBadgeFrame = (FrameLayout)findViewById(R.id.toolbar_badge);
        _toolbarBadgeFrame.setVisibility(View.GONE);

        updateBadges();
    }


    /**
     * Set in initToolbar and nulled in onDestroy.
     */
    private ImageButton backButton = null;
    private ImageButton forwardButton = null;
    private ImageButton refreshButton = null;
    private ImageButton homeButton = null;
    private ImageButton shareButton = null;
    private ImageButton menuButton = null;

    /**
     * Each toolbar listener calls the matching web view fragment action and logs the button
     * through InfoBase.
     */
    private View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webViewFragment.onBack();
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "Toolbar:webViewBack");

        }
    };
    private View.OnClickListener forwardButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webViewFragment.onForward();
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "Toolbar:webViewForward");
        }
    };
    private View.OnClickListener refreshButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webViewFragment.onRefresh();
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "Toolbar:webViewRefresh");
        }
    };
    private View.OnClickListener homeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webViewFragment.onHome();
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "Toolbar:webViewHome");
        }
    };
    private View.OnClickListener shareButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "Toolbar:shareButton");
            // Sends the current page URL as plain text through the system chooser, with the title
            // from page_share_title.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, _webViewFragment.currentWebViewURL());
            sendIntent.setType("text/plain");

            String t = getResources().getString(R.string.page_share_title);
            startActivity(Intent.createChooser(sendIntent, t));

        }
    };
    /**
     * Only opens the drawer. Closing it happens in the side menu handlers, in push handling and in
     * onBackPressed.
     */
    private View.OnClickListener menuButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doDrawerOpen(true);
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "Toolbar:menuButton");
        }
    };


    /**
     * Needs the inflated layout, because every button is looked up by id. A missing id leaves
     * findViewById returning null, and setOnClickListener then throws.
     */
    private void initToolbar() {
        backButton = (ImageButton)findViewById(R.id.backButton);
        backButton.setOnClickListener(backButtonListener);

        forwardButton = (ImageButton)findViewById(R.id.forwardButton);
        forwardButton.setOnClickListener(forwardButtonListener);

        refreshButton = (ImageButton)findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(refreshButtonListener);

        homeButton = (ImageButton)findViewById(R.id.homeButton);
        homeButton.setOnClickListener(homeButtonListener);

        shareButton = (ImageButton)findViewById(R.id.shareButton);
        shareButton.setOnClickListener(shareButtonListener);

        menuButton = (ImageButton)findViewById(R.id.menuButton);
        menuButton.setOnClickListener(menuButtonListener);

    }

    /**
     * Opens or closes the drawer view minimal_drawer_view inside the drawer layout; true opens it.
     */
    private void doDrawerOpen(boolean open) {
        if ( open == true ) {
            _drawerLayout.openDrawer(findViewById(R.id.minimal_drawer_view));
        } else {
            _drawerLayout.closeDrawer(findViewById(R.id.minimal_drawer_view));
        }
    }


    /**
     * Flips the drawer between open and closed based on its current state.
     */
    private void drawerToggle() {
        if (_drawerLayout.isDrawerOpen(findViewById(R.id.minimal_drawer_view)) ) {
            _drawerLayout.closeDrawer(findViewById(R.id.minimal_drawer_view));
        } else {
            _drawerLayout.openDrawer( findViewById(R.id.minimal_drawer_view) );
        }
    }



    ///////////////////////////////////////////////////////////////////////////////
    // Push Controller

    static String push_recv_action;

    /**
     * Builds the action from the package name, the int value of R.string.shopKey and PUSH_RECV.
     * The result is stored in the static field so onReceive can compare against the same string.
     */
    private void setReceiver() {
        push_recv_action = getPackageName().concat(".").concat(String.valueOf(R.string.shopKey)).concat(".").concat("PUSH_RECV");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( push_recv_action);
        intentFilter.addCategory("android.intent.category.DEFAULT");

        // Registered on the application context, so only senders holding the package's PUSH_RECV
        // permission are delivered. Registering the same receiver again throws
        // IllegalArgumentException, which is ignored here.
        try {
            this.getApplicationContext().registerReceiver(mReceiver, intentFilter, getPackageName() + ".permission.PUSH_RECV", null);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * ignored, so onPause is harmless after a failed registration.
     */
    private void unsetReceiver() {
        try {
            this.getApplicationContext().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
        }
    }




    /**
     * Only broadcasts whose action equals push_recv_action go on to processIntent; other actions
     * are just logged.
     */
    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(DEBUG_TAG, intent.getAction());
            if ( intent.getAction().equals(push_recv_action) ) {
                Log.d(DEBUG_TAG, "mReceiver : Received " + push_recv_action);
                processIntent(intent);
            }
        }
    };

    /**
     * Null checks let this run before the views exist. The toolbar badge shows when unreadCount is
     * 1 or more and is hidden at 0.
     */
    private void updateBadges() {
        if ( _sideMenuFragment != null ) {
            _sideMenuFragment.notifyDataChanged();
        }
        if ( _toolbarBadgeFrame != null ) {
            if ( PushListManager.sharedInstance(getApplicationContext()).unreadCount > 0 ) {
                _toolbarBadgeFrame.setVisibility(View.VISIBLE);
            } else {
                _toolbarBadgeFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Calls the superclass only when processIntent actually displayed a push.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        if ( processIntent(intent) == true ) {
            super.onNewIntent(intent);
        }
    }

    /**
     * Returns true only when TYPE equals PUSH_RECV, ignoring case, and DATA parses as a JSON
     * object. Badges are updated and the drawer closed for any PUSH_RECV intent, even one without
     * DATA.
     */
    private boolean processIntent(Intent intent) {
        boolean ret = false;
        String typeString = intent.getStringExtra("TYPE");
        if ( typeString != null && typeString.equalsIgnoreCase("PUSH_RECV") ) {
            updateBadges();
            doDrawerOpen(false);

            Log.d(DEBUG_TAG, "PUSH_RECV");

            // A missing DATA extra returns false without showing the toast or the push view.
            String dataString = intent.getStringExtra("DATA");
            if ( dataString != null ) {
                JSONObject pushData = null;
                try {
                    pushData = new JSONObject(dataString);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed DATA returns before the toast and before any push view is created.
                    return false;
                }

                // Short toast announcing that a push has arrived.
                Toast.makeText(getApplication().getBaseContext(), "푸시알림이 도착하였습니다.", Toast.LENGTH_SHORT).show();

                // Creates the push view fragment if needed, so _pushViewFragment is non-null for
                // setPushData.
                initializePushView();

                _pushViewFragment.setPushData(pushData);
                ret = true;

            }
        }
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //// Implements

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Both callbacks are empty; the fragments may call them, but nothing happens here.
     */
    @Override
    public void onWebViewDraw(Canvas canvas) {
    }

    // implements SideMenuFragment
    @Override
    public void onSideMenuFragmentInteraction(int index, SideMenuItem item) {
        // The type checks are independent ifs compared without regard to case, so each item runs
        // the block for its type.
        if ( item.type.equalsIgnoreCase("inbox") ) {
            //PushList
            updateBadges();
            // The push list is added to the container only once while _pushListFragment is set.
            // returnHome clears it, so the next inbox tap adds a fresh one.
            if ( _pushListFragment == null ) {
                _pushListFragment = new MinimalPushList();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.container, _pushListFragment).commit();

                _pushListFragment.delegate = pushListDelegate;
            }
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "SideMenu:Inbox");
            doDrawerOpen(false);
        }

        if ( item.type.equalsIgnoreCase("android_appstore") ) {
            //AppStoreLink
            final String appPackageName = this.getPackageName();
            // Tries the store app's market URI first. If no activity handles it,
            // ActivityNotFoundException switches to the web store page for the same package.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "SideMenu:StoreReview");
        }

        if ( item.type.equalsIgnoreCase("link")) {
            _webViewFragment.loadURL(item.content);
            doDrawerOpen(false);
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "SideMenu:Link:["+ item.title +"]:" +item.content);
        }

        if ( item.type.equalsIgnoreCase("tel")) {

            // Copied into a final local so the anonymous dialog listener can capture it.
            final SideMenuItem anItem = item;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(anItem.title).setMessage(anItem.content)
                    .setCancelable(false)
                    .setPositiveButton("전화 걸기",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // ACTION_DIAL opens the dialer with the number filled in. The
                                    // user still places the call.
                                    Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + anItem.content));
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton("취소",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel(); // 닫기
                                }
                            });
            AlertDialog dialog = builder.create(); // 알림창 객체 생성
            dialog.show(); // 알림창 띄우기

            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "SideMenu:Tel:["+ item.title +"]:" + item.content);
        }
    }

    /**
     * Shows the first six characters of the InfoBase ad id in a dialog with only an OK button.
     */
    @Override
    public void onSideMenuDeveloperMode(int index, SideMenuItem item) {

        InfoBase ib = InfoBase.sharedInstance(this);
        String adId = ib.adID.substring(0, 6);
        new AlertDialog.Builder(this)
                .setTitle("기기 정보")
                .setMessage("기기 ID : "+ adId)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "Debug:showDeveloperMode");
    }

    // implements PushList
    private MinimalPushList.MinimalPushListDelegate pushListDelegate = new MinimalPushList.MinimalPushListDelegate() {
        // Removes the list fragment and clears the field, which makes onBackPressed skip the list
        // and lets the next inbox tap create a new one.
        @Override
        public void returnHome() {
            updateBadges();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(_pushListFragment).commit();
            _pushListFragment = null;
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "PushList:BackToHome");
        }

        // Builds the redirect URL from key_idn and loads it in the web view; the push list stays
        // open.
        @Override
        public void onDoRedirect(int key_idn) {
            updateBadges();
            String url = InfoBase.sharedInstance(getApplicationContext()).createRedirectURL(key_idn);
            _webViewFragment.loadURL(url);

            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "PushList:DoRedirect:["+ url +"]");
        }

        @Override
        public void showPushDetail(PushItem item) {
            initializePushView();
            _pushViewFragment.setPushItem(item);
            // Set after setPushItem, on the fragment that initializePushView created or kept.
            _pushViewFragment.noPadding = true;
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "PushList:showPushDetail");
        }
    };


    /**
     * Badges refresh on every call, but the fragment is created, added over the container and
     * given a blurred background only when none exists.
     */
    private void initializePushView() {
        updateBadges();
        if ( _pushViewFragment == null ) {
            //Initialize a PushView with Blurry Blackground
            _pushViewFragment = new PushViewFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.container, _pushViewFragment).commit();

            processPushViewBlurredImage();
        }
    }
    /**
     * Captures the container as it looks before the push view draws and blurs it twice at radius
     * 25. If the capture returns null, no background is set.
     */
    private void processPushViewBlurredImage() {
        if ( _pushViewFragment != null ) {
            View containerView = findViewById(R.id.container);
            CLUIHelper helper = new CLUIHelper();
            Bitmap b = helper.getViewCapture(containerView);
            if ( b != null ) {
                b = CLUIHelper.blur(getApplicationContext(), b, 25);
                b = CLUIHelper.blur(getApplicationContext(), b, 25);
                _pushViewFragment.setBlurredBackground(b);
            }
        }
    }

    // implements PushViewFragment
    @Override
    public void onPushViewFragmentInteraction(String action, String url) {
        // Both actions remove the push view and clear the field, so the next push creates a new
        // fragment with a fresh blurred capture. A redirect then loads the URL in the web view.
        if ( action.equalsIgnoreCase("close") ) {
            getFragmentManager().beginTransaction().remove(_pushViewFragment).commit();
            _pushViewFragment = null;
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "PushView:closedView");
        }

        if ( action.equalsIgnoreCase("redirect") ) {
            getFragmentManager().beginTransaction().remove(_pushViewFragment).commit();
            _pushViewFragment = null;

            _webViewFragment.loadURL(url);
            InfoBase.sharedInstance(getApplicationContext()).logAppActivity("MainActivity", "PushView:didRedirect");
        }
    }


    /**
     * Returns a fixed note string.
     */
    private String notes() {
        String mNotes = "note on drawers : Google Android Platform";


        return mNotes;
    }
}
