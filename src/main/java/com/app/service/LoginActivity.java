package com.app.service;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.app.callback.WebPageCallback;
import com.app.config.AppConfig;
import com.app.model.UserProfile;
import com.app.utils.Utils;
import com.fb.photo.R;

/**
 * The launcher: loads the settings, shows the site's sign-in page in the shared WebView and, once
 * the site's session cookie names the signed-in user, takes that user's profile from the site and
 * opens the main screen.
 */
public class LoginActivity extends BaseActivity implements WebPageCallback {
    TextView titleView;
    boolean signingIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.fromJson(Utils.loadString(this, "config"), AppConfig.class);
        setContentView(R.layout.activity_login);
        titleView = (TextView) findViewById(R.id.title);
        findViewById(R.id.avatar).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        WebView webView = appController.getWebView();
        if (webView.getParent() != null) ((ViewGroup) webView.getParent()).removeView(webView);
        ((FrameLayout) findViewById(R.id.web_container)).addView(webView);
        appController.setWebPageCallback(this);
        appController.loadHomePage();
    }

    @Override
    public void onPageFinished(WebView view, String url, boolean redirected) {
        final String userId = signedInUser();
        if (userId == null || signingIn) return;
        signingIn = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The site's profile gives the main screen the user's name and picture; without an
                // answer the profile keeps the id alone.
                String json = Utils.getHtml(LoginActivity.this, AppConfig.homeUrl + "/" + userId);
                final UserProfile profile = json == null ? new UserProfile(userId) : Utils.fromJson(json, UserProfile.class);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appController.setOwnProfile(profile);
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra(AppConfig.mainKey, true);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * The id in the site's session cookie c_user, or null while nobody is signed in.
     */
    private String signedInUser() {
        String cookies = CookieManager.getInstance().getCookie(AppConfig.homeUrl);
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("c_user") && !pair[1].isEmpty()) return pair[1];
        }
        return null;
    }

    @Override
    public void onTitleReceived(WebView view, String title) {
        titleView.setText(title);
    }
}
