/*
 * An activity whose only work, once the platform creates it, is to pass itself to
 * ObbDownloader.begin.
 */
package com.miridor;

import android.app.Activity;
import android.os.Bundle;

// The screen that ObbDownloader.start opens: it downloads the game data, then relaunches the game.
public final class ObbDownloadActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ObbDownloader.begin(this);
    }
}
