/*
 * Starts a SoapCount task for a book and use type and returns at once, so the request runs in the
 * background. Its listener only logs the reply, and bookId is passed first so it becomes the ware
 * ID.
 */
package com.quavador.wptalk.util;

import android.content.Context;
import android.util.Log;

import com.quavador.wptalk.soap.SoapCount;

public class CountUtil {

	private static final String tag = "CountUtil";
	
	
	public static void count(Context ctx , String bookId , String useType){
		
		SoapCount soap = new SoapCount(ctx);
		soap.setOnCountResult(new SoapCount.OnCountResult() {
			
			@Override
			public void onCountResultSuccess(String info) {
				Log.d(tag, "onCountResultSuccess:info =  " + info);
				
			}
			
			@Override
			public void onCountResultError(String error) {
				Log.d(tag, "onCountResultError:error = " + error);
				
			}
		});
		soap.execute(bookId, useType);
	}
	
}
