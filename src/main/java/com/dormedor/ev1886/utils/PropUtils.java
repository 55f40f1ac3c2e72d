/*
 * Loads ev1886.properties from the class path once, as the class initialises, and answers every
 * later lookup from that copy; with no such resource the set stays empty and every key reads null,
 * and a read error is only printed.
 */
package com.dormedor.ev1886.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The app's settings, read once from /ev1886.properties on the class path (UTF-8).
 */
public class PropUtils {
	private static final Properties props = load();

	private static Properties load() {
		Properties p = new Properties();
		InputStream is = PropUtils.class.getResourceAsStream("/ev1886.properties");
		if (is != null) {
			try {
				p.load(new InputStreamReader(is, "UTF-8"));
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return p;
	}

	public static String getProperty(String key) {
		return props.getProperty(key);
	}
}
