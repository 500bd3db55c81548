/*
 * Parses one entry of a book's unit list from JSON and HTML-decodes the Chinese and English names.
 * The unit counts as a trial unit only when shidu reads as the string "1". Any other value, or a
 * parse error before that point, leaves shixue false. Parsing stops at the first missing key, so
 * the later fields keep their defaults.
 */
package com.quavador.wptalk.bean;

import android.text.Html;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课本单元目录信息的JSONObject的封装
 * 
 */
public class BookUnitObject {

	private String bookId;
	private String unitId;
	private String nameCN;
	private String nameEN;
	private String number;
	private boolean shixue = false;

	public BookUnitObject(JSONObject jsonObject) {
		try {
			bookId = jsonObject.getString("bookId");
			unitId = jsonObject.getString("id");
			nameCN = jsonObject.getString("name_cn");
			nameCN = Html.fromHtml(nameCN).toString();
			nameEN = jsonObject.getString("name_en");
			nameEN = Html.fromHtml(nameEN).toString();
			number = jsonObject.getString("number");
			String s = jsonObject.getString("shidu");
			Log.d("BookUnitObject", "s=" + s);
			// Putting the constant first also handles a null value without throwing.
			if ("1".equals(s)) {
				shixue = true;
			}
			Log.d("BookUnitObject", "shixue=" + shixue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getBookId() {
		return bookId;
	}

	/**
	 * 单元ID
	 * 
	 */
	public String getUnitId() {
		return unitId;
	}

	/**
	 * 单元名称（中文）
	 * 
	 */
	public String getNameCN() {
		return nameCN;
	}

	/**
	 * 单元名称（英文）
	 * 
	 */
	public String getNameEN() {
		return nameEN;
	}

	/**
	 * 单元序号
	 * 
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * 是否为试学单元（shidu 为 "1" 时为 true）
	 * 
	 */
	public boolean isShixue() {
		return shixue;
	}

}
