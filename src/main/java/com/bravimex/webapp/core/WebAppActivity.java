/*
 * Hosts an HTML5 app inside one webview and bridges it to native Android features. The webview is
 * a standard WebView, or the Amazon WebKit view when the platform string is "3". onCreate applies
 * the theme, reads the launch intent, sets up analytics and the premium helper, then picks a
 * storage folder, sometimes after a permission round trip that ends in onRequestPermissionsResult;
 * every path meets in finishInit, which builds the ads, menus, webview and JavaScript bridge and
 * loads the page. Afterwards lifecycle events, menu picks, keys and joystick motion reach the page
 * as javascript: URLs through loadUrlToWebview, so most callbacks guard fields that stay null
 * until finishInit has run.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.android.webkit.AmazonWebKitFactories;
import com.amazon.android.webkit.AmazonWebKitFactory;
import com.amazon.android.webkit.AmazonWebSettings;
import com.amazon.android.webkit.AmazonWebView;
import com.amazon.android.webkit.AmazonWebViewClient;
import com.bravimex.apps.hslib.ApeAppsHighScores;
import com.bravimex.apps.library.AnalyticsHelper;
import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.ApeMarketStatLogger;
import com.bravimex.apps.library.BannerAdHelper;
import com.bravimex.apps.library.FanmailHelper;
import com.bravimex.apps.library.IconSetter;
import com.bravimex.apps.library.InterstitialHelper;
import com.bravimex.apps.library.LaunchFileHelper;
import com.bravimex.apps.library.NavbarFragment;
import com.bravimex.apps.library.NavbarItem;
import com.bravimex.apps.library.ThemeSetter;
import com.bravimex_apps.apeappsbillinglibrary.PremiumHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Most behaviour is switched by string resources, where "0" (or "N" for demo_mode and
 * disable_banners) means a feature or id is not configured. The platform string from the promotion
 * helper selects store-specific paths; trackPremiumImpression maps "2" to Google Play and "3" to
 * the Amazon Appstore.
 */
public class WebAppActivity extends AppCompatActivity {
    //defaults
    public static final int PERMISSION_REQUEST_STORAGE = 141;
    /**
     * Request codes are routed by onRequestPermissionsResult: the storage code resolves the app
     * folder, the camera code reopens the image picker, and any other code is passed to the
     * JavaScript bridge.
     */
    public static final int PERMISSION_REQUEST_CAMERA = 142;
    /**
     * Set in onCreate only when the launch intent carries a file whose extension is not "amk",
     * handed to WebAppInterface in finishInit, and nulled again through clearLaunchFile.
     */
    private File launchFile; //file intent which launched app
    private DrawerLayout mDrawerLayout; //layout for navbar
    private NavbarFragment navbarFragment;
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar tBar;
    /**
     * Rebuilt into menu entries every time the options menu is invalidated; the item names double
     * as menu titles, which onOptionsItemSelected matches to report selections back to the page.
     */
    private ArrayList<WacToolbarItem> toolbarItems;
    /**
     * Resolved in finishInit from the chosen external or internal path; if the directory cannot be
     * created it falls back to getFilesDir().
     */
    private File appFolder; //your app files
    private AnalyticsHelper ah; //your analytics
    private RelativeLayout adContainer;
    private InterstitialHelper ih;
    private BannerAdHelper bah; //your banner ad
    private PremiumHelper ph; //your premium helper
    private WebAppApplication application; //shared data
    private ApeMarketStatLogger amsl; //market stat logging
    private AudioManager am; //needed for audio focus
    private WebAppInterface wAI; //interface class for webview
    private CustomWebView wvMain; //webview reference
    private FrameLayout sidebarHolder;//holder for sidebar
    /**
     * Set to true in finishInit only when the layout contains the sidebar frame; toggleNavbar then
     * shows and hides that frame instead of opening the drawer.
     */
    boolean usingSidebar = false;//if app uses sidebar or navbar
    /**
     * Only lockOrientation sets this, and only to true, so it reflects the orientation locked at
     * creation; setBannerVisibility reads it.
     */
    private boolean isLandscape = false; //if current layout is landscape
    private boolean isTvDevice = false; // if current device is TV
    /**
     * Both device-id lists are rebuilt by setGamepadId on every onResume and when an unregistered
     * keyboard-plus-dpad source sends a key; dispatchKeyEvent and onGenericMotionEvent scan them
     * to route input.
     */
    private ArrayList<Integer> gameControllers;
    private ArrayList<Integer> gameRemotes;
    /**
     * Updated by the focus listener, gainMusicFocus and loseAudioFocus; it does not itself start
     * or stop any audio.
     */
    private boolean hasAudioFocus = false;
    private boolean appIsInit = false;
    /**
     * Android reports stick and trigger axes roughly from -1 to 1, so a stick counts as pushed
     * once it passes 0.45 in that direction: an X value of 0.5 reads as right, while 0.4 reads as
     * centred.
     */
    private static final float JOYSTICK_SENSITIVITY = 0.45f;
    /**
     * The factory is initialised at most once per process, tracked by the static sFactoryInit;
     * later activity instances only fetch the default factory.
     */
    private AmazonWebKitFactory factory = null;
    private AmazonWebView awvMain;
    private boolean launchedWithLicenseKey = false; //if launched with an .amk key
    /**
     * Defaults to "0" when nothing was passed; a protocol URI sets it first and a shortcut extra,
     * checked afterwards in onCreate, overrides it.
     */
    private String externalParameter = "0";
    /**
     * Read by onCreateOptionsMenu to decide whether toolbar icons are tinted dark or white; it is
     * public so other code can change it before the menu is rebuilt.
     */
    public String currentThemeColor = "#333333";
    /**
     * Stays false until setAppIsRunning(true) is called, so onResume does not call the page's
     * onResume() before the page reports it is running.
     */
    private boolean appIsRunning = false;
    /**
     * Holds per-device pressed flags so stick, trigger and dpad input produce one down and one up
     * event per press rather than one per motion sample.
     */
    private TreeMap<Integer, JoystickStates> joystickMap;
    private static boolean sFactoryInit = false;
    private ApeAppsHighScores aahs;
    private ApeAppsPromotion aap;
    
