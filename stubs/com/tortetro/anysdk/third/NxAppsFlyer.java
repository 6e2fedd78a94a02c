// Stand-in for the AppsFlyer attribution service, which is not here: it logs each event with its
// values.
package com.tortetro.anysdk.third;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

public final class NxAppsFlyer {
    private static final String TAG = "NxAppsFlyer";
    private static final NxAppsFlyer INSTANCE = new NxAppsFlyer();

    private NxAppsFlyer() {
    }

    public static NxAppsFlyer getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        Log.i(TAG, "init " + application.getPackageName());
    }

    public void onCreate(Activity activity) {
        Log.i(TAG, "create");
    }

    public void onFinishTutorial(Activity activity) {
        Log.i(TAG, "tutorial completion");
    }

    public void onRoleLevelUp(Activity activity, int level) {
        Log.i(TAG, "level " + level);
    }

    public void onBecomeVipUser(Activity activity) {
        Log.i(TAG, "vip user");
    }

    public void onRegistered(Activity activity, String account) {
        Log.i(TAG, "registration " + account);
    }

    public void onLogin(Activity activity) {
        Log.i(TAG, "login");
    }

    public void onPurchase(Activity activity, float revenue, String currency) {
        Log.i(TAG, "purchase " + revenue + " " + currency);
    }
}
