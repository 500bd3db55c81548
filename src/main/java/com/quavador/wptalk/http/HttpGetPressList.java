/*
 * Loads the publisher choices for one book with a signed form POST on a background thread and
 * passes the raw reply text to a listener. The book id comes from the first execute() argument.
 * The session and ticket come from UserAccount's static fields and are sent as a JSESSIONID cookie
 * and a ticketId field, next to a time-based md5Key. The UI-thread hooks forward to the listener
 * set by setOnTaskExecute, and the result is "" if the request throws.
 */
package com.quavador.wptalk.http;

import android.os.AsyncTask;
import android.util.Log;

import com.quavador.wptalk.database.UserAccount;
import com.quavador.wptalk.util.MD5;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 获取书籍的出版社列表（JSON数组，每项有textId和name）
 */
public class HttpGetPressList extends AsyncTask<String, Void, String>{
	
	public interface OnTaskExecute {
		public void onPreExecute();
		public void onPostExecute(String result);
	}
	
	private OnTaskExecute execute = null;
	private String tag = "HttpGetPressList";
	@Override
	protected String doInBackground(String... params) {
		// The first execute() argument is the book id, sent as productId; calling execute() with
		// no arguments throws ArrayIndexOutOfBoundsException in the background.
		String bookId = params[0];
		String sessionId = UserAccount.sessionId;
		String ticketId = UserAccount.ticketId;
    	// A null sessionId is formatted as "JSESSIONID=null".
    	String cookieValue = String.format(Locale.CHINA, "JSESSIONID=%s", sessionId); 
        String url="";
        String key="";
        String time="";  
        url = "http://courses.example/app/login/androidListPressAction.do"; //地址  
        Log.d(tag, url);
        time = System.currentTimeMillis()+"";
        Map<String,String> parmas = new HashMap<String,String>();  
        parmas.put("productId", bookId);
        // The hash input uses the same time string that is sent as time.
        key = MD5.get("YOUR_API_KEY"+time);  
        parmas.put("md5Key",key);
        parmas.put("time",time);
        parmas.put("ticketId", ticketId);
        Log.d(tag, "productId=" + bookId);
        Log.d(tag, "time=" + time);
  
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Cookie", cookieValue);
        
        // Form fields come out in HashMap iteration order.
        ArrayList<BasicNameValuePair> p_nameValuePairs = new ArrayList<BasicNameValuePair>();
        if (parmas != null) {
            Set<String> keys = parmas.keySet();
            Iterator<String> i = keys.iterator();
            while (i.hasNext()) {
                String key2 = i.next();
                p_nameValuePairs.add(new BasicNameValuePair(key2, parmas.get(key2)));
            }
        }
        
        // It is assigned only after a full read, so a caught exception leaves it "".
        String responseString = "";
        try {
            UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(p_nameValuePairs, "UTF-8");
            httpPost.setEntity(p_entity);
            // The status code is not checked, so an error body is returned as is.
            HttpResponse httpResponse = httpClient.execute(httpPost);
            InputStream inputStream = null;
            inputStream = httpResponse.getEntity().getContent();
            InputStreamReader inputStreamReader = new InputStreamReader(
                    inputStream);
            // The reader decodes with the platform default charset, and the loop below drops line
            // breaks.
            BufferedReader bufferedReader = new BufferedReader(
                    inputStreamReader, 8192);
            String bufferedStrChunk = null;
            StringBuilder stringBuilder = new StringBuilder();
            while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                stringBuilder.append(bufferedStrChunk);
             }
            bufferedReader.close();
            responseString = stringBuilder.toString ();
            Log.d(tag, responseString);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }  
        
		return responseString;
	}

	@Override
	protected void onPreExecute() {
        if(execute != null) {
        	execute.onPreExecute();
        }
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        // Called on the UI thread; the listener gets the same string doInBackground returned.
        if(execute != null) {
            execute.onPostExecute(result);
        }
        super.onPostExecute(result);
    }
    
    public void setOnTaskExecute(OnTaskExecute ex) {
        this.execute = ex;
    }

}
