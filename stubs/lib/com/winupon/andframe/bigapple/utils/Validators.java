// Stand-in for com.winupon.andframe.bigapple.utils.Validators (bigapple library): the checks the app calls.
package com.winupon.andframe.bigapple.utils;

import java.util.regex.Pattern;

public class Validators {

	private static final Pattern NUMBER = Pattern.compile("[0-9]+");
	private static final Pattern ALPHANUMERIC = Pattern.compile("[A-Za-z0-9]+");

	// null 或只含空白时为空
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	// 全部是数字(0-9)，至少一位
	public static boolean isNumber(String str) {
		return str != null && NUMBER.matcher(str).matches();
	}

	// 全部是英文字母或数字，至少一位
	public static boolean isAlphanumeric(String str) {
		return str != null && ALPHANUMERIC.matcher(str).matches();
	}
}
