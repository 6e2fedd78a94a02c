/*
 * Builds expansion file names such as "main.3.<package>.obb" for version 3. It also checks whether
 * that file in Boot333.obbDirectory has exactly the expected byte length, optionally deleting one
 * whose length differs.
 */
package com.pelverel.libapplicationkit;

import android.content.Context;

import com.miridor.Boot333;

import java.io.File;

public class Helpers {

	public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
	}

	public static boolean doesFileExist(Context context, String fileName, long fileSize,
			boolean deleteFileOnMismatch) {
		File file = new File(Boot333.obbDirectory(context), fileName);
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}
}
