/*
 * Shows a web page in a WebView: the URL comes from the KEY_URL extra, and the activity finishes
 * at once if it is empty. A progress bar is shown when a page starts and hidden when it finishes
 * or when ProgressChromeClient reports at least 90 percent; links open inside the same view, and
 * JavaScript alerts appear as dialogs. Back press always finishes with RESULT_OK and KEY_WEB_RET
 * true, the signal LoginInfoActivity uses to refetch user info.
 */
package com.zalvobex.launcher.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalvobex.launcher.util.FileLogger;
import com.pep.platform.R;

public class WebActivity extends Activity {
    static final String TAG = WebActivity.class.getSimpleName();
    
    public static final String KEY_URL = "KEY_URL";
    public static final String KEY_WEB_TYPE = "KEY_WEB_TYPE";
    public static final String KEY_WEB_RET = "KEY_WEB_RET";
    
    public static final int WEB_TYPE_LOAD_GET_URL = 1;
    public static final int WEB_TYPE_LOAD_POST_URL = 2;
    
    private WebView webView;
    /**
     * Package-private so ProgressChromeClient can hide it.
     */
    ProgressBar progressBar;
    /**
     * Pending file-chooser callback; onActivityResult delivers one result to it and clears it.
     */
    ValueCallback<Uri> filePathCallback;
    
    /**
     * Non-static inner class so its dialog can use the enclosing activity as context; subclasses
     * must be constructed through a WebActivity instance.
     */
    public class AlertChromeClient extends WebChromeClient { 
        
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) { 
            new AlertDialog.Builder(WebActivity.this) 
              .setTitle(R.string.webview_title_hint) 
              .setMessage(message) 
              .setPositiveButton(android.R.string.ok, 
                new DialogInterface.OnClickListener() { 
                  public void onClick(DialogInterface dialog, int which) {
                      
                  } 
                }) 
              .create() 
              .show(); 
            // The result is confirmed immediately, so the page's script continues without waiting
            // for the dialog's OK; returning true stops the WebView's own alert.
            result.confirm(); 
            return true; 
        }
        
    }
    
    /**
     * Maps the screen density to a default zoom: low density gives CLOSE, high gives FAR, and any
     * other value, e.g. 320, keeps MEDIUM.
     */
    private WebSettings.ZoomDensity computeZoomDensity() {
        int screenDensity = getResources().getDisplayMetrics().densityDpi;
        FileLogger.logWarn(TAG, "screenDensity:" + screenDensity);
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        switch(screenDensity) {
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE; // 120
                break;
        
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM; // 160
                break;
        
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR; // 240
                break;
            
            default: break;
        }
        return zoomDensity;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 1:
                // Request code 1 answers a file chooser; a cancelled pick passes null, and
                // clearing the callback keeps it from receiving a second value.
                if(filePathCallback == null) return;
                Uri uri = null;
                if(data != null && resultCode == Activity.RESULT_OK) {
                    uri = data.getData();
                }
                filePathCallback.onReceiveValue(uri);
                filePathCallback = null;
                break;
            
            default:
                break;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Reports success regardless of what the page did, and does not navigate back within the
        // WebView history.
        Intent data = new Intent();
        data.putExtra(KEY_WEB_RET, true);
        setResult(RESULT_OK, data);
        
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.web_activity);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);
        
        getString(R.string.webview_file_choose);
        if(webView != null) {
            WebSettings webSettings = webView.getSettings();
            // JavaScript is enabled for the pages' scripts and alerts; pinch zoom is allowed with
            // the on-screen controls hidden, and wide viewport plus overview mode fit the page
            // width to the screen.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setDefaultZoom(computeZoomDensity());

            // default(原来的)=LOAD_DEFAULT, not use cache = LOAD_NO_CACHE
            // use cach but expired = LOAD_CACHE_ELSE_NETWORK
            // only use cache = LOAD_CACHE_ONLY
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            
            webView.setWebChromeClient(new ProgressChromeClient(this));
            webView.setWebViewClient(new WebViewClient(){
                public void onPageFinished(WebView view, String url) {
                    FileLogger.logWarn(TAG, "onPageFinished");
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.GONE);
                };
                
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    FileLogger.logWarn(TAG, "onPageStarted");
                    super.onPageStarted(view, url, favicon);
                    // onPageStarted and onPageFinished bracket each navigation, so the bar
                    // reappears for every link followed.
                    progressBar.setVisibility(View.VISIBLE);
                };
                
                public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl) {
                    
                    super.onReceivedError(view, errorCode, description, failingUrl);
                };
                
                // Any non-empty URL is loaded in this same WebView and reported handled; an empty
                // one falls back to the WebView's default handling.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    FileLogger.logWarn(TAG, "url:" + url);
                    if(!TextUtils.isEmpty(url)) {
                        view.loadUrl(url);
                        return true;
                    }
                    return false;
                }
            });
            
            Intent intent = getIntent();
            String urlString = "";
            if(intent != null) {
                urlString = intent.getStringExtra(KEY_URL);
                intent.getIntExtra(KEY_WEB_TYPE, WEB_TYPE_LOAD_GET_URL);
            }
            
            // An absent or empty URL closes the activity without loading anything.
            if(!TextUtils.isEmpty(urlString)) {
                webView.clearView();
                webView.loadUrl(urlString);
                
            } else {
                finish();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        // Swaps the loaded page for a minimal blank document before teardown.
        webView.loadData("<a></a>", "text/html", "utf-8");
        super.onDestroy();
    }
}
