/*
 * Process-wide application object that holds the app's shared state and services. onCreate sets up
 * the download folder, picks pro mode from the package name, starts ads only outside pro mode,
 * installs a crash handler that schedules a restart, creates one WebView and starts MyService.
 * After that, getInstance returns this object. Screens share profiles, photo lists, search state
 * and an in-memory key-value map through its getters and setters. loadHomePage configures the
 * WebView, and its page events go to the one registered WebPageCallback. lastAdShownTime and
 * currentAdIndex pace the interstitial ads, with waits taken from AppConfig.retryIntervals.
 */
package com.app.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.app.callback.WebPageCallback;
import com.app.config.AppConfig;
import com.app.model.Photo;
import com.app.model.UserProfile;
import com.app.utils.Utils;
import com.fb.photo.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AppController extends Application {
    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static AppController instance;
    AdView adView;
    Context context;
    BroadcastReceiver receiver;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private InterstitialAd interstitialAd;
    private WebPageCallback webPageCallback;
    private WebView webView;
    /**
     * Epoch millis of the last interstitial, or of startup, which delays the first ad by one full
     * interval.
     */
    private long lastAdShownTime;
    private UserProfile selectedProfile;
    private UserProfile selectedAlbum;
    private UserProfile ownProfile;
    /**
     * These lists are handed out by reference, so every screen reads and edits the same instances.
     */
    private ArrayList<UserProfile> friends = new ArrayList<>();
    private ArrayList<Photo> photos = new ArrayList<>();
    private ArrayList<UserProfile> groups = new ArrayList<>();
    private ArrayList<UserProfile> pages = new ArrayList<>();
    private ArrayList<UserProfile> searchResults = new ArrayList<>();
    private String userType = "people";
    private String query = "";
    public String searchUrl = null;
    /**
     * Index into AppConfig.retryIntervals; it grows by one for each ad shown and is clamped when
     * read.
     */
    private int currentAdIndex = 0;
    private boolean proVersion;
    private HashMap<String, String> cachedValues = new HashMap<>();
    // Key-Value store
    private HashMap<String, String> keyValueStore = new HashMap<>();

    /**
     * Starts with an empty profile so getOwnProfile returns an object before a real profile is
     * set.
     */
    public AppController() {
        this.ownProfile = new UserProfile();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Builds the folder path under the public Pictures directory. mkdirs below creates it, and
        // its false result for an existing or unwritable folder is ignored.
        AppConfig.photoDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Photo Downloader for Facebook";
        // Pro mode is on for any package name containing ".pro", because indexOf matches any
        // occurrence, e.g. "a.pro" and "a.prod.b" both match.
        setProVersion(getPackageName().indexOf(".pro") > -1);
        if (!isProVersion()) initAds();
        new File(AppConfig.photoDirectory).mkdirs();
        // Counting from startup makes showInterstitialAd wait at least one full interval before
        // the first ad.
        setLastAdShownTime(System.currentTimeMillis());
        instance = this;
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // From here on, uncaught exceptions on any thread go to crashHandler.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // Must run before loadHomePage, which configures and loads this WebView.
        initWebView();
        startService(new Intent(this, MyService.class));
    }

    /**
     * Needs onCreate to have run and AppConfig.homeUrl to be set. Each call reinstalls both
     * clients and reloads the home page in the shared WebView.
     */
    public void loadHomePage() {
        // configureWebView sets up the clients and settings, then loads the site's page.
        configureWebView(webView, AppConfig.homeUrl);
    }

    private void initWebView() {
        webView = new WebView(this);
    }

    /**
     * Does nothing when AppConfig.adsEnabled is false. Otherwise the ad views are built in a task
     * posted to the main looper, since Android views are created on the main thread.
     */
    private void initAds() {
        if (!AppConfig.adsEnabled) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        //get banner ad
                        adView = new AdView(getBaseContext());
                        // A smart banner sizes itself to the screen width. Its unit id comes from
                        // string resources, unlike the interstitial's, which comes from AppConfig.
                        adView.setAdSize(AdSize.SMART_BANNER);
                        adView.setAdUnitId(getString(R.string.adUnitId));
                        AdRequest adRequest = new AdRequest.Builder()
                                .build();
                        adView.loadAd(adRequest);

                        //get interstitialAd ad
                        if (AppConfig.interstitialAdUnitId != null) {
                            // interstitialAd stays null when AppConfig.interstitialAdUnitId is
                            // null, and showInterstitialAd then shows nothing.
                            interstitialAd = new InterstitialAd(getBaseContext());
                            interstitialAd.setAdUnitId(AppConfig.interstitialAdUnitId);
                            interstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    // Load the next interstitialAd.
                                    loadInterstitialAd();
                                }
                            });
                            // The first load happens here. After that, onAdClosed loads the next
                            // ad, so one is ready again once the shown ad is dismissed.
                            loadInterstitialAd();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Assumes interstitialAd is already created; it is only called from initAds after creation.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Does nothing until initAds has built the banner.
     */
    public void attachAdView(LinearLayout view) {
        if (adView == null) return;
        // A view can have only one parent, so the banner is detached from its previous layout
        // first; addView would otherwise throw IllegalStateException.
        if (adView.getParent() != null)
            ((ViewGroup) adView.getParent()).removeView(adView);
        view.addView(adView);
    }

    /**
     * Clamps the index to the last entry and floors the result at one minute. With the default
     * {60000, 150000}, index 0 gives 60000 and index 1 or higher gives 150000. An entry of 30000
     * would be raised to 60000.
     */
    public long getAdIntervalMillis() {
        if (currentAdIndex >= AppConfig.retryIntervals.length)
            currentAdIndex = AppConfig.retryIntervals.length - 1;
        long interval = AppConfig.retryIntervals[currentAdIndex];
        return interval < 1 * 60 * 1000 ? 1 * 60 * 1000 : interval;
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    public ArrayList<UserProfile> getFriends() {
        return this.friends;
    }


    public UserProfile getSelectedProfile() {
        return selectedProfile;
    }

    public void setSelectedProfile(UserProfile selectedProfile) {
        this.selectedProfile = selectedProfile;
    }

    public UserProfile getOwnProfile() {
        return ownProfile;
    }

    public void setOwnProfile(UserProfile ownProfile) {
        this.ownProfile = ownProfile;
    }

    public ArrayList<UserProfile> getGroups() {
        return groups;
    }

    public ArrayList<UserProfile> getSearchResults() {
        return searchResults;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public ArrayList<UserProfile> getPages() {
        return pages;
    }

    public long getLastAdShownTime() {
        return lastAdShownTime;
    }

    public void setLastAdShownTime(long lastAdTime) {
        this.lastAdShownTime = lastAdTime;
    }

    public UserProfile getSelectedAlbum() {
        return selectedAlbum;
    }

    public void setSelectedAlbum(UserProfile selectedAlbum) {
        this.selectedAlbum = selectedAlbum;
    }

    /**
     * Opens a chooser for apps that handle ACTION_SEND, with the given subject and body. The
     * recipient is the support address from string resources, not AppConfig.contactEmail.
     */
    public void sendEmail(Context context, String title, String content) {
        Intent feedbackEmail = new Intent(Intent.ACTION_SEND);
        feedbackEmail.setType("vnd.android.cursor.dir/email");
        String[] to = {getString(R.string.email_support)};
        feedbackEmail.putExtra(Intent.EXTRA_EMAIL, to);
        feedbackEmail.putExtra(Intent.EXTRA_TEXT, content);
        feedbackEmail.putExtra(Intent.EXTRA_SUBJECT, title);
        context.startActivity(Intent.createChooser(feedbackEmail, "Send email..."));
    }

    /**
     * Shows an ad only when one is loaded and more than the current interval has passed. For
     * example, with the last ad at t and a 60000 ms interval, a call at t + 60001 shows it, and
     * the next wait becomes 150000 ms.
     */
    public void showInterstitialAd() {
        long currentTime = System.currentTimeMillis();
        boolean intervalPassed = (currentTime - getLastAdShownTime()) > getAdIntervalMillis();
        if (interstitialAd != null && interstitialAd.isLoaded() && intervalPassed) {
            // Advancing the index lengthens later waits until the last configured interval is
            // reached.
            currentAdIndex++;
            setLastAdShownTime(System.currentTimeMillis());
            interstitialAd.show();
        }
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    public boolean isProVersion() {
        return proVersion;
    }

    public void setProVersion(boolean proVersion) {
        this.proVersion = proVersion;
    }

    /**
     * Values live in memory only, so they vanish when the process ends; getValue returns null for
     * unknown keys.
     */
    public void putValue(String key, String value) {
        keyValueStore.put(key, value);
    }

    public String getValue(String key) {
        return keyValueStore.get(key);
    }

    public void removeValue(String key) {
        keyValueStore.remove(key);
    }

    public void clearValues() {
        keyValueStore.clear();
    }

    /**
     * Keeps one local receiver for the "communicate" action. A second call with the same context
     * returns at once, even with a different receiver. A new context first unregisters the old
     * receiver from the old context.
     */
    public void registerLocalReceiver(Context context, BroadcastReceiver receiver) {
        if (context == this.context) {
            return;
        }
        if (this.context != null) {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("communicate"));
        this.context = context;
        this.receiver = receiver;
    }

    /**
     * Installs a chrome client and a view client that forward title and page-finished events to
     * webPageCallback when one is set and keep navigation on the home host. It then enables
     * JavaScript and loads url.
     */
    private void configureWebView(WebView webView, final String url) {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (webPageCallback != null) webPageCallback.onTitleReceived(view, title);
                super.onReceivedTitle(view, title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            boolean redirected = false;

            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads ask shouldOverrideUrl first, then the default WebViewClient
                // behavior.
                return shouldOverrideUrl(view, request.getUrl().toString()) || super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverrideUrl(view, url) || super.shouldOverrideUrlLoading(view, url);
            }

            // Compares hosts only. Returning true tells the WebView not to load the URL, so a link
            // on homeUrl's host loads inline and a link on any other host is not loaded by this
            // view.
            public boolean shouldOverrideUrl(WebView view, String url) {
                // Pages here reach the app through MyService's "android" bridge, so this WebView
                // opens no page of another host.
                return !Uri.parse(AppConfig.homeUrl).getHost().equals(Uri.parse(url).getHost());
            }

            @Override
            @TargetApi(android.os.Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Passes the newer error details to the legacy overload above, which ignores them.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (webPageCallback != null)
                    webPageCallback.onPageFinished(view, url, redirected);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the WebView fetch every resource itself.
                return null;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.loadUrl(url);
        webView.getSettings().setGeolocationEnabled(true);
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Holds one listener at a time: a new one replaces the last, and null stops forwarding.
     */
    public void setWebPageCallback(WebPageCallback webPageCallback) {
        this.webPageCallback = webPageCallback;
    }

    /**
     * On any uncaught exception, it overwrites "_DATE_KEY" through Utils.saveKey, schedules a
     * one-shot alarm that opens LoginActivity, and ends the process with status 2 via System.exit.
     */
    private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            Utils.saveKey(getBaseContext(), "_DATE_KEY", "");
            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
            // FLAG_ONE_SHOT lets this PendingIntent be used only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 192837, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.ELAPSED_REALTIME, 15000L, pendingIntent);
            System.exit(2);
            defaultExceptionHandler.uncaughtException(thread, throwable);
        }
    };

    private final String bugDataKey = "KEY_BUG_DATA";

    HashMap<String, ArrayList<String>> valueLists = new HashMap<>();
    final String separator = "###_#_###";

}
