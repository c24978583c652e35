/*
 * Hosts the site in a WebView with JavaScript on and answers the page's file requests through
 * PhotoPickerDialog. onShowFileChooser keeps the page's callback and opens a new picker; the
 * picker's choice comes back through deliverFileChooserResult, which answers that callback and
 * clears it. Camera results reach onActivityResult and are passed to the current picker only when
 * its request code matches and the result is OK.
 */
package com.app.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.config.AppConfig;
import com.fb.photo.R;

import java.io.File;

/**
 * The site in a WebView of its own, for uploading: the page's file request opens
 * PhotoPickerDialog, whose choice goes back to the page.
 */
public class BrowserActivity extends BaseActivity {
    WebView webView;
    TextView titleView;
    LinearLayout adContainer;
    PhotoPickerDialog pickerDialog;
    /**
     * Null when no file request is pending.
     */
    ValueCallback<Uri[]> fileCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        adContainer = (LinearLayout) findViewById(R.id.layad);
        titleView = (TextView) findViewById(R.id.title);
        findViewById(R.id.avatar).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links loading inside this WebView rather than handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning true tells the WebView the callback will be answered later; keeping it
                // lets the picker answer it after the dialog closes.
                fileCallback = callback;
                // A new picker for each request; onActivityResult only talks to the latest one.
                pickerDialog = new PhotoPickerDialog(BrowserActivity.this);
                pickerDialog.show();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setText(title);
            }
        });
        webView.loadUrl(AppConfig.homeUrl);
    }

    @Override
    public void onResume() {
        appController.attachAdView(adContainer);
        super.onResume();
    }

    /**
     * Hands the chosen file to the page's request; a null path (the picker was closed) hands none.
     */
    public void deliverFileChooserResult(String path) {
        if (fileCallback == null) return;
        fileCallback.onReceiveValue(path == null ? null : new Uri[]{Uri.fromFile(new File(path))});
        // Cleared so each request is answered once; a second call finds nothing and returns at the
        // check above.
        fileCallback = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (pickerDialog != null && requestCode == pickerDialog.cameraRequestCode && resultCode == Activity.RESULT_OK) {
            pickerDialog.onCaptureFinished();
        }
    }
}
