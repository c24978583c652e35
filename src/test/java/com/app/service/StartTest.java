/*
 * Walks the launch path end to end. The manifest's launch intent must name LoginActivity, which
 * loads the site's home page into the shared WebView. A wrong password leaves the launcher open.
 * The right one sets the site's session cookie, so LoginActivity's check after each finished page
 * starts MainActivity and finishes itself. Host's load hands every page to the WebView's clients.
 */
package com.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.fb.photo.R;

import org.junit.Test;

public class StartTest extends Host {

    @Test
    public void launcherSignsInOnTheSiteAndOpensTheMainScreen() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class, launch);
        WebView web = app.getWebView();
        assertEquals(AppConfig.homeUrl, shadowOf(web).getLastLoadedUrl());
        // The site's page keeps the WebView's own user agent, and the bridged WebView stays on it.
        assertNotEquals(AppConfig.homeUrl, web.getSettings().getUserAgentString());
        // False lets the WebView load the site's own pages itself; true means the client takes
        // over a link to another host.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AppConfig.homeUrl + "/help"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/"));

        load(web, AppConfig.homeUrl);
        assertEquals("Sign in", ((TextView) login.findViewById(R.id.title)).getText().toString());
        signIn(web, "me@example.com", "wrong");
        // With a wrong password, LoginActivity must find no signed-in user in the cookie, so it
        // starts nothing and stays open.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(login.isFinishing());

        signIn(web, "me@example.com", "secret");
        MainActivity main = next(MainActivity.class);
        assertTrue(login.isFinishing());
        assertTrue(main.getIntent().getBooleanExtra(AppConfig.mainKey, false));
        assertEquals("7001", app.getOwnProfile().getId());
        assertEquals("Me Tester", ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertSame(app.getOwnProfile(), app.getSelectedProfile());
        assertEquals(10, main.listAdapter.getCount());
    }
}
