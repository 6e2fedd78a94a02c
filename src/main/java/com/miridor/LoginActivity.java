package com.miridor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public final class LoginActivity extends Activity {
    /**
     * Pseudo-URL used only by the offline page's retry link; shouldOverrideUrlLoading intercepts
     * it and reloads loginUrl.
     */
    private static final String RETRY = "miridor-retry://login";
    private String loginUrl;
    private String origin;
    private WebView webView;
    private LoginBridge bridge;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        loginUrl = metaString("miridor.loginUrl",
                "https://login-server.example/login?clientVersion=4.0&clientCode=128");
        Uri uri = Uri.parse(loginUrl);
        // Scheme plus authority only: a non-default port stays part of the origin, while the path
        // and query are dropped.
        origin = uri.getScheme() + "://" + uri.getAuthority();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access are turned off, while JavaScript and DOM storage stay on for the
        // login page.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        bridge = new LoginBridge(this, origin);
        // Pages call this object as window.Android; the navigation rule below keeps the loaded
        // pages on origin.
        webView.addJavascriptInterface(bridge, "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (RETRY.equals(url)) {
                    view.loadUrl(loginUrl);
                    return true;
                }
                // Returning true cancels the load, so only origin itself or paths under it open. A
                // host that merely starts with the same text is refused, because the check needs
                // an exact match or a following slash.
                return !url.equals(origin) && !url.startsWith(origin + "/");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Subresource errors such as a failed image are ignored; only a failed page load
                // shows the offline screen.
                if (request.isForMainFrame()) {
                    showOffline(view);
                }
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // A Google sign-in may return to this activity carrying its one-time code.
        if (!openReturn(getIntent())) {
            // Exactly one initial load happens: openReturn loads its own target when it recognises
            // the intent, and otherwise the plain login URL loads here.
            webView.loadUrl(loginUrl);
        }
        Log.i(Login333.TAG, "login WebView opened: " + origin);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent);
        openReturn(intent);
    }

    // Handles miridor-login://google?code=… by passing the code on to the login page.
    // The code is validated before URL composition.
    private boolean openReturn(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || webView == null || !"miridor-login".equals(data.getScheme())
                || !"google".equals(data.getHost())) {
            return false;
        }
        String code = data.getQueryParameter("code");
        String target = loginUrl;
        // Only a code of 20 to 80 letters, digits, underscores or hyphens is appended. Otherwise
        // the plain login URL still loads; for example, a 10-character code is dropped.
        if (code != null && code.matches("[A-Za-z0-9_-]{20,80}")) {
            // The separator depends on whether loginUrl already has a query: with one it adds
            // &google=…, without one ?google=….
            target = loginUrl + (loginUrl.contains("?") ? "&" : "?")
                    + "google=" + Uri.encode(code);
        }
        webView.loadUrl(target);
        Log.i(Login333.TAG, "google sign-in returned" + (target == loginUrl ? " without a code" : ""));
        return true;
    }

    private void showOffline(WebView view) {
        // The base URL makes the page count as same-origin, and the retry link is a navigation
        // that shouldOverrideUrlLoading catches.
        view.loadDataWithBaseURL(origin + "/",
                "<html><body style='font-family:sans-serif;text-align:center;padding-top:15%'>"
                        + "<h2>Không kết nối được máy chủ đăng nhập</h2>"
                        + "<p>Kiểm tra mạng rồi thử lại.</p>"
                        + "<p><a href='" + RETRY + "'>Thử lại</a></p></body></html>",
                "text/html", "UTF-8", null);
    }

    private String metaString(String key, String fallback) {
        try {
            ApplicationInfo app = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String v = app.metaData == null ? null : app.metaData.getString(key);
            if (v != null && v.length() > 0) {
                return v;
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when there is
        // none; LoginBridge.close uses this same path.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // completed is set before the success is delivered, so the finish that follows a success
        // does not also report a cancel.
        if (bridge != null && !bridge.isCompleted()) {
            Login333.reportFailure("login cancel");
        }
        if (webView != null) {
            webView.destroy();
            // Nulling the field makes any later openReturn return false instead of touching a
            // destroyed view.
            webView = null;
        }
        super.onDestroy();
    }
}
