/*
 * Loads one native library and only logs the outcome. A file at sdPath is preferred: it is copied
 * under soName into the private "libs" folder and loaded by absolute path. Otherwise
 * System.loadLibrary(name) is used.
 */
package com.pelverel.libapplicationkit;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class LibraryManager {

	private static final String TAG = "LibraryManager";

	/**
	 * Loads the copy under dll/ when there is one, through the private "libs" folder; otherwise
	 * the packaged library.
	 */
	public static void loadFromSdCard(Activity activity, String sdPath, String soName, String name) {
		try {
			File sdFile = new File(sdPath);
			if (sdFile.isFile()) {
				File copy = new File(activity.getDir("libs", Activity.MODE_PRIVATE), soName);
				Files.copy(sdFile.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.load(copy.getAbsolutePath());
			} else {
				System.loadLibrary(name);
			}
			Log.i(TAG, "loaded " + soName);
		} catch (Throwable t) {
			// Reached for any Throwable, UnsatisfiedLinkError included, so a failed copy or load
			// never propagates to the caller.
			Log.e(TAG, "cannot load " + soName + ": " + t);
		}
	}
}
