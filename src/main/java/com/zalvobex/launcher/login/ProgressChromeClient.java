/*
 * Extends WebActivity's alert handling to hide the page progress bar once loading reaches 90
 * percent.
 */
package com.zalvobex.launcher.login;

import android.view.View;
import android.webkit.WebView;

import com.zalvobex.launcher.util.FileLogger;

class ProgressChromeClient extends WebActivity.AlertChromeClient {
    final WebActivity webActivity;
    
    ProgressChromeClient(WebActivity web) {
        // AlertChromeClient is an inner class, so its constructor needs the enclosing WebActivity.
        web.super();
        webActivity = web;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        FileLogger.logWarn(WebActivity.TAG, "progress:" + newProgress);
        if(newProgress >= 90) {
            webActivity.progressBar.setVisibility(View.GONE);
        }
    }
    
}
