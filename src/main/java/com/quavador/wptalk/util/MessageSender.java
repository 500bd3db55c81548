/*
 * Builds a text message about a speaking result. getMessage fills the sms string resource with the
 * book name, the unit name, both scores and one comment. The comment is about the lower score, at
 * the level UnitUtil.getScoreLevel gives it. Each level has two resource variants picked at
 * random, so two calls with the same scores may give different text.
 */
package com.quavador.wptalk.util;

import android.app.Activity;
import android.util.Log;

import com.quavador.wptalk.R;

import java.util.Locale;

/**
 * @Package com.quavador.wptalk.util
 * @Description 发信息的内容
 */
public class MessageSender {

	private String bookName;
	private String unitName;
	private String partName;
	private int overall;
	private int fluency;
	private Activity activity;
	private String tag = "MessageSender";

	public MessageSender(Activity activity, String bookName, String unitName,
			String partName, int overall, int fluency) {
		super();
		this.activity = activity;
		this.bookName = bookName;
		this.unitName = unitName;
		this.partName = partName;
		this.overall = overall;
		this.fluency = fluency;
	}

	public String getMessage() {
		String smsFormat = activity.getResources().getString(R.string.sms);
		String content;
		// Ties go to overall: with overall 70 and fluency 70 the overall comment is used, and with
		// overall 85 and fluency 60 the fluency comment is used.
		if (overall <= fluency)
			content = getOverallComment(overall);
		else
			content = getFluencyComment(fluency);
		// The arguments are bookName, unitName, overall, fluency and the comment, in that order;
		// partName is only logged and is not part of the message.
		String message = String.format(Locale.CHINA, smsFormat, bookName, unitName,
				overall, fluency, content);
		Log.d(tag, "partName=" + partName);
		return message;
	}

	private String getOverallComment(int overall) {
		String content;
		// Math.random() is below 1, so random is 0 or 1, each about half the time.
		int random = (int) (Math.random() * 2);
		int level = UnitUtil.getScoreLevel(overall);
		if (level == 4) {
			if (random == 0)
				content = activity.getResources().getString(R.string.score_4_0);
			else
				content = activity.getResources().getString(R.string.score_4_1);
		} else if (level == 3) {
			if (random == 0)
				content = activity.getResources().getString(R.string.score_3_0);
			else
				content = activity.getResources().getString(R.string.score_3_1);
		} else if (level == 2) {
			if (random == 0)
				content = activity.getResources().getString(R.string.score_2_0);
			else
				content = activity.getResources().getString(R.string.score_2_1);
		} else {
			if (random == 0)
				content = activity.getResources().getString(R.string.score_1_0);
			else
				content = activity.getResources().getString(R.string.score_1_1);
		}
		return content;
	}

	private String getFluencyComment(int fluency) {
		String content;
		int random = (int) (Math.random() * 2);
		int level = UnitUtil.getScoreLevel(fluency);
		if (level == 4) {
			if (random == 0)
				content = activity.getResources().getString(
						R.string.fluency_4_0);
			else
				content = activity.getResources().getString(
						R.string.fluency_4_1);
		} else if (level == 3) {
			if (random == 0)
				content = activity.getResources().getString(
						R.string.fluency_3_0);
			else
				content = activity.getResources().getString(
						R.string.fluency_3_1);
		} else if (level == 2) {
			if (random == 0)
				content = activity.getResources().getString(
						R.string.fluency_2_0);
			else
				content = activity.getResources().getString(
						R.string.fluency_2_1);
		} else {
			if (random == 0)
				content = activity.getResources().getString(
						R.string.fluency_1_0);
			else
				content = activity.getResources().getString(
						R.string.fluency_1_1);
		}
		return content;
	}
}
