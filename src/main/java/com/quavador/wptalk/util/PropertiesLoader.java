/*
 * Loads a Properties set from a classpath resource. The name is resolved relative to this class,
 * and a leading "/" makes it absolute. When reading fails, the error is logged and an empty or
 * partly filled set is returned instead of an exception.
 */
package com.quavador.wptalk.util;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * Properties文件的加载类
 * 
 */
public class PropertiesLoader {

	private static String tag = "PropertiesLoader";

	public static Properties loadProperties(String name) {
		Properties props = new Properties();
		InputStream inputStream = null;
		try {

			inputStream = PropertiesLoader.class.getResourceAsStream(name);
			props.load(inputStream);

		} catch (Exception e) {
			Log.d(tag, "PropertiesLoader");
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				Log.d(tag, "PropertiesLoader");
			}

		}

		return props;

	}

}
