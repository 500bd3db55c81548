/*
 * Holds one book parsed from a JSON object, with a getter and setter for each field. The JSON
 * constructor reads the keys in a fixed order inside one try block, so the first missing or
 * mistyped key stops parsing and leaves that field and all later ones at their defaults (null, 0
 * or 0.0). The no-argument constructor builds an empty book to be filled through the setters.
 */
package com.quavador.wptalk.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课本信息的JSONObject的封装
 * 
 */
public class BookObject {

	private String bookId;
	private String bookName;
	private String imageUrl;
	private double bookPrice;
	private int bookMonth;
	private String bookBrief;
	private String warePriceId;

	/**
	 * Kept as the raw int from the JSON rather than as a boolean.
	 */
	private int isDefault;

	public BookObject() {
	}

	public BookObject(JSONObject jsonObject) {
		try {
			bookId = jsonObject.getString("bookId");
			bookName = jsonObject.getString("name");
			imageUrl = jsonObject.getString("imageUrl");
			bookPrice = jsonObject.getDouble("price");
			bookMonth = jsonObject.getInt("month");
			bookBrief = jsonObject.getString("brief");
			warePriceId = jsonObject.getString("warePriceId");
			isDefault = jsonObject.getInt("isDefault");
		} catch (JSONException e) {
			// The error is only printed, so callers get a partly filled book instead of an
			// exception.
			e.printStackTrace();
		}
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public double getBookPrice() {
		return bookPrice;
	}

	public void setBookPrice(double bookPrice) {
		this.bookPrice = bookPrice;
	}

	public int getBookMonth() {
		return bookMonth;
	}

	public void setBookMonth(int bookMonth) {
		this.bookMonth = bookMonth;
	}

	public String getBookBrief() {
		return bookBrief;
	}

	public void setBookBrief(String bookBrief) {
		this.bookBrief = bookBrief;
	}

	public String getWarePriceId() {
		return warePriceId;
	}

	public void setWarePriceId(String warePriceId) {
		this.warePriceId = warePriceId;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

}
