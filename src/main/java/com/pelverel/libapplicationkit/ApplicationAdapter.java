/*
 * getWritablePath needs sActivity, which ApplicationActivity.onCreate sets. getMetaData reads one
 * manifest meta-data string and gives null when the package is not found or has no meta-data
 * bundle.
 */
package com.pelverel.libapplicationkit;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ApplicationAdapter {

	static Activity sActivity;

	// The writable folder without its trailing '/': the one Boot333 and DownLoadObb use.
	public static String getWritablePath() {
		String path = DownLoadObb.getResourcePath(sActivity);
		return path.substring(0, path.length() - 1);
	}

	public static String getMetaData(Activity activity, String name) {
		try {
			Bundle meta = activity.getPackageManager().getApplicationInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return meta == null ? null : meta.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
