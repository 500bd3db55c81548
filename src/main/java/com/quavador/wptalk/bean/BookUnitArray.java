/*
 * Wraps a JSON array of book units, building a BookUnitObject from an element only when it is
 * requested by index.
 */
package com.quavador.wptalk.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课本单元目录信息的JSONArray的封装
 * 
 */
public class BookUnitArray {
	private JSONArray data;

	public BookUnitArray(JSONArray data) {
		this.data = data;
	}

	/**
	 * Returns null, after printing the stack trace, if the element is missing or is not an object.
	 */
	public BookUnitObject getBookUnit(int index) {
		BookUnitObject bookUnit = null;
		try {
			JSONObject bookUnitObject = data.getJSONObject(index);
			bookUnit = new BookUnitObject(bookUnitObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bookUnit;
	}

	public int length() {
		return data.length();
	}

}
