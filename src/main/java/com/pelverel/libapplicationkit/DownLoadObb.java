/*
 * Helpers for the expansion (OBB) file and the resource directory. The expansion file name is
 * derived from getVersionCode, and the resource check is handed to Boot333.ensureResources.
 */
package com.pelverel.libapplicationkit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.miridor.Boot333;

import java.io.IOException;

/**
 * OBB 获取和下载辅助类
 */
public class DownLoadObb {

	/**
	 * 验证扩展包
	 */
	private static boolean expansionFilesDelivered(Context context) {
		String fileName = Helpers.getExpansionAPKFileName(context, true,
				getVersionCode((Activity) context));
		long fileSize = 0;
		try {
			String tempSize = new IniReader(context, "version.ini", true).getValue("app", "obbSize");
			if (tempSize != null && !"".equals(tempSize)) {
				fileSize = Long.valueOf(tempSize);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (!Helpers.doesFileExist(context, fileName, fileSize, false))
			return false;
		return true;

	}

	/**
	 * 读取 meta-data 中 isSupportObb 的值
	 */
	public static boolean isSupportObb(Context context) {
		boolean bl = false;
		if (context != null) {
			PackageManager packageManager = context.getPackageManager();
			try {
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				if (applicationInfo != null && applicationInfo.metaData != null) {
					bl = applicationInfo.metaData.getBoolean("isSupportObb");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return bl;
	}

	/**
	 * 获取obb名称
	 */
	public static String getObbName(Activity activity) {
		return Helpers.getExpansionAPKFileName(activity, true,
				getVersionCode(activity));
	}

	/**
	 * 获取存储资源的路径
	 */
	public static String getResourcePath(Context context) {
		// Prefers the app's external files directory; when that is unavailable it uses
		// "snailfiles" under internal storage, and both results end with a slash.
		return context.getExternalFilesDir(null) != null ? (context
				.getExternalFilesDir(null).getAbsolutePath()+ "/")
				: (context.getFilesDir().getAbsolutePath() + "/snailfiles/");
	}

	/**
	 * 检查资源
	 */
	public static boolean downLoadObb(Activity activity) {
		return Boot333.ensureResources(activity);
	}

	/**
	 * 获取版本号
	 */
	public static int getVersionCode(Activity activity) {
		return 102;
	}
}
