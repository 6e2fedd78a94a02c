/*
 * Game activity that prepares resources, loads the native libraries and starts the voice engine.
 * In onLoadNativeLibraries it compares the version in the copy of version.ini on the writable path
 * with the version.ini read with the packaged flag. When the two differ, it deletes the copied .so
 * files and then loads every library again through LibraryManager. Message 1 posted to
 * handleMessage initialises voice through JNILib.
 */
package com.pelverel.templateapplication;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.miridor.Boot333;
import com.snail.mobilesdk.core.log.Logger;
import com.pelverel.jni.JNILib;
import com.pelverel.libapplicationkit.ApplicationActivity;
import com.pelverel.libapplicationkit.ApplicationAdapter;
import com.pelverel.libapplicationkit.FileUtils;
import com.pelverel.libapplicationkit.IniReader;
import com.pelverel.libapplicationkit.LibraryManager;
import com.tencent.gcloud.voice.GCloudVoiceEngine;

import java.io.File;

public class MainActivity extends ApplicationActivity {

    /**
     * Built lazily by getNativeLibraries and then reused for both deleting and loading.
     */
    private String[] _nativeLibraries = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Boot333.prepare runs before the superclass onCreate, so its setup precedes everything
        // that method does.
        Boot333.prepare(this);
        super.onCreate(savedInstanceState);
        GCloudVoiceEngine voiceEngine = GCloudVoiceEngine.getInstance();
        // The voice engine is initialised only after the superclass setup has completed.
        voiceEngine.init(getApplicationContext(), this);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.d("MainActivity handleMessage: " + msg.what);
        switch (msg.what) {
            // Message 1 is the only one acted on; every other value is just logged.
            case 1:
                JNILib.initVoice(this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onLoadNativeLibraries() {
        String sdcardPath = ApplicationAdapter.getWritablePath();
        // Without an earlier version.ini on the writable path there is nothing to compare, so
        // deletion is skipped and loading goes ahead.
        if (new File(sdcardPath + "/version.ini").exists()) {
            try {
                IniReader iniOld = new IniReader(this, sdcardPath + "/version.ini", false);
                IniReader iniNew = new IniReader(this, "version.ini", true);
                String oldVersion = iniOld.getValue("app", "version");
                String newVersion = iniNew.getValue("app", "version");

                // 版本变化时删除旧的 so 库
                if (newVersion.compareTo(oldVersion) != 0) {

                    deleteSOLibrarys(sdcardPath);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs whether or not the comparison succeeded.
        loadSOLibrarys(sdcardPath);
    }

    private String[] getNativeLibraries() {
        if (_nativeLibraries == null) {
            // Libraries are loaded in this array order, so "app" is loaded after all the others.
            _nativeLibraries = new String[] {
                    "GCloudVoice",
                    "googlebreakpad",
                    "fmod",
                    "fmodstudio",
                    "devicemonitor",
                    "iconv",
                    "zbarjni",
                    "app"
            };
        }

        return _nativeLibraries;
    }

    private void loadSOLibrarys(String sdcardPath) {
        String[] nativeLibraries = getNativeLibraries();

        for (int i = 0; i < nativeLibraries.length; i++) {
            String name = nativeLibraries[i];
            // Each library is passed as its full path under dll, its lib*.so file name and its
            // bare name, for example "fmod" becomes dll/libfmod.so, libfmod.so and fmod.
            LibraryManager.loadFromSdCard(this, sdcardPath + "/dll/lib" + name + ".so", "lib" + name + ".so", name);
        }
    }

    /**
     * Clears each library from both the private "libs" directory and the dll folder on the
     * writable path.
     */
    private void deleteSOLibrarys(String sdcardPath) {
        String[] nativeLibraries = getNativeLibraries();

        for (int i = 0; i < nativeLibraries.length; i++) {
            deleteSo("lib" + nativeLibraries[i] + ".so");
        }

        for (int j = 0; j < nativeLibraries.length; j++) {
            FileUtils.deleteFile(sdcardPath + "/dll/lib" + nativeLibraries[j] + ".so");
        }
    }

    private void deleteSo(String fileName) {
        // getDir resolves the app's private "libs" directory; a failed delete is ignored.
        File soPath = getDir("libs", MODE_PRIVATE);
        File soPathFile = new File(soPath, fileName);
        if (soPathFile.exists())
            soPathFile.delete();
    }
}
