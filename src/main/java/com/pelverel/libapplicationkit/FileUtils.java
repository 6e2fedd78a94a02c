/*
 * Deletes only regular files; directories and missing paths give false.
 */
package com.pelverel.libapplicationkit;

import java.io.File;

public class FileUtils {

	public static boolean deleteFile(String path) {
		File file = new File(path);
		return file.isFile() && file.delete();
	}
}
