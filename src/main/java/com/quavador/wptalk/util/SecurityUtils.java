/*
 * Reversibly scrambles strings for local storage by XOR-ing their UTF-8 bytes with a repeating
 * 8-byte key and Base64-encoding the result. Decoding runs the same steps in reverse.
 */
package com.quavador.wptalk.util;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * 本地保存密码用的可逆编码：UTF-8字节与固定密钥异或后再Base64
 * decodeBySelf(encodeBySelf(s)) 等于 s
 */
public class SecurityUtils {

	private static String tag = "SecurityUtils";
	private static final byte[] KEY = { 0x57, 0x50, 0x54, 0x61, 0x6c, 0x6b, 0x2e, 0x13 };

	public static String encodeBySelf(String str) {
		if (str == null || str.length() == 0) {
			return "";
		}
		try {
			byte[] data = xor(str.getBytes("UTF-8"));
			// NO_WRAP keeps the output on a single line.
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			Log.d(tag, "encodeBySelf: " + e.getMessage());
			return "";
		}
	}

	/**
	 * 空值或无法解码的值返回""
	 */
	public static String decodeBySelf(String str) {
		if (str == null || str.length() == 0) {
			return "";
		}
		try {
			byte[] data = xor(Base64.decode(str, Base64.NO_WRAP));
			// Malformed UTF-8 after the XOR is replaced with substitute characters rather than
			// throwing.
			return new String(data, "UTF-8");
		} catch (IllegalArgumentException e) {
			// Base64.decode throws this for invalid input.
			Log.d(tag, "decodeBySelf: " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			Log.d(tag, "decodeBySelf: " + e.getMessage());
		}
		return "";
	}

	private static byte[] xor(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The key repeats every 8 bytes, e.g. byte 9 uses KEY[1]. XOR is its own inverse, so
			// one routine serves both directions.
			result[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
		}
		return result;
	}

}
