/*
 * Receives calls from the login page's JavaScript, which arrive on a WebView background thread,
 * and turns them into native actions: a completed login, opening Google sign-in in an external
 * browser, or closing the screen. Anything that touches the activity is posted to its UI thread.
 */
package com.miridor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

public final class LoginBridge {
    private final Activity activity;
    private final String origin;
    /**
     * Guarded by this object's lock; set once by the first accepted success and read by
     * LoginActivity.onDestroy.
     */
    private boolean completed;

    LoginBridge(Activity activity, String origin) {
        this.activity = activity;
        this.origin = origin;
    }

    boolean isCompleted() {
        synchronized (this) {
            return completed;
        }
    }

    @JavascriptInterface
    public void onLoginSuccess(String accountID, String sid, String displayName, String sessionToken) {
        // An incomplete result is dropped silently and leaves completed false, so the page can
        // call again.
        if (TextUtils.isEmpty(accountID) || TextUtils.isEmpty(sid) || TextUtils.isEmpty(displayName)) {
            return;
        }
        // Deliver only the first success.
        synchronized (this) {
            if (completed) {
                return;
            }
            completed = true;
        }
        Log.i(Login333.TAG, "LoginSuccess accountId=" + accountID);
        Login333.deliverSuccess(accountID, sid, displayName);
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void openExternal(String url) {
        // Only URLs under origin's /auth/google/start path are opened; anything else is ignored.
        if (url == null || !url.startsWith(origin + "/auth/google/start")) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // BROWSABLE restricts the match to apps that accept links opened from a
                    // browser.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.w(Login333.TAG, "openExternal failed: " + e);
                }
            }
        });
    }

    @JavascriptInterface
    public void close() {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Goes through onBackPressed, so close steps back in the page history when it can
                // instead of always finishing.
                activity.onBackPressed();
            }
        });
    }
}
