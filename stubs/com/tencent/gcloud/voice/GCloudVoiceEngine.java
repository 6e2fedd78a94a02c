// Stand-in for the GCloud voice engine, which is not here: it records and logs its init.
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class GCloudVoiceEngine {
    private static final GCloudVoiceEngine INSTANCE = new GCloudVoiceEngine();

    private GCloudVoiceEngine() {
    }

    public static GCloudVoiceEngine getInstance() {
        return INSTANCE;
    }

    public int init(Context context, Activity activity) {
        Log.i("GCloudVoice", "init " + context.getPackageName() + " for "
                + activity.getClass().getSimpleName());
        return 0;
    }
}
