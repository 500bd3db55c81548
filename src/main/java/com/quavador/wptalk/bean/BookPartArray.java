/*
 * Wraps a JSON array of dialogue parts, building a BookPartObject from an element only when it is
 * requested by index.
 */
package com.quavador.wptalk.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单元对话内容的JSONArray的封装
 * 
 */
public class BookPartArray {

	private JSONArray data;

	public BookPartArray(JSONArray data) {
		this.data = data;
	}

	/**
	 * Returns null, after printing the stack trace, if the element is missing or is not an object.
	 */
	public BookPartObject getBookPart(int index) {
		BookPartObject bookPart = null;
		try {
			JSONObject bookPartObject = data.getJSONObject(index);
			bookPart = new BookPartObject(bookPartObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bookPart;
	}

	public int length() {
		return data.length();
	}

}