    //audio focus listener
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        // A transient loss only clears the flag, leaving the registration in place so a later
        // AUDIOFOCUS_GAIN arrives here; a permanent loss also abandons the registration. Ducking
        // and other codes are ignored.
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                hasAudioFocus = false;
                Log.d(getString(R.string.app_name), "Lost audio focus");
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                hasAudioFocus = true;
                Log.d(getString(R.string.app_name), "Gained audio focus");
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                am.abandonAudioFocus(afChangeListener);
                hasAudioFocus = false;
                Log.d(getString(R.string.app_name), "Lost audio focus");
            }
        }
    };
    //flag for initial launch of app
    private boolean initialClear = true;

    //makesure we still get this (draws banner, locks orientation, gets shared data, gives utility functions)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //get theme color before anything is loaded
        SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
        // The theme must be read and applied before super.onCreate and setContentView, because the
        // window takes its theme when it is created; "#000000" is used until a theme has been
        // saved.
        String appTheme = app_preferences.getString("app_theme", "#000000");
        //determine if this is a tv device
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // TV mode changes the theme, disables banner ads, switches menus to focus-driven
        // navigation, and sends toolbar items to the navbar.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            isTvDevice = true;
            Log.d(getString(R.string.app_name), "TV Device detected");
        }
        //apply theme before the layout is created
        if (getIsTvDevice()){
            ThemeSetter.setThemeFullscreenTV(this, appTheme);
        } else {
            // Off TV, hide_statusbar chooses between a fullscreen and a no-titlebar theme, and
            // hide_softkeys also hides the navigation keys in sticky immersive mode.
            if (getString(R.string.hide_statusbar).contentEquals("1")) {
                ThemeSetter.setThemeFullscreen(this, appTheme);
            } else {
                ThemeSetter.setThemeNoTitlebar(this, appTheme);
            }
            if (getString(R.string.hide_softkeys).contentEquals("1")){
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
        super.onCreate(savedInstanceState);
        // A file with the "amk" extension is treated as a premium licence key and handed to the
        // premium helper further down; any other file is kept for the page.
        LaunchFileHelper.FileInformationHolder launchInfo = LaunchFileHelper.getFileFromIntent(this, getIntent());
        if (launchInfo.hasFile) {
            if (launchInfo.ext.contentEquals("amk")) {
                Log.d(getString(R.string.app_name), "Premium Upgrade Key Detected!");
                launchedWithLicenseKey = true;
            } else {
                launchFile = launchInfo.file;
            }
        }
        if (launchInfo.hasProtocol){
            externalParameter = launchInfo.uri;
            Log.d("Web App Core", "External Parameter: " + externalParameter);
        }
        // Checked after the protocol URI, so a shortcut extra wins when both are present.
        if (getIntent().getExtras() != null){
            if (getIntent().getExtras().containsKey("wac_shortcut_intent")){
                externalParameter = getIntent().getExtras().getString("wac_shortcut_intent");
            }
        }
        //get shared app data
        application = (WebAppApplication) getApplication();
        //get first promotion instance
        aap = application.getApeAppsPromotion();
        //get analytics instance
        ah = application.getAnalyticsHelper();
        //prepare ape market tracking
        amsl = new ApeMarketStatLogger(this, getString(R.string.ape_market_id), aap.getPlatform());
        amsl.logStat(aap.getAppVersion());
        // Install and screen tracking run only for the packaged build; when run_from_server is "1"
        // none of these calls are made.
        if (getString(R.string.run_from_server).contentEquals("0")) {
            ah.trackInstall(aap.getMarketName());
            if (isTvDevice) {
                ah.trackEvent("TV App", "Opened", getString(R.string.app_name), true);
                ah.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Android TV", true);
            } else {
                ah.trackScreen("Web App Core v" + getString(R.string.web_app_core) + " for Android", true);
            }
            //track supplemental id
            if (!getString(R.string.supplemental_analytics_id).contentEquals("0")) {
                ah.trackCustomScreen(getString(R.string.supplemental_analytics_id), getString(R.string.app_name));
            }
        }
        // The chosen layout decides which of the views that finishInit looks up exist (toolbar,
        // sidebar frame, drawer, navbar fragment); finishInit treats missing ones as null.
        if (getString(R.string.allow_inline_menu).contentEquals("1")){
            setContentView(R.layout.wac_inline);
        } else {
            setContentView(R.layout.wac_activity);
        }
        //inflate premium helper
        String platform = aap.getPlatform();
        String id = getString(R.string.ape_market_id);
        String paypal = getString(R.string.paypal_id);
        String gplaySub = getString(R.string.gplay_sub_id);
        String gplayPremiumSku = getString(R.string.gplay_premium_sku);
        String amazonPremiumSKU = getString(R.string.amazon_premium_sku);
        // Created here rather than in finishInit so menu callbacks that arrive while the
        // permission flow is still pending find an empty list.
        toolbarItems = new ArrayList<WacToolbarItem>();
        // The upgrade listener is set before ph.onCreate so a purchase completed during start-up
        // still reaches completePremiumUpgrade.
        ph = new PremiumHelper(this, platform, paypal, gplaySub, gplayPremiumSku, amazonPremiumSKU);
        ph.setOnPremiumUpgradedListener(new PremiumHelper.onPremiumUpgradedListener() {
            @Override
            public void onPremiumUpgraded(String marketplace) {
                completePremiumUpgrade(marketplace);
            }
        });
        ph.onCreate();
        tBar = null;
        // Runs before finishInit so isLandscape is already known when setBannerVisibility is
        // called.
        lockOrientation();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The flag is consumed at once so the key file is processed only once, after ph.onCreate
        // has run.
        if (launchedWithLicenseKey) {
            launchedWithLicenseKey = false;
            ph.handleLicenseKeyFile(launchInfo.file, id, getString(R.string.app_name));
        }

        //determine if app has already chosen a folder to store files
        boolean hasInitFolder = app_preferences.getBoolean("has_init_folder", false);
        String initFolderPath = app_preferences.getString("init_folder_path", "0");
        String initCachePath = app_preferences.getString("init_cache_path", "0");
        //if already chosen, skip the long process
        if (hasInitFolder &&
                !initFolderPath.contentEquals("0") &&
                !initCachePath.contentEquals("0") &&
                initFolderPath.contentEquals(getFilesDir().getPath())) {
            // Fast path for later launches: finishInit stores the resolved folders, and they are
            // reused directly only when the stored folder is the internal files directory. A
            // stored external path falls through to the branches below so the storage permission
            // is checked again.
            finishInit(initFolderPath, initCachePath, appTheme);
        } else if (getString(R.string.use_external_storage).contentEquals("0")) {
            // With external storage disabled the app folder is always internal, with its cache in
            // a "/cache" subfolder.
            Log.d("Web App Core", "Not using external storage!");
            String finalAppFolderLocation = getFilesDir().getPath();
            String cacheFolderLocation = finalAppFolderLocation + "/cache";
            finishInit(finalAppFolderLocation, cacheFolderLocation, appTheme);
        } else {
            String finalAppFolderLocation, cacheFolderLocation;
            // Below Android M storage permission is granted at install, so the external path is
            // built directly. With use_docs_folder "1" and an app named "Foo" it becomes the
            // external root plus "/Documents/Foo", unless a custom_app_folder_location preference
            // overrides it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Log.d("Web App Core", "Old Android version!");
                String docSeperator = "/";
                if (getString(R.string.use_docs_folder).contentEquals("1")) {
                    docSeperator = "/Documents/";
                }
                String appFolderLocation = Environment.getExternalStorageDirectory() + docSeperator + getString(R.string.app_name);
                finalAppFolderLocation = app_preferences.getString("custom_app_folder_location", appFolderLocation);
                cacheFolderLocation = finalAppFolderLocation + "/cache";
            } else {
                Log.d("Web App Core", "Requesting Permission!");
                // From Android M the storage permission is checked at runtime; without it, init
                // pauses until the rationale dialog or the permission request returns.
                int permissionCheck =
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    Log.d("Web App Core", "No Permission!");
                    if (hasInitFolder &&
                            !initFolderPath.contentEquals("0") &&
                            !initCachePath.contentEquals("0") &&
                            initFolderPath.contentEquals(getFilesDir().getPath())) {
                        finishInit(initFolderPath, initCachePath, appTheme);
                        return;
                    } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Each exit from this dialog ends in finishInit: Ok requests the
                        // permissions and continues in onRequestPermissionsResult, while Deny or
                        // cancelling falls back to internal storage.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("External Storage");
                        builder.setCancelable(true);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                            PERMISSION_REQUEST_STORAGE);
                                }
                            }
                        });
                        builder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
                                String appTheme = app_preferences.getString("app_theme", "#000000");
                                String finalAppFolderLocation = getFilesDir().getPath();
                                String cacheFolderLocation = finalAppFolderLocation + "/cache";
                                finishInit(finalAppFolderLocation, cacheFolderLocation, appTheme);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
                                String appTheme = app_preferences.getString("app_theme", "#000000");
                                String finalAppFolderLocation = getFilesDir().getPath();
                                String cacheFolderLocation = finalAppFolderLocation + "/cache";
                                finishInit(finalAppFolderLocation, cacheFolderLocation, appTheme);
                            }
                        });
                        String docSeperator = "/";
                        if (getString(R.string.use_docs_folder).contentEquals("1")) {
                            docSeperator = "/Documents/";
                        }
                        String noticeMessage = getString(R.string.app_name)
                                + " is about to request permission to access your device external storage.  This is done to retain your saved files and progress.  "
                                + "The app can still run without this permission and will save its data internally, but you run the risk of losing saved data if it exceeds the apps"
                                + " internal storage quota.  If you accept, " + getString(R.string.app_name) + " will only access and store data in the /storage" + docSeperator + getString(R.string.app_name) + "/ directory on your device.";
                        // The message shows the folder that will be used, with the separator
                        // chosen the same way as the folder path.
                        builder.setMessage(noticeMessage);
                        builder.create().show();
                        // Returning ends onCreate before finishInit; the dialog handlers or
                        // onRequestPermissionsResult finish start-up later.
                        return;
                    } else {
                        // No explanation needed, we can request the permission.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                PERMISSION_REQUEST_STORAGE);
                        // Start-up continues in onRequestPermissionsResult once the user answers.
                        return;
                    }
                } else {
                    // With permission granted, folders stored by an earlier run are reused;
                    // otherwise the external path is built as in the pre-M branch.
                    if (!hasInitFolder ||
                            initFolderPath.contentEquals("0") ||
                            initCachePath.contentEquals("0")) {
                        Log.d("Web App Core", "Permission Granted!");
                        String docSeperator = "/";
                        if (getString(R.string.use_docs_folder).contentEquals("1")) {
                            docSeperator = "/Documents/";
                        }
                        String appFolderLocation = Environment.getExternalStorageDirectory() + docSeperator + getString(R.string.app_name);
                        finalAppFolderLocation = app_preferences.getString("custom_app_folder_location", appFolderLocation);
                        cacheFolderLocation = finalAppFolderLocation + "/cache";
                    } else {
                        Log.d("Web App Core", "Already has init folder!");
                        finalAppFolderLocation = initFolderPath;
                        cacheFolderLocation = initCachePath;
                    }
                }
            }
            Log.d("Web App Core", "skipping permissions");
            // Every branch that reaches this line has set both locations, so finishInit runs
            // exactly once on this path.
            finishInit(finalAppFolderLocation, cacheFolderLocation, appTheme);
        }
    }

    /**
     * Finishes the storage flow started in onCreate and forwards other results. The storage
     * request asks for write first, so grantResults[0] is the write result. An empty array, which
     * Android returns when the request is interrupted, is treated the same as a denial and falls
     * back to internal storage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.d("Web App Core", "onPermissionRequest");
        SharedPreferences app_preferences = getSharedPreferences("prefs", MODE_PRIVATE);
        String appTheme = app_preferences.getString("app_theme", "#000000");
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE: {
                String finalAppFolderLocation, cacheFolderLocation;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String docSeperator = "/";
                    if (getString(R.string.use_docs_folder).contentEquals("1")) {
                        docSeperator = "/Documents/";
                    }
                    String appFolderLocation = Environment.getExternalStorageDirectory() + docSeperator + getString(R.string.app_name);
                    finalAppFolderLocation = app_preferences.getString("custom_app_folder_location", appFolderLocation);
                    cacheFolderLocation = finalAppFolderLocation + "/cache";
                } else {
                    finalAppFolderLocation = getFilesDir().getPath();
                    cacheFolderLocation = finalAppFolderLocation + "/cache";
                }
                finishInit(finalAppFolderLocation, cacheFolderLocation, appTheme);
                break;
            }
            // The image picker is reopened only if the camera permission was granted; a denial is
            // dropped without telling the page.
            case PERMISSION_REQUEST_CAMERA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (wAI != null){
                        wAI.launchImagePicker();
                    }
                }
                break;
            default:
                // Any other request code belongs to the bridge; before finishInit wAI is null and
                // the result is dropped.
                if (wAI != null){
                    wAI.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
        }
    }

    /**
     * Completes start-up once the storage locations are known: it builds the ad and score helpers,
     * creates and persists the folders, wires up the toolbar, menus and webview, and loads the
     * page. It must run after ph and aap are set in onCreate, and is reached from onCreate, the
     * rationale dialog or onRequestPermissionsResult.
     */
    private void finishInit(String appFolderLocation, String cacheFolderLocation, String appTheme) {
        Log.d("Web App Core", "finish init!");
        String platform = aap.getPlatform();
        String id = getString(R.string.ape_market_id);
        String admobApp = getString(R.string.admob_app);
        String admob = getString(R.string.admob_id);
        String admobPopup = getString(R.string.admob_interstitial);
        String mobfox = getString(R.string.mobfox_id);
        String amazon = getString(R.string.amazon_id);
        // The interstitial id stays "0" on platforms other than "2" and "3".
        String colorTvId = "0";
        if (aap.getPlatform().contentEquals("2")) {
            colorTvId = getString(R.string.colortv_gplay); //colortv
        }
        if (aap.getPlatform().contentEquals("3")) {
            colorTvId = getString(R.string.colortv_amazon); //colortv
        }
        bah = new BannerAdHelper(this, platform, id, admobApp, admob);
        ih = new InterstitialHelper(this, platform, admobPopup, colorTvId, id);

        // The Amazon and MobFox ids are applied only when no AdMob app id is configured; their own
        // "0" values also skip them.
        if (admobApp.contentEquals("0")) {
            if (!amazon.contentEquals("0")) {
                bah.setAmazonId(amazon);
                ih.setAmazonId(amazon);
            }
            if (!mobfox.contentEquals("0")) {
                bah.setMobfoxId(mobfox);
            }
        }
        ih.onCreate();
        // The high-score helper exists only when a scores id is configured; every score method and
        // the Google Play Games button check for null.
        if (!getString(R.string.ape_apps_scores_id).contentEquals("0")) {
            aahs = new ApeAppsHighScores(this, aap.getPlatform(),aap.getAppVersion(), getString(R.string.ape_apps_scores_id), getString(R.string.google_play_game_id), getIsTvDevice());
        }
        appIsInit = true;
        // If the folder cannot be created, for example because external storage is unavailable,
        // both the app folder and its cache fall back to internal storage, and the passed cache
        // path is discarded.
        appFolder = new File(appFolderLocation);
        if (!appFolder.exists()) {
            appFolder.mkdirs();
        }
        if (!appFolder.exists()) {
            appFolder = getFilesDir();
            cacheFolderLocation = appFolder.getPath() + "/cache";
        }
        File cacheDir = new File(cacheFolderLocation);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // A cache folder that still cannot be created is replaced by the system cache directory.
        if (!cacheDir.exists()) {
            cacheDir = getCacheDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
        }
        // The stored paths drive the fast path in onCreate on the next launch.
        SharedPreferences.Editor prefEdit = getSharedPreferences("prefs", MODE_PRIVATE).edit();
        prefEdit.putBoolean("has_init_folder", true);
        prefEdit.putString("init_folder_path", appFolder.getPath());
        prefEdit.putString("init_cache_path", cacheDir.getPath());
        prefEdit.apply();

        tBar = (Toolbar) findViewById(R.id.toolbarMain);
        // The toolbar becomes the action bar only off TV and when use_toolbar is "1"; otherwise it
        // is hidden.
        if (!getIsTvDevice() && getString(R.string.use_toolbar).contentEquals("1")) {
            setSupportActionBar(tBar);
        } else {
            if (tBar != null){
                tBar.setVisibility(View.GONE);
            }
        }
        // The bar starts hidden; home-as-up is enabled so a tap on the home icon arrives in
        // onOptionsItemSelected as android.R.id.home.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.hide();
            bar.setDisplayHomeAsUpEnabled(true);
        }
        // The presence of this frame in the layout is what selects sidebar mode over drawer mode.
        sidebarHolder = (FrameLayout) findViewById(R.id.sidebar_frame);
        if (sidebarHolder != null) {
            usingSidebar = true;
            if (getString(R.string.allow_inline_menu).contentEquals("1")){
                sidebarHolder.setVisibility(View.VISIBLE);
            }
        }

        FrameLayout holder = (FrameLayout) findViewById(R.id.wvHolder);
        if (aap.getPlatform().contentEquals("3")) { //if running on amazon device
            // When this process is the factory's render process, init stops here before any UI,
            // navbar or bridge is built.
            if (!sFactoryInit) {
                factory = AmazonWebKitFactories.getDefaultFactory();
                if (factory.isRenderProcess(this)){
                    return;
                }
                factory.initialize(getApplicationContext());
                factory.getCookieManager().setAcceptCookie(true);
                sFactoryInit = true;
            } else
            {
                factory = AmazonWebKitFactories.getDefaultFactory();
            }
            // The Amazon view must be passed through the factory before its settings and client
            // are configured further down.
            awvMain = new CustomAmazonWebView(this);
            factory.initializeWebView(awvMain, 0xFFFFFF, false, null);
            awvMain.getSettings().setJavaScriptEnabled(true);   //enable js support for game
            holder.addView(awvMain);

        } else {
            wvMain = new CustomWebView(this);
            holder.addView(wvMain);
        }

        // The ad container is passed to the bridge as a container it can theme.
        adContainer = (RelativeLayout) findViewById(R.id.ad_container);
        ArrayList<View> themmableContainers = new ArrayList<View>();
        themmableContainers.add(adContainer);
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        // Listeners are set before initNavbar so that items and status changes produced during
        // initialisation reach this activity.
        navbarFragment = (NavbarFragment) getSupportFragmentManager().findFragmentById(R.id.navbarFragment);
        if (navbarFragment != null) {
            navbarFragment.setNavItemSelected(navItemSelected);
            navbarFragment.setFacebookStatusListener(facebookStatusListener);
            navbarFragment.initNavbar(getIsTvDevice(), getString(R.string.facebook_app_id), aap);
            navbarFragment.setNavbarFeatureImage(R.drawable.banner);
            navbarFragment.setPremiumVisibility(checkIfUpgradeAvailable());
            // On platform "3" the sponsor entry is hidden for premium users, matching
            // completePremiumUpgrade.
            if (ph.getIsPremium() && aap.getPlatform().contentEquals("3")) {
                navbarFragment.setSponsorVisibility(false);
            }
            if (getIsTvDevice()){
                navbarFragment.getView().setBackgroundColor(Color.parseColor("#333333"));
            } else {
                navbarFragment.getView().setBackgroundColor(Color.parseColor("#ffffff"));
            }
            setupGooglePlayGameButton();
        }
        // Relies on isLandscape, set earlier by lockOrientation.
        setBannerVisibility();

        // Built after the folder, the launch file and the ad and premium helpers are ready, since
        // all are passed in.
        wAI = new WebAppInterface(this, themmableContainers, appFolder, launchFile, ih, ph, bah);

        // The page reaches the bridge as window.Android. File and universal file access are
        // enabled because the page is normally loaded from the asset folder as a file URL; caching
        // is turned off and cleared so each load reads the current files.
        if (aap.getPlatform().contentEquals("3")) {
            awvMain.addJavascriptInterface(wAI, "Android");
            awvMain.setWebViewClient(new MyAmazonWebViewClient());

            awvMain.setHapticFeedbackEnabled(false);

            AmazonWebSettings webSettings = awvMain.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setAppCacheEnabled(false);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            awvMain.clearCache(true);
        } else {
            wvMain.addJavascriptInterface(wAI, "Android");
            wvMain.setWebViewClient(new WebViewClient());
            wvMain.setWebChromeClient(new MyWebChromeClient());

            wvMain.setHapticFeedbackEnabled(false);

            WebSettings webSettings = wvMain.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setAppCacheEnabled(false);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            wvMain.clearCache(true);
        }

        // The packaged page is the default. With run_from_server "1" the app name is lowercased
        // with spaces turned to hyphens, so "My Game" becomes "my-game", and "&tv=1" is appended
        // on TV.
        String appUrl = "file:///android_asset/html5/index.html";
        if (getString(R.string.run_from_server).contentEquals("1")){
            appUrl = "https://www.appmaker.example/webapps/app.php?app=" + getString(R.string.app_name).toLowerCase().replace(" ","-") + "&android=1";
            if (isTvDevice){
                appUrl = appUrl + "&tv=1";
            }
        }

        loadUrlToWebview(appUrl);
        // Only in drawer mode: opening or closing the drawer rebuilds the options menu.
        if (mDrawerLayout != null) {
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        invalidateOptionsMenu();
                }
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        invalidateOptionsMenu();
                }
            };
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
        ih.onCreate();
        //show banner ad
        if (!ph.getIsPremium() && getString(R.string.demo_mode).contentEquals("N") && getString(R.string.disable_banners).contentEquals("N")) {
            // Banners need a non-premium user, demo_mode "N" and disable_banners "N", and are
            // never shown on TV, where the container is left without an ad.
            if (!isTvDevice){
                bah.showBannerAndBlend(adContainer, ThemeSetter.darkenColor(appTheme));
            }
        } else {
            // For premium or demo builds the container is emptied and collapsed so it takes no
            // space.
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }

        // Assigned only here, so gainMusicFocus and loseAudioFocus do nothing before finishInit.
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        //sync the drawer toggle after here in order to display the proper icon
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * On a first launch that waits for a permission, the toggle does not exist yet; finishInit
     * syncs it itself.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * Every result is offered to the bridge, the navbar and the premium helper; only the
     * high-score helper is filtered here by its Google Play Games request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (wAI != null) {
            wAI.onActivityResult(requestCode, resultCode, data);
        }
        if (navbarFragment != null){
            navbarFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == ApeAppsHighScores.GOOGLE_PLAY_GAMES_RESPONSE) {
            if (aahs != null){
                aahs.activityResult(resultCode);
            }
        }

        ph.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onResume() {
        super.onResume();
        // Input devices are re-enumerated on every resume, which also clears all pressed-state
        // flags, so controllers connected while paused are recognised.
        setGamepadId();
        if (bah != null) {
            bah.onResume(); //resume ads
        }
        if (ih != null) {
            ih.onResume(); //resume ads
        }
        if (ph != null) {
            ph.onResume();
        }
        if (appIsInit) {
        }
        if (wAI != null) {
            wAI.onResume();
        }
        //tell web app that we are resuming
        if (appIsRunning) {
            // Sent only once the page has reported it is running through setAppIsRunning.
            loadUrlToWebview("javascript:onResume()");
        }
    }

    /**
     * Public so the page side can report, through other code, that it is ready to receive
     * lifecycle calls.
     */
    public void setAppIsRunning(boolean isRunning) {
        appIsRunning = isRunning;
    }

    /**
     * The page is told before the activity pauses; loadUrlToWebview drops the call if finishInit
     * has not built the webview yet.
     */
    public void onPause() {
        if (bah != null) {
            bah.onPause(); //pause ads
        }
        if (ih != null) {
            ih.onPause(); //pause ads
        }
        //tell web app that we are pausing
        loadUrlToWebview("javascript:onPause()");

        // Focus is released on every pause and is not requested again here on resume.
        loseAudioFocus(); //lose focus
        if (wAI != null) {
            wAI.onPause();
        }
        super.onPause();
    }

    /**
     * The high-score helper is started and stopped with the activity's visibility.
     */
    public void onStart() {
        super.onStart();

        if (wAI != null) {
            wAI.onStart();
        }
        //start high scores
        if (aahs != null){
            aahs.onStart();
        }
    }

    public void onStop() {
        if (wAI != null) {
            wAI.onStop();
        }

        if (aahs != null){
            aahs.onStop();
        }
        super.onStop();
    }

    /**
     * Interstitial and high-score helpers have no destroy hook here; only the bridge, banner and
     * premium helpers are destroyed.
     */
    public void onDestroy() {
        if (wAI != null) {
            wAI.onDestroy();
        }
        if (bah != null) {
            bah.onDestroy(); //destroy ads
        }
        if (ph != null) {
            ph.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Rebuilt on every invalidateOptionsMenu call. Each toolbar item is added in list order with
     * its name as title. Secondary items get no icon and go to the overflow, while primary items
     * get a 24dp icon tinted translucent black on light theme colours or white on dark ones.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        if (toolbarItems == null){
            result = false;
        } else {
            for (WacToolbarItem item : toolbarItems) {
                MenuItem menuItem = menu.add(item.name);
                if (!item.secondary) {
                    // The drawable behind the icon id must be a bitmap, since resize casts it.
                    Drawable icn = resize(ContextCompat.getDrawable(this, item.icon));

                    if (ThemeSetter.getForegroundDark(currentThemeColor)) {
                        icn.setTint(Color.parseColor("#99000000"));
                    } else {
                        icn.setTint(Color.parseColor("#ffffff"));
                    }
                    menuItem.setIcon(icn);
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
        }
        return result;
    }

    /**
     * Scales the bitmap to a square of 24dp in pixels without filtering. The drawable must be a
     * BitmapDrawable or the cast throws a ClassCastException.
     */
    private Drawable resize(Drawable image) {
        int size = dpToPx(24);
        Bitmap bitmapResized = Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), size, size, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    /**
     * Rounds dp times screen density: 24dp is 48px at density 2.0 and 36px at 1.5.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    /**
     * Toolbar items are matched by title, so each item whose name equals the title is reported.
     * WacToolbarItem turns a null tag into "0", so the page receives '0' for untagged items. Names
     * and tags are placed inside single quotes without escaping.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        for (WacToolbarItem wti : toolbarItems) {
            if (item.getTitle() != null && wti.name.contentEquals(item.getTitle().toString())) {
                if (wti.tag == null){
                    loadUrlToWebview("javascript:toolbarItemSelected('" + wti.name + "',null)");
                } else {
                    loadUrlToWebview("javascript:toolbarItemSelected('" + wti.name + "','" + wti.tag + "')");
                }
            }
        }
        boolean handled;
        // The home icon toggles the navbar and tells the page the menu was pressed, the same as
        // the hardware Menu key in navbar mode.
        if (item.getItemId() == android.R.id.home) {
            toggleNavbar();
            loadUrlToWebview("javascript:onMenuPress()");
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    //listen for joystick activity
    @Override
    public boolean onGenericMotionEvent (MotionEvent event) {
        boolean handled = false;

        // While the sidebar or drawer is open, motion goes to default handling so the menu can be
        // navigated; otherwise a move event from a registered gamepad is turned into direction
        // events by joystickMoved, and anything else is handled normally.
        if (sidebarHolder != null && sidebarHolder.getVisibility() == View.VISIBLE) {
            handled = super.onGenericMotionEvent(event);
        } else if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(navbarFragment.getView())) {
            handled = super.onGenericMotionEvent(event);
        } else if ((event.getAction() == MotionEvent.ACTION_MOVE)) {
            for (int gamepad : gameControllers) {
                if (gamepad == event.getDeviceId()) {
                    Log.i(getString(R.string.app_name), "Thumbstick event from " + event.getSource());
                    return joystickMoved(event, gamepad);
                }
            }
            handled = super.onGenericMotionEvent(event);
        } else {
            handled = super.onGenericMotionEvent(event);
        }
        return handled;
    }

    /**
     * Priority order: an open sidebar or drawer closes on Back or B and otherwise passes keys
     * through; otherwise presses from gamepads, then remotes, are sent to the page as button
     * events, Back closes menus or calls the page's interfaceBackPress, and Menu toggles the
     * toolbar or navbar.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // BACK on a controller may arrive as either KEYCODE_BACK or BUTTON_B
        boolean handled = false;

        if (sidebarHolder != null && sidebarHolder.getVisibility() == View.VISIBLE) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) {
                sidebarHolder.setVisibility(View.GONE);
                handled = true;
            } else {
                handled = super.dispatchKeyEvent(event);
            }
        } else if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(navbarFragment.getView())) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) {
                if (mDrawerLayout.isDrawerOpen(navbarFragment.getView())) {
                    mDrawerLayout.closeDrawer(navbarFragment.getView());
                    handled = true;
                } else {
                    handled = super.dispatchKeyEvent(event);
                }
            } else {
                handled = super.dispatchKeyEvent(event);
            }
        } else {
            Log.i(getString(R.string.app_name), "Key event from " + event.getSource());
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // A gamepad key that gamepadDown does not map returns false and falls through to
                // remote and generic handling.
                for (int gamepad : gameControllers) {
                    if (gamepad == event.getDeviceId()) {
                        if (gamepadDown(event.getKeyCode(), gamepad)) {
                            return true;
                        }
                    }
                }
                // Tracks whether a remote matched, even if its key was not mapped, so a known
                // remote does not trigger a device rescan.
                boolean remoteHandled = false;
                for (int remote : gameRemotes) {
                    if (remote == event.getDeviceId()) {
                        remoteHandled = true;
                        if (remoteDown(event.getKeyCode(), remote)) {
                            return true;
                        }
                    }
                }
                // keyboard + dpad source from a device not yet registered as a remote
                if (event.getSource() == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD) && !remoteHandled) {
                    // The source must equal keyboard-plus-dpad exactly. Such a key from an
                    // unregistered device triggers a rescan so the device can be matched on its
                    // next event; the current key carries on below.
                    setGamepadId();
                    Log.i(getString(R.string.app_name), "Resetting gamepad ids");
                }
                // Back closes the drawer first, then the sidebar, and only then goes to the page,
                // so Back never reaches the system from this branch.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(navbarFragment.getView())) {
                        mDrawerLayout.closeDrawer(navbarFragment.getView());
                        return true;
                    } else if (sidebarHolder != null && sidebarHolder.getVisibility() == View.VISIBLE) {
                        sidebarHolder.setVisibility(View.GONE);
                        return true;
                    } else {
                        Log.d(getString(R.string.app_name), "Handling back press");
                        loadUrlToWebview("javascript:interfaceBackPress()");
                        return true;
                    }
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                    // With the toolbar enabled, the Menu key lets the page toggle its toolbar;
                    // otherwise it toggles the native navbar and reports the press.
                    if (getString(R.string.use_toolbar).contentEquals("1")) {
                        loadUrlToWebview("javascript:toggleToolbar()");
                    } else {
                        toggleNavbar();
                        loadUrlToWebview("javascript:onMenuPress()");
                    }
                    return true;
                } else {
                    handled = super.dispatchKeyEvent(event);
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                // Releases are routed like presses, so each mapped key sends a matching up event.
                for (int gamepad : gameControllers) {
                    if (gamepad == event.getDeviceId()) {
                        if (gamepadUp(event.getKeyCode(), gamepad)) {
                            return true;
                        }
                    }
                }
                for (int remote : gameRemotes) {
                    if (remote == event.getDeviceId()) {
                        if (remoteUp(event.getKeyCode(), remote)) {
                            return true;
                        }
                    }
                }
                handled = super.dispatchKeyEvent(event);
            } else {
                handled = super.dispatchKeyEvent(event);
            }
        }
        return handled;
    }

    /*
    Find all input devices and store indentifiers into arraylist
     */
    private void setGamepadId() {
        // A device counts as a gamepad only if both the gamepad and joystick source bits are set,
        // and as a remote only if both the keyboard and dpad bits are set and its keyboard type is
        // non-alphabetic. A device can land in both lists, and only gamepads get a pressed-state
        // entry.
        gameControllers = new ArrayList<Integer>();
        gameRemotes = new ArrayList<Integer>();
        joystickMap = new TreeMap<Integer, JoystickStates>();
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            int sources = dev.getSources();
            Log.i(getString(R.string.app_name), "Detected input device " + sources);
            // The gamepad check runs only from API 12 up; on older systems no gamepads are
            // registered and motion is never translated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                int gamepadFlags = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
                if ((sources & gamepadFlags) == gamepadFlags) {
                    gameControllers.add(deviceId);
                    joystickMap.put(deviceId, new JoystickStates());
                }
            }
            int controllerFlags = InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD;
            if (((sources & controllerFlags)
                    == controllerFlags) && (dev.getKeyboardType()
                    == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC)) { //checks for remote controls
                gameRemotes.add(deviceId);
            }
        }
    }

    /**
     * Posts to the UI thread, where the webview must be called, so it works from any thread. The
     * page receives gamepadDown with the button name and the device id as a decimal string.
     */
    private void sendGamepadDown(final String button, final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadUrlToWebview("javascript:gamepadDown('" + button + "','" + id + "')");
            }
        });
    }

    private void sendGamepadUp(final String button, final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadUrlToWebview("javascript:gamepadUp('" + button + "','" + id + "')");
            }
        });
    }

    /*
    assess joystick motion activity
     */
    private boolean joystickMoved(MotionEvent event, int id) {
        // Edge detection for sticks and triggers: each direction sends a down event when its axis
        // passes the threshold and an up event when it falls back, then returns at once. For
        // example, X moving from 0 to -0.6 sets leftLeft and sends "left" down; a later sample at
        // -0.7 changes nothing; a sample at 0.1 sends "left" up.
        if (joystickMap == null) {
            return false;
        }
        // Only the first change found in an event is reported; a second direction that changed in
        // the same sample is reported on a later sample while it stays in its new state.
        for (int gamepad : gameControllers) {
            if (gamepad == event.getDeviceId()) {
                if (event.getAxisValue(MotionEvent.AXIS_X) < -JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(gamepad).leftLeft) {
                        joystickMap.get(gamepad).leftLeft = true;
                        sendGamepadDown("left", Integer.toString(gamepad));
                        return true;
                    }
                } else {
                    if (joystickMap.get(gamepad).leftLeft) {
                        joystickMap.get(gamepad).leftLeft = false;
                        sendGamepadUp("left", Integer.toString(gamepad));
                        return true;
                    }
                }

                if (event.getAxisValue(MotionEvent.AXIS_X) > JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(gamepad).leftRight) {
                        joystickMap.get(gamepad).leftRight = true;
                        sendGamepadDown("right", Integer.toString(gamepad));
                        return true;
                    }
                } else {
                    if (joystickMap.get(gamepad).leftRight) {
                        joystickMap.get(gamepad).leftRight = false;
                        sendGamepadUp("right", Integer.toString(gamepad));
                        return true;
                    }
                }

                // Android's Y axis grows downward, so a negative Y value means the stick is pushed
                // up.
                if (event.getAxisValue(MotionEvent.AXIS_Y) < -JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(gamepad).leftUp) {
                        joystickMap.get(gamepad).leftUp = true;
                        sendGamepadDown("up", Integer.toString(gamepad));
                        return true;
                    }
                } else {
                    if (joystickMap.get(gamepad).leftUp) {
                        joystickMap.get(gamepad).leftUp = false;
                        sendGamepadUp("up", Integer.toString(gamepad));
                        return true;
                    }
                }

                if (event.getAxisValue(MotionEvent.AXIS_Y) > JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(gamepad).leftDown) {
                        joystickMap.get(gamepad).leftDown = true;
                        sendGamepadDown("down", Integer.toString(gamepad));
                        return true;
                    }
                } else {
                    if (joystickMap.get(gamepad).leftDown) {
                        joystickMap.get(gamepad).leftDown = false;
                        sendGamepadUp("down", Integer.toString(gamepad));
                        return true;
                    }
                }

                // The right stick is read from Z for horizontal and RZ for vertical movement.
                if (event.getAxisValue(MotionEvent.AXIS_Z) < -JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(gamepad).rightLeft) {
                        joystickMap.get(gamepad).rightLeft = true;
                        sendGamepadDown("rleft", Integer.toString(gamepad));
                        return true;
                    }
                } else {
                    if (joystickMap.get(gamepad).rightLeft) {
                        joystickMap.get(gamepad).rightLeft = false;
                        sendGamepadUp("rleft", Integer.toString(gamepad));
                        return true;
                    }
                }

                if (event.getAxisValue(MotionEvent.AXIS_Z) > JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(gamepad).rightRight) {
                        joystickMap.get(gamepad).rightRight = true;
                        sendGamepadDown("rright", Integer.toString(gamepad));
                        return true;
                    }
                } else {
                    if (joystickMap.get(gamepad).rightRight) {
                        joystickMap.get(gamepad).rightRight = false;
                        sendGamepadUp("rright", Integer.toString(gamepad));
                        return true;
                    }
                }

                if (event.getAxisValue(MotionEvent.AXIS_RZ) < -JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(gamepad).rightUp) {
                        joystickMap.get(gamepad).rightUp = true;
                        sendGamepadDown("rup", Integer.toString(gamepad));
                        return true;
                    }
                } else {
                    if (joystickMap.get(gamepad).rightUp) {
                        joystickMap.get(gamepad).rightUp = false;
                        sendGamepadUp("rup", Integer.toString(gamepad));
                        return true;
                    }
                }

                if (event.getAxisValue(MotionEvent.AXIS_RZ) > JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(gamepad).rightDown) {
                        joystickMap.get(gamepad).rightDown = true;
                        sendGamepadDown("rdown", Integer.toString(gamepad));
                        return true;
                    }
                } else {
                    if (joystickMap.get(gamepad).rightDown) {
                        joystickMap.get(gamepad).rightDown = false;
                        sendGamepadUp("rdown", Integer.toString(gamepad));
                        return true;
                    }
                }
                // The triggers accept several axes so controllers that report on brake, throttle
                // or gas are also recognised.
                if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > JOYSTICK_SENSITIVITY || event.getAxisValue(MotionEvent.AXIS_BRAKE) > JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(gamepad).leftTrigger) {
                        joystickMap.get(gamepad).leftTrigger = true;
                        sendGamepadDown("lt", Integer.toString(gamepad));
                        return true;
                    }
                } else {
                    if (joystickMap.get(gamepad).leftTrigger) {
                        joystickMap.get(gamepad).leftTrigger = false;
                        sendGamepadUp("lt", Integer.toString(gamepad));
                        return true;
                    }
                }
                if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > JOYSTICK_SENSITIVITY || event.getAxisValue(MotionEvent.AXIS_THROTTLE) > JOYSTICK_SENSITIVITY || event.getAxisValue(MotionEvent.AXIS_GAS) > JOYSTICK_SENSITIVITY) {
                    if (!joystickMap.get(gamepad).rightTrigger) {
                        joystickMap.get(gamepad).rightTrigger = true;
                        sendGamepadDown("rt", Integer.toString(gamepad));
                        return true;
                    }
                } else {
                    if (joystickMap.get(gamepad).rightTrigger) {
                        joystickMap.get(gamepad).rightTrigger = false;
                        sendGamepadUp("rt", Integer.toString(gamepad));
                        return true;
                    }
                }
            }
        }
        // Returned when nothing changed state, which onGenericMotionEvent passes on as not
        // handled.
        return false;
    }

    /**
     * Face, shoulder, start, select and thumb buttons send a down event on every press, including
     * key repeats. Dpad keys share the left stick's flags, so a held dpad direction or one already
     * pushed by the stick sends one down event only, yet is still reported as handled. Unmapped
     * keys return false.
     */
    private boolean gamepadDown(int keyCode, int id) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_X:
                sendGamepadDown("x", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                sendGamepadDown("b", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                sendGamepadDown("y", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                sendGamepadDown("a", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                sendGamepadDown("lb", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                sendGamepadDown("rb", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                sendGamepadDown("start", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                sendGamepadDown("select", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                sendGamepadDown("ls", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                sendGamepadDown("rs", Integer.toString(id));
                handled = true;
                break;
            // The id always has an entry in joystickMap, because gamepad ids and their entries are
            // created together in setGamepadId.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!joystickMap.get(id).leftDown) {
                    sendGamepadDown("down", Integer.toString(id));
                    joystickMap.get(id).leftDown = true;
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!joystickMap.get(id).leftLeft) {
                    sendGamepadDown("left", Integer.toString(id));
                    joystickMap.get(id).leftLeft = true;
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!joystickMap.get(id).leftRight) {
                    sendGamepadDown("right", Integer.toString(id));
                    joystickMap.get(id).leftRight = true;
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (!joystickMap.get(id).leftUp) {
                    sendGamepadDown("up", Integer.toString(id));
                    joystickMap.get(id).leftUp = true;
                }
                handled = true;
                break;
            default:
                Log.d("WebAppCore", "Gamepad not handled for: " + keyCode);
                break;
        }
        return handled;
    }

    /**
     * Mirrors gamepadDown: buttons always send up events, while dpad keys send one only when the
     * matching flag is set and then clear it.
     */
    private boolean gamepadUp(int keyCode, int id) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_X:
                sendGamepadUp("x", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                sendGamepadUp("b", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                sendGamepadUp("y", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                sendGamepadUp("a", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                sendGamepadUp("lb", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                sendGamepadUp("rb", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                sendGamepadUp("start", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                sendGamepadUp("select", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                sendGamepadUp("ls", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                sendGamepadUp("rs", Integer.toString(id));
                handled = true;
                break;
            // A dpad release with no recorded press, for example after a rescan reset the flags,
            // is consumed without sending anything.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (joystickMap.get(id).leftDown) {
                    sendGamepadUp("down", Integer.toString(id));
                    joystickMap.get(id).leftDown = false;
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (joystickMap.get(id).leftLeft) {
                    sendGamepadUp("left", Integer.toString(id));
                    joystickMap.get(id).leftLeft = false;
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (joystickMap.get(id).leftRight) {
                    sendGamepadUp("right", Integer.toString(id));
                    joystickMap.get(id).leftRight = false;
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (joystickMap.get(id).leftUp) {
                    sendGamepadUp("up", Integer.toString(id));
                    joystickMap.get(id).leftUp = false;
                }
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Remotes have no pressed-state tracking, so auto-repeat produces repeated down events. Centre
     * maps to "a", play/pause to "start", and rewind and fast-forward to the shoulder buttons "lb"
     * and "rb", so the page can treat a remote as a small gamepad.
     */
    private boolean remoteDown(int keyCode, int id) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                sendGamepadDown("down", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                sendGamepadDown("left", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                sendGamepadDown("right", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                sendGamepadDown("up", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                sendGamepadDown("a", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                sendGamepadDown("start", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                sendGamepadDown("lb", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                sendGamepadDown("rb", Integer.toString(id));
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Sends the release that matches each remoteDown mapping; other keys return false.
     */
    private boolean remoteUp(int keyCode, int id) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                sendGamepadUp("down", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                sendGamepadUp("left", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                sendGamepadUp("right", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                sendGamepadUp("up", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                sendGamepadUp("a", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                sendGamepadUp("start", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                sendGamepadUp("lb", Integer.toString(id));
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                sendGamepadUp("rb", Integer.toString(id));
                handled = true;
                break;
        }
        return handled;
    }

    // basic activity functions end here

    private void completePremiumUpgrade(String marketplace) {
        // Called by the premium helper after a purchase: it removes banners, tells the page to
        // finish the upgrade, hides the premium (and on platform "3" the sponsor) entry, and logs
        // the sale.
        Toast.makeText(this, "Thank you for your support!", Toast.LENGTH_LONG).show();
        adContainer.removeAllViews();
        adContainer.setVisibility(View.GONE);
        loadUrlToWebview("javascript:finalizePremiumAndRemoveBannerAds()");
        navbarFragment.setPremiumVisibility(false);
        if (aap.getPlatform().contentEquals("3")) {
            navbarFragment.setSponsorVisibility(false);
        }
        amsl.logSale(getString(R.string.premium_price));
        // premium_price must be a parseable number, or Double.parseDouble throws.
        ah.trackProductTransaction(getString(R.string.app_name) + " Premium Upgrade", marketplace, Double.parseDouble(getString(R.string.premium_price)));
    }

    /**
     * In landscape the navbar feature image is hidden when the screen is under 400dp tall, or when
     * an inline menu is used off TV without a drawer. For example, a landscape phone 360dp tall
     * hides it.
     */
    private void setBannerVisibility() {
        if (isLandscape) {
            Configuration configuration = getResources().getConfiguration();
            if (configuration.screenHeightDp < 400) {
                navbarFragment.hideNavbarFeatureImage();
            }
            if (!isTvDevice && mDrawerLayout == null && getString(R.string.allow_inline_menu).contentEquals("1")){
                navbarFragment.hideNavbarFeatureImage();
            }
        }
    }

    /**
     * Locks the screen to whatever orientation it has at start-up. Comparing width and height
     * together with the rotation also handles devices whose natural orientation is landscape:
     * ROTATION_90 with width greater than height locks landscape, while the same rotation on a
     * taller screen locks reverse portrait.
     */
    private void lockOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation(), height, width;
        // Display.getWidth and getHeight serve systems below API 13, where getSize is unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            height = display.getHeight();
            width = display.getWidth();
        } else {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
            width = size.x;
        }
        switch (rotation) {
        case Surface.ROTATION_90:
            if (width > height) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                isLandscape = true;
            } else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            break;
        case Surface.ROTATION_180:
            if (height > width)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                isLandscape = true;
            }
            break;
        case Surface.ROTATION_270:
            if (width > height) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                isLandscape = true;
            } else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        default:
            if (height > width)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                isLandscape = true;
            }
            break;
        }
    }

    /**
     * Requests lasting music-stream focus through the shared listener; the flag is set only on an
     * immediate grant, and nothing happens before finishInit assigns the audio manager.
     */
    public void gainMusicFocus() {
        //check if music is on
        if (am != null) {
            Log.d(getString(R.string.app_name), "Requesting audio focus");
            int result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = true;
                Log.d(getString(R.string.app_name), "Gained audio focus");
            }
        }
    }


    public void gainEffectsFocus() {
        // not supported
    }

    /**
     * Abandons focus and clears the flag only when the system confirms the request.
     */
    public void loseAudioFocus() {
        if (am != null) {
            Log.d(getString(R.string.app_name), "Requesting to lose audio focus");
            int result = am.abandonAudioFocus(afChangeListener);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = false;
                Log.d(getString(R.string.app_name), "Lost audio focus");
            }
        }
    }
    //getters
    public boolean getHadAudioFocus() {
        return hasAudioFocus;
    }

    public boolean getIsTvDevice() {
        return isTvDevice;
    }

    //track events
    public void trackEvent(String cat, String act, String lab, boolean isGlobal) {
        ah.trackEvent(cat, act, lab, isGlobal);
    }

    /**
     * Any platform other than "2" or "3" is reported as PayPal.
     */
    public void trackPremiumImpression() {
        String marketName = "PayPal";
        if (aap.getPlatform().contentEquals("2")) {
            marketName = "Google Play";
        }
        if (aap.getPlatform().contentEquals("3")) {
            marketName = "Amazon Appstore";
        }
        ah.trackProductImpression(getString(R.string.app_name) + " Premium Upgrade", marketName);
    }

    public String getAppVersion() {
        return aap.getAppVersion();
    }

    public String getShareURL() {
        return aap.getShareURL();
    }

    public void clearLaunchFile() {
        launchFile = null;
    }

    //set splash
    public void showSplash(String text) {
        // A null text shows "Loading..." in the splash overlay.
        String textToShow = text;
        if (text == null) {
            textToShow = "Loading...";
        }
        findViewById(R.id.rlSplashScreen).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvSplashLoading)).setText(textToShow);
    }

    //clear splash
    public void clearSplash() {
        // Rating, update and store-switch prompts run only on the first clear. Rating and update
        // prompts are skipped on TV, and the store-switch nag is shown only to non-premium users.
        findViewById(R.id.rlSplashScreen).setVisibility(View.GONE);
        if (initialClear) {
            if (!isTvDevice) {
                aap.presentRateIfTime(this);
            }
            if (!isTvDevice && aap.updateReady() ) {
                aap.presentUpdate(this);
            }
            if (!ph.getIsPremium()){
                aap.checkNagForGplaySwitch(this);
            }
        }
        initialClear = false;
    }


    /**
     * Sidebar mode shows or hides the frame; drawer mode opens or closes the drawer. On TV,
     * opening moves focus to the navbar view and closing the sidebar focuses the page's appFrame
     * content, so the remote controls whichever is visible.
     */
    public void toggleNavbar() {
        if (usingSidebar) {
            if (sidebarHolder.getVisibility() == View.VISIBLE) {
                sidebarHolder.setVisibility(View.GONE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isTvDevice) {
                            loadUrlToWebview("javascript:appFrame.contentWindow.focus()");
                        }
                    }
                });
            } else {
                sidebarHolder.setVisibility(View.VISIBLE);
                if (isTvDevice) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            navbarFragment.getView().requestFocus();
                        }
                    });
                }
            }
        } else {
            if (mDrawerLayout != null) {
                if (mDrawerLayout.isDrawerOpen(navbarFragment.getView())) {
                    Log.d("WebAppActivity", "Closing Navbar!");
                    mDrawerLayout.closeDrawer(navbarFragment.getView());
                    Log.d("WebAppActivity", "Boosh!");
                } else {
                    Log.d("WebAppActivity", "Opening Navbar!");
                    mDrawerLayout.openDrawer(navbarFragment.getView());
                    Log.d("WebAppActivity", "Boosh!");
                    if (isTvDevice) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                navbarFragment.getView().requestFocus();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * A toolbar entry from the page: the icon name is resolved to a drawable resource id through
     * IconSetter, and a null tag becomes "0".
     */
    private class WacToolbarItem {
        public String name, tag;
        public int icon;
        public boolean secondary;

        public WacToolbarItem(String name,String tag,String icon, boolean secondary) {
            this.name = name;
            this.tag = tag;
            this.icon = IconSetter.GetIconResource(icon);
            this.secondary = secondary;
            if (tag == null){
                this.tag = "0";
            }
        }
    }

    /**
     * An inline sidebar (allow_inline_menu "1") stays open after a pick; any other menu closes.
     * Built-in tags are handled natively. Tags with the "NAVBAR_" prefix come from TV toolbar
     * items: "NAVBAR_save" reaches the page as toolbarItemSelected with tag 'save'. Other items go
     * to navItemSelection.
     */
    private NavbarFragment.onItemSelectedListener navItemSelected = new NavbarFragment.onItemSelectedListener(){
        @Override
        public void onItemSelected(NavbarItem item) {
            if (!usingSidebar || (usingSidebar && getString(R.string.allow_inline_menu).contentEquals("0"))){
                toggleNavbar();
            }
            ah.trackEvent("Menu Option", "Selected", item.getText(), false);
            // Sharing posts to Facebook when logged in, and otherwise opens the system share sheet
            // with the share URL.
            if (item.getTag() != null && item.getTag().contentEquals("shareapp")){
                if (navbarFragment.getFacebookLoginStatus()){
                    shareTextToFacebook("Check out " + getString(R.string.app_name)+"!");
                } else {
                    String dataToShare = aap.getShareURL();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, dataToShare);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
            } else if (item.getTag() != null && item.getTag().contentEquals("fanmail")) {
                FanmailHelper.PresentFanmail(WebAppActivity.this, getString(R.string.app_name));
            } else if (item.getTag() != null && item.getTag().contentEquals("sponsor")) {
                // A sponsor pick suppresses the helper's messages and shows an interstitial, using
                // the TV form on TV devices.
                ih.setShowNoMessages(true);
                if (isTvDevice) {
                    ih.showTvInterstitial();
                } else {
                    ih.showInterstitial();
                }
            } else if (item.getTag() != null && item.getTag().contentEquals("premium")) {
                ph.removeAds(getString(R.string.premium_price));
            } else if (item.getTag() != null && item.getTag().contentEquals("donation")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/donation/"));
                startActivity(browserIntent);
            } else if (item.getTag() != null && item.getTag().contentEquals("gplaygames")) {
                // The Google Play Games item is added only by setupGooglePlayGameButton when the
                // helper exists, so aahs is set here; the button is rebuilt afterwards to show the
                // new sign-in colour.
                if (aahs.getGplaySignIn()){
                    aahs.gPlaySignOut();
                    Toast.makeText(WebAppActivity.this, "Signed Out of Google Play", Toast.LENGTH_LONG).show();
                } else {
                    aahs.gplaySignIn();
                }
                setupGooglePlayGameButton();
            } else if (item.getTag() != null && item.getTag().startsWith("NAVBAR_")) { //From tv
                loadUrlToWebview("javascript:toolbarItemSelected('" + item.getText() + "','" + item.getTag().replace("NAVBAR_", "") + "')");
            } else {
                if (item.getTag() == null){
                    loadUrlToWebview("javascript:navItemSelection('" + item.getText() + "',null)");
                } else {
                    loadUrlToWebview("javascript:navItemSelection('" + item.getText() + "','" + item.getTag() + "')");
                }
            }
        }
    };

    /**
     * The status is forwarded only once a webview exists and is passed as a JavaScript boolean
     * literal.
     */
    private NavbarFragment.FacebookStatusListener facebookStatusListener = new NavbarFragment.FacebookStatusListener() {
        @Override
        public void onFacebookStatusChange(boolean isLoggedIn) {
            if (wvMain != null || awvMain != null){
                String status = "true";
                if (!isLoggedIn){status = "false";}
                loadUrlToWebview("javascript:onFacebookStatusChange("+status+")");
            }
        }
    };

    /**
     * True only for non-premium users with a PayPal id configured who also have a product set for
     * their store: on "2" a subscription or premium SKU, on "3" an Amazon SKU. On other platforms
     * the PayPal id alone is enough. For example, platform "2" with both Google Play ids at "0"
     * gives false.
     */
    public boolean checkIfUpgradeAvailable(){
        return (!ph.getIsPremium() &&
                (!aap.getPlatform().contentEquals("2") || (!getString(R.string.gplay_sub_id).contentEquals("0") || !getString(R.string.gplay_premium_sku).contentEquals("0"))) &&
                    (! aap.getPlatform().contentEquals("3") || !getString(R.string.amazon_premium_sku).contentEquals("0")) &&
                    (!getString(R.string.paypal_id).contentEquals("0")));
    }

    /**
     * Requires the navbar fragment from the layout; callers must not use it before finishInit.
     */
    public void addNavbarItem(String name, String icon, String color, String tag){
        NavbarItem item = new NavbarItem(name, icon, color, tag);
        navbarFragment.addPrimaryCommand(item);
    }

    public void resetNavbar(){
        navbarFragment.clearPrimaryCommands();
    }

    /**
     * TV has no toolbar, so items become navbar entries whose tag carries the "NAVBAR_" prefix
     * that navItemSelected strips. Elsewhere the item is appended and the menu rebuilt.
     */
    public void addToolbarItem(String name, String tag, String icon, boolean secondary){
        if (getIsTvDevice()){
            addNavbarItem(name, icon, null, "NAVBAR_" + tag);
        } else {
            WacToolbarItem item = new WacToolbarItem(name, tag, icon, secondary);
            toolbarItems.add(item);
            invalidateOptionsMenu();
        }
    }

    /**
     * Replaces the list and rebuilds the menu, which then contains no toolbar items.
     */
    public void resetToolbar(){
        toolbarItems = new ArrayList<WacToolbarItem>();
        invalidateOptionsMenu();
    }

    /**
     * The Facebook getters return null when there is no navbar fragment or no logged-in user.
     */
    public String getFacebookLoggedId(){
        return (navbarFragment!=null && navbarFragment.getFacebookLoginStatus())?navbarFragment.getFacebookUserId():null;
    }

    public String getFacebookAccessToken(){
        return (navbarFragment!=null && navbarFragment.getFacebookLoginStatus())?navbarFragment.getFacebookAccessToken():null;
    }

    public String getFacebookLoggedName(){
        return (navbarFragment!=null && navbarFragment.getFacebookLoginStatus())?navbarFragment.getFacebookUserName():null;
    }

    /**
     * Starts a login only when no one is logged in, so repeated calls are ignored while logged in.
     */
    public void requestFacebookLogin(){
        if (navbarFragment!=null && !navbarFragment.getFacebookLoginStatus()){
            navbarFragment.manualFacebookLogin();
        }
    }

    public void setPremiumText(String text){
        if (navbarFragment!=null){
            navbarFragment.setPremiumText(text);
        }
    }

    public boolean getFacebookLoginStatus(){
        return (navbarFragment==null)?false:navbarFragment.getFacebookLoginStatus();
    }

    public void shareTextToFacebook(String text){
        if (navbarFragment!=null){
            navbarFragment.postTextToFacebook(text, getString(R.string.app_name));
        }
    }

    public void sharePictureToFacebook(Bitmap image){
        if (navbarFragment!=null){
            navbarFragment.postPictureToFacebook(image);
        }
    }

    public void setToolbarTextColor(String color){
        if (tBar != null) {
            // The title colour is the foreground ThemeSetter derives from the given colour; the
            // menu is rebuilt too, but its icons are tinted from currentThemeColor.
            tBar.setTitleTextColor(Color.parseColor(ThemeSetter.getForeground(color)));
            invalidateOptionsMenu();
            tBar.invalidate();
        }
    }

    /**
     * Sends a URL, usually a javascript: call, to whichever webview the platform uses. Calls made
     * before finishInit creates the view, such as onPause during the permission dialog, are
     * dropped.
     */
    public void loadUrlToWebview(String url){
        if (aap.getPlatform().contentEquals("3")) {
            if (awvMain != null){
                awvMain.loadUrl(url);
            }
        } else {
            if (wvMain != null){
                wvMain.loadUrl(url);
            }
        }
    }

    /**
     * The standard webview runs the script with evaluateJavascript and discards the result; the
     * Amazon view gets it as a javascript: URL. Pass plain script such as "doThing(1)" without a
     * prefix.
     */
    public void callWebviewFunction(String function){
        if (aap.getPlatform().contentEquals("3")) {
            loadUrlToWebview("javascript:"+function);
        } else {
            if (wvMain != null){
                wvMain.evaluateJavascript(function, null);
            }
        }
    }

    /**
     * The score and achievement methods do nothing when no scores id is configured.
     */
    public void submitHighScore(String mode, String score){
        if (aahs != null){
            aahs.submitScore(mode, score);
        }
    }

    public void viewHighScores(String mode){
        if (aahs != null){
            aahs.viewHighScores(mode);
        }
    }

    public void submitAchievement(String id, int increment){
        if (aahs != null) {
            aahs.submitAchievement(id, increment);
        }
    }

    public void viewAchievements(){
        if (aahs != null) {
            aahs.viewAchievements();
        }
    }

    private void setupGooglePlayGameButton(){
        // The button appears only on platform "2" with a game id and a high-score helper.
        if (getString(R.string.google_play_game_id).contentEquals("0") || !aap.getPlatform().contentEquals("2") || aahs == null) {
            return;
        }

        // Green while signed in; null leaves the navbar's default colour.
        String buttonColor = null;
        if (aahs.getGplaySignIn()){
            buttonColor = "#A4C639";
        }
        // Supplemental commands are cleared first so rebuilding after a sign-in toggle leaves a
        // single button.
        navbarFragment.resetSupplementalCommands();
        NavbarItem item = new NavbarItem("Google Play Games", "gplaygames", buttonColor, "gplaygames");
        navbarFragment.addSupplementalCommand(item);
    }

    /**
     * "0" when the app was not opened through a protocol or shortcut.
     */
    public String getExternalParameter(){
        return externalParameter;
    }

    /**
     * Returning false lets the webview load every link itself instead of passing it to another
     * app.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    /**
     * Installed on the Amazon view in finishInit; like the standard variant, it keeps every link
     * loading inside the view.
     */
    private class MyAmazonWebViewClient extends AmazonWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(AmazonWebView view, String url) {
            return false;
        }
    }

    /**
     * Adds no overrides; the standard webview gets WebChromeClient's default behaviour.
     */
    private class MyWebChromeClient extends WebChromeClient{


    }

    /**
     * An inner class, so it reads the activity's sidebar and drawer state. Joystick moves are
     * returned unhandled so they reach the activity's onGenericMotionEvent, which turns them into
     * page gamepad events; other motion, or any motion while a menu is open, is handled by the
     * webview itself.
     */
    public class CustomWebView extends WebView {
        public CustomWebView(Context context) {
            super(context);
        }

        public CustomWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean onGenericMotionEvent (MotionEvent event) {
            boolean handled = false;

            if (sidebarHolder != null && sidebarHolder.getVisibility() == View.VISIBLE) {
                handled = super.onGenericMotionEvent(event);
            } else if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(navbarFragment.getView())) {
                handled = super.onGenericMotionEvent(event);
            } else if (event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK) && (event.getAction() == MotionEvent.ACTION_MOVE)) {
                Log.i(getString(R.string.app_name), "webview joystick!!!");
                handled = false;
            } else {
                Log.i(getString(R.string.app_name), "intercepted webview joystick!!!");
                handled = super.onGenericMotionEvent(event);
                Log.i(getString(R.string.app_name), "life!!!");
            }
            return handled;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return super.onKeyUp(keyCode, event);
        }

        /**
         * Reports the view as a text editor so the soft keyboard can be raised for input inside
         * the page.
         */
        @Override
        public boolean onCheckIsTextEditor(){
            return true;
        }
    }

    /**
     * Mirrors CustomWebView for the Amazon engine, so joystick moves also pass up to the activity
     * on platform "3".
     */
    public class CustomAmazonWebView extends AmazonWebView {
        public CustomAmazonWebView(Context context) {
            super(context);
        }

        public CustomAmazonWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomAmazonWebView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean onGenericMotionEvent (MotionEvent event) {
            boolean handled = false;

            if (sidebarHolder != null && sidebarHolder.getVisibility() == View.VISIBLE) {
                handled = super.onGenericMotionEvent(event);
            } else if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(navbarFragment.getView())) {
                handled = super.onGenericMotionEvent(event);
            } else if (event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK) && (event.getAction() == MotionEvent.ACTION_MOVE)) {
                Log.i(getString(R.string.app_name), "webview joystick!!!");
                handled = false;
            } else {
                Log.i(getString(R.string.app_name), "intercepted webview joystick!!!");
                handled = super.onGenericMotionEvent(event);
                Log.i(getString(R.string.app_name), "life!!!");
            }
            return handled;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return super.onKeyUp(keyCode, event);
        }

        @Override
        public boolean onCheckIsTextEditor(){
            return true;
        }
    }

    /**
     * Pressed flags for one gamepad. The direction flags are shared by the left stick and the
     * dpad, so either input sends one down and one up per press, while the right-stick and trigger
     * flags are driven by joystickMoved alone.
     */
    private class JoystickStates {
        public boolean leftUp, leftDown, leftLeft, leftRight;
        public boolean rightUp, rightDown, rightLeft, rightRight;
        public boolean leftTrigger, rightTrigger;
        public boolean a, b, x, y;
        public boolean rs, ls, lb, rb;
        public boolean start, select;
        public JoystickStates() {
            leftUp=false;
            leftDown = false;
            leftLeft = false;
            leftRight = false;

            rightUp = false;
            rightDown = false;
            rightLeft = false;
            rightRight = false;

            leftTrigger = false;
            rightTrigger = false;

            a = false;
            b = false;
            x = false;
            y = false;

            rs = false;
            ls = false;
            rb = false;
            lb = false;

            start = false;
            select = false;
        }
    }
}
