/*
 * Hashes a string's UTF-8 bytes with MD5 and formats the 16-byte digest as hex.
 */
package com.quavador.wptalk.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，返回32位小写十六进制字符串
 */
public class MD5 {

	private static String tag = "MD5";

	public static String get(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// & 0xff maps the signed byte to 0-255, so %02x prints two digits, e.g. -1 becomes
				// "ff".
				sb.append(String.format("%02x", digest[i] & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.d(tag, "get: " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			Log.d(tag, "get: " + e.getMessage());
		}
		// Reached only when MD5 or UTF-8 is unavailable.
		return "";
	}

}
