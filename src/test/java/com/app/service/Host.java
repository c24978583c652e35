package com.app.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.app.model.UserProfile;
import com.app.utils.Utils;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.MediaStoreProvider;
import standin.SiteServer;

/**
 * Plays the host's part, as Android and the WebView do on a device: loads the settings as the
 * launcher does, runs the site stand-in, creates the manifest's providers and the service the app
 * starts, and hands pages and cookies to the shared WebView.
 */
@RunWith(Host.Runner.class)
public abstract class Host {
    /**
     * Robolectric adds a field of its own to each Android class it instruments; on a device
     * Manifest.permission holds only the String constants that PermissionManager reads, so the
     * plain class is used.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("android.Manifest$permission").build();
        }
    }

    AppController app;
    ServiceController<MyService> service;

    @Before
    public void startHost() throws Exception {
        app = (AppController) RuntimeEnvironment.getApplication();
        // The app's start builds its ads on the main thread from a worker; a device shows its
        // first screen later than that.
        waitFor(() -> app.adView != null);
        Utils.fromJson(Utils.loadString(app, "config"), AppConfig.class);
        startSite();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.fb.photo.com.squareup.picasso");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        service = Robolectric.buildService(MyService.class).create();
    }

    @After
    public void stopHost() throws Exception {
        service.destroy();
        CookieManager.getInstance().removeAllCookies(null);
        // The support library keeps one manager per process; a new one keeps this test's
        // receivers from the next test.
        java.lang.reflect.Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /**
     * The WebView's part: fetches url with the cookies it has, keeps the cookie the site sets and
     * reports the title and the finished page to the WebView's clients.
     */
    static String load(WebView webView, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) connection.setRequestProperty("Cookie", cookies);
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null) CookieManager.getInstance().setCookie(url, setCookie);
        String title = body.replaceAll("(?s).*<title>(.*)</title>.*", "$1");
        if (shadowOf(webView).getWebChromeClient() != null)
            shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        return body;
    }

    static void startSite() throws Exception {
        SiteServer.start(new File("stubs/site-data.json"), AppConfig.homeUrl);
    }

    /**
     * What the sign-in leaves: the site's session cookie and the own profile, selected.
     */
    void signedIn() {
        CookieManager.getInstance().setCookie(AppConfig.homeUrl, "c_user=7001");
        app.setOwnProfile(new UserProfile("7001"));
        app.setSelectedProfile(app.getOwnProfile());
    }

    /**
     * The user's sign-in on the site's page, as the WebView submits its form.
     */
    static void signIn(WebView webView, String email, String pass) throws Exception {
        load(webView, AppConfig.homeUrl + "/login?email=" + email + "&pass=" + pass);
    }

    /**
     * Runs the main looper, as the device does, until the condition holds or 20 s have passed.
     */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Starts the activity the app asked for last, as Android does.
     */
    <T extends Activity> T next(Class<T> type) {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * A tap on row i of a list or grid, as the user makes it.
     */
    static void tap(AdapterView<?> list, int i) {
        list.getAdapter().getView(i, null, list).performClick();
    }

    /**
     * A press on a button of the dialog shown last; its handler runs on the main looper.
     */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The texts shown on screen, in view order.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
