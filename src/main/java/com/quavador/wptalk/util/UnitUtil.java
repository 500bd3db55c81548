/*
 * Converts dp to pixels, buckets scores into levels and counts words.
 */
package com.quavador.wptalk.util;

import android.content.Context;

/**
 * 单位换算及分数等级
 */
public class UnitUtil {

	/**
	 * dip转为像素
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel, e.g. 3dp at density 1.5 is 4.5 + 0.5 = 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 分数等级：85及以上为4，70-84为3，55-69为2，55以下为1
	 */
	public static int getScoreLevel(int score) {
		if (score >= 85) {
			return 4;
		} else if (score >= 70) {
			return 3;
		} else if (score >= 55) {
			return 2;
		} else {
			return 1;
		}
	}

	/**
	 * 句子的单词数（以空白分隔）
	 */
	public static int getWordCount(String text) {
		// Trimming first stops a leading space from producing an empty first token; null text
		// throws.
		String trimmed = text.trim();
		if (trimmed.length() == 0) {
			return 0;
		}
		return trimmed.split("\\s+").length;
	}

}
