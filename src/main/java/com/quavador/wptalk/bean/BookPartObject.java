/*
 * Parses one dialogue line from JSON into strings: its id, English and Chinese text, audio and
 * sort value. Both texts go through HTML decoding, so tags are dropped and entities become
 * characters. The first missing key stops parsing and leaves the later fields null.
 */
package com.quavador.wptalk.bean;

import android.text.Html;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单元对话内容的JSONObject的封装
 * 
 */
public class BookPartObject {
	private String partId;
	private String english;
	private String chinese;
	private String audio;
	private String sort;

	public BookPartObject(JSONObject partObject) {
		try {
			partId = partObject.getString("id");
			// 把弯引号替换成直引号
			english = partObject.getString("english")
					.replaceAll("[\u2018\u2019]", "'")
					.replaceAll("[\u201c\u201d]", "\"");
			// Quotes are straightened before HTML decoding, so entity-encoded quotes such as
			// &rsquo; come out curly.
			english = Html.fromHtml(english).toString();
			chinese = partObject.getString("chinese");
			// The Chinese text gets no quote replacement, only HTML decoding.
			chinese = Html.fromHtml(chinese).toString();
			audio = partObject.getString("audio");
			sort = partObject.getString("sort");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getPartId() {
		return partId;
	}

	public String getEnglish() {
		return english;
	}

	public String getChinese() {
		return chinese;
	}

	public String getAudio() {
		return audio;
	}

	public String getSort() {
		return sort;
	}
}
