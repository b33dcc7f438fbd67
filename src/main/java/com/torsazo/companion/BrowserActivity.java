/*
 * Builds one WebView in code as the whole screen, sets it up from the launching intent's extras,
 * and loads the given address. startActivityForAppstore is a ready-made launch of the store page
 * with back navigation on. Windows that a page opens are folded back into the same view, and the
 * back key walks the page history before it closes the screen.
 */
package com.torsazo.companion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import speech.sdk.BaseActivity;

/**
 * The in-app browser of the help, store, agreement and account pages. Extras: "url", "key_title"
 * (the screen's title), "can_goback" (back goes back in the page history first), "no_cookie"
 * (starts without the cookies of earlier pages), "multiple_windows" (the page may open windows).
 */
public class BrowserActivity extends BaseActivity {
    /**
     * The page that startActivityForAppstore opens.
     */
    private static final String APP_STORE_URL = "https://store.example/";
    private WebView mWebView;
    private boolean mCanGoBack;

    public static void startActivityForAppstore(Context context) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", APP_STORE_URL);
        intent.putExtra("can_goback", true);
        // Starting an activity from a context that is not an Activity, such as a service or the
        // application, requires FLAG_ACTIVITY_NEW_TASK; an Activity caller keeps the browser in
        // its own task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Read once here; onBackPressed uses it to decide whether back steps through the page
        // history.
        mCanGoBack = intent.getBooleanExtra("can_goback", false);
        if (intent.getStringExtra("key_title") != null) {
            setTitle(intent.getStringExtra("key_title"));
        }
        if (intent.getBooleanExtra("no_cookie", false)) {
            // The null callback means nothing is told when the clearing finishes; it is done
            // before the WebView is created and loads anything.
            CookieManager.getInstance().removeAllCookies(null);
        }
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // onCreateWindow below is only reached when this is true.
        mWebView.getSettings().setSupportMultipleWindows(intent.getBooleanExtra("multiple_windows", false));
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The child is never shown: it only catches the first address the new window tries
                // to load and hands it to the main view, so a popup opens in place. Returning true
                // tells WebView that a window was made.
                WebView child = new WebView(view.getContext());
                child.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, String url) {
                        mWebView.loadUrl(url);
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(child);
                resultMsg.sendToTarget();
                return true;
            }
        });
        setContentView(mWebView);
        mWebView.loadUrl(intent.getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // With "can_goback" false, back always closes the screen, even when the page has history.
        if (mCanGoBack && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
