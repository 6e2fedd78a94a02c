/*
 * Creation stores the activity in two static slots and starts a looper thread that runOnGLThread
 * posts to. It then runs the library hook, ChannelUtils.AutoSelectLanguage and the boot-data
 * check, in that order. ObbDownloader.start runs only when DownLoadObb.isSupportObb is true and
 * DownLoadObb.downLoadObb returns false. Subclasses override handleMessage for main-thread
 * messages and onLoadNativeLibraries to load libraries.
 */
package com.pelverel.libapplicationkit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.miridor.ObbDownloader;

/**
 * Base of the game activity: remembers it for the engine, owns the game thread, loads the native
 * libraries, picks the first-run language and makes sure the boot data is there.
 */
public class ApplicationActivity extends Activity {

	private static ApplicationActivity sContext;

	private HandlerThread mGLThread;
	private Handler mGLHandler;

	// Messages the engine sends to the UI thread arrive in handleMessage.
	protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			ApplicationActivity.this.handleMessage(msg);
		}
	};

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		ApplicationAdapter.sActivity = this;
		mGLThread = new HandlerThread("GLThread");
		mGLThread.start();
		mGLHandler = new Handler(mGLThread.getLooper());

		onLoadNativeLibraries();
		ChannelUtils.AutoSelectLanguage(this);
		if (DownLoadObb.isSupportObb(this) && !DownLoadObb.downLoadObb(this)) {
			ObbDownloader.start(this);
		}
	}

	@Override
	protected void onDestroy() {
		// quitSafely still runs posts that are already due, then ends the thread; posts made later
		// through runOnGLThread are dropped.
		mGLThread.quitSafely();
		super.onDestroy();
	}

	public void runOnGLThread(Runnable runnable) {
		mGLHandler.post(runnable);
	}

	public void handleMessage(Message msg) {
	}

	protected void onLoadNativeLibraries() {
	}
}
