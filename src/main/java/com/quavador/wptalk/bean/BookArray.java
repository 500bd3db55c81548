/*
 * Wraps a JSON array of books, building a BookObject from an element only when it is requested by
 * index.
 */
package com.quavador.wptalk.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课本信息的JSONArray的封装
 * 
 */
public class BookArray {
	private JSONArray data;

	public BookArray(JSONArray data) {
		this.data = data;
	}

	/**
	 * Returns null, after printing the stack trace, if the element is missing or is not an object.
	 */
	public BookObject getBook(int index) {
		BookObject book = null;
		try {
			JSONObject bookObject = data.getJSONObject(index);
			book = new BookObject(bookObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return book;
	}

	public int length() {
		return data.length();
	}

}
