/*
 * The constructor parses the whole file into one map keyed "section.key", so getValue is a plain
 * lookup. The stream is closed before construction returns, even when reading fails.
 */
package com.pelverel.libapplicationkit;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an ini file, from the assets or from a path: "[section]" lines and "key=value" lines.
 */
public class IniReader {

	private final Map<String, String> values = new HashMap<String, String>();

	public IniReader(Context context, String name, boolean fromAssets) throws IOException {
		InputStream input = fromAssets ? context.getAssets().open(name) : new FileInputStream(name);
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
		try {
			String section = "";
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim();
					continue;
				}
				int separator = line.indexOf('=');
				// Lines with no '=' or a leading '=' are skipped, and the first '=' splits, so
				// "a=b=c" stores "b=c" under key a. A repeated key keeps its last value, and keys
				// before any header are stored as ".key".
				if (separator > 0) {
					values.put(section + "." + line.substring(0, separator).trim(),
							line.substring(separator + 1).trim());
				}
			}
		} finally {
			reader.close();
		}
	}

	public String getValue(String section, String key) {
		return values.get(section + "." + key);
	}
}
