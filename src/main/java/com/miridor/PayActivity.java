/*
 * Shows the top-up page in a full-screen WebView. Its origin is the scheme and authority of the
 * miridor.loginUrl meta-data, and the page opens at /nap with the product id. Navigation is kept
 * inside that origin, and a failed main-frame load shows a local page whose retry link reloads
 * payUrl. Bridge lets page scripts read the session token and product, set the paid flag and close
 * the page. onDestroy reports exactly one outcome to the game, success or cancel, based on paid.
 */
package com.miridor;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

// Mở trang nạp của máy chủ trong WebView rồi báo kết quả về game khi đóng.
public final class PayActivity extends Activity {
    /**
     * Custom link used only by the offline page; shouldOverrideUrlLoading catches it and reloads
     * payUrl instead.
     */
    private static final String RETRY = "miridor-retry://pay";
    private WebView webView;
    private String origin;
    private String product = "";
    private String payUrl;
    /**
     * Volatile because paid() runs on the WebView's JavaScript thread while onDestroy reads it on
     * the main thread.
     */
    private volatile boolean paid;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        product = getIntent().getStringExtra(Pay333.EXTRA_PRODUCT);
        if (product == null) {
            product = "";
        }
        Uri login = Uri.parse(metaString("miridor.loginUrl", "https://game.example/login"));
        // Keeps only scheme and authority, so a login URL with a path and a port such as host:8443
        // yields an origin that includes the port.
        origin = login.getScheme() + "://" + login.getAuthority();
        // Uri.encode escapes the product id so characters like spaces or & cannot break the query.
        payUrl = origin + "/nap?product=" + Uri.encode(product);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Exposed to page scripts as window.ShlPay for every page this WebView loads.
        webView.addJavascriptInterface(new Bridge(), "ShlPay");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (RETRY.equals(url)) {
                    view.loadUrl(payUrl);
                    return true;
                }
                // Chỉ ở trong trang nạp của chính ta; mọi chuyển hướng ra ngoài bị chặn.
                return !(url.equals(origin) || url.startsWith(origin + "/"));
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors on images or scripts are ignored; only a failed page load shows the
                // offline screen.
                if (request.isForMainFrame()) {
                    showOffline(view);
                }
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        webView.loadUrl(payUrl);
        Log.i(Pay333.TAG, "top-up WebView opened: " + origin + " product=" + product);
    }

    private void showOffline(WebView view) {
        String html = "<html><body style='font-family:sans-serif;text-align:center;padding-top:15%'>"
            + "<h2>Không kết nối được máy chủ nạp</h2><p>Kiểm tra mạng rồi thử lại.</p>"
            + "<p><a href='" + RETRY + "'>Thử lại</a></p></body></html>";
        // The origin is used as the base URL so the offline page counts as part of that origin.
        view.loadDataWithBaseURL(origin + "/", html, "text/html", "UTF-8", null);
    }

    private String metaString(String name, String fallback) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(
                getPackageName(), PackageManager.GET_META_DATA);
            String value = info.metaData == null ? null : info.metaData.getString(name);
            if (value != null && value.length() > 0) {
                return value;
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and closes the activity only when there is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    // Báo game kết quả nạp khi trang đóng.
    @Override
    protected void onDestroy() {
        // paid is set only through Bridge.paid, so closing without that call reports a cancel.
        if (paid) {
            Login333.notifyGame("onPaySuccess", new Object[] { "", product });
        } else {
            Login333.notifyGame("onPayCancel", new Object[] { "pay cancel" });
        }
        if (webView != null) {
            // The WebView is destroyed after the result is sent, and the field is nulled so back
            // presses during teardown just finish.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    // Cầu JS: cấp token phiên và mã sản phẩm cho trang, nhận báo đã nạp xong và yêu cầu đóng trang.
    public final class Bridge {
        @JavascriptInterface
        public String token() {
            String value = Login333.sessionToken();
            // A null token becomes an empty string for the page.
            return value == null ? "" : value;
        }

        @JavascriptInterface
        public String product() {
            return product;
        }

        @JavascriptInterface
        public void paid() {
            paid = true;
        }

        @JavascriptInterface
        public void close() {
            // JavaScript interface calls arrive off the main thread, so finish is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    finish();
                }
            });
        }
    }
}
