/*
 * Receives the page-finished and title events that AppController's WebView clients forward.
 */
package com.app.callback;

import android.webkit.WebView;

public interface WebPageCallback {

    void onPageFinished(WebView view, String url, boolean redirected);

    void onTitleReceived(WebView view, String title);

}
