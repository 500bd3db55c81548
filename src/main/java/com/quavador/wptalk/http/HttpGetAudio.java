/*
 * Downloads a sentence's audio bytes from the course server in the background. doInBackground
 * posts the audio path, ticket id, a timestamp and an MD5 key to a fixed URL with the session
 * cookie, and buffers the response body. The optional listener receives onPreExecute and then the
 * bytes, or null, on the UI thread.
 */
package com.quavador.wptalk.http;

import android.os.AsyncTask;
import android.util.Log;

import com.quavador.wptalk.database.UserAccount;
import com.quavador.wptalk.util.MD5;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 获取句子的音频数据（wav），失败时结果为null
 */
public class HttpGetAudio extends AsyncTask<String, Void, byte[]>{
	
	/**
	 * Both methods run on the UI thread; onPostExecute receives null on any failure.
	 */
	public interface OnTaskExecute {
		public void onPreExecute();
		public void onPostExecute(byte[] result);
	}
	
	private OnTaskExecute execute = null;
	private String tag = "HttpGetAudio";
	@Override
	protected byte[] doInBackground(String... params) {
		String audioPath = params[0];
		String sessionId = UserAccount.sessionId;
		String ticketId = UserAccount.ticketId;
    	// The session id becomes a JSESSIONID cookie; with no login it formats as the text "null".
    	String cookieValue = String.format(Locale.CHINA, "JSESSIONID=%s", sessionId); 
        String url="";
        String key="";
        String time="";  
        url = "http://courses.example/app/login/androidAudioAction.do"; //地址  
        Log.d(tag, url);
        time = System.currentTimeMillis()+"";
        Map<String,String> parmas = new HashMap<String,String>();  
        parmas.put("audioPath", audioPath);
        // md5Key is MD5.get of a fixed prefix joined to the same time string that is sent as time.
        key = MD5.get("YOUR_API_KEY"+time);  
        parmas.put("md5Key",key);
        parmas.put("time",time);
        parmas.put("ticketId", ticketId);
        Log.d(tag, "audioPath=" + audioPath);
        Log.d(tag, "time=" + time);
  
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Cookie", cookieValue);
        
        ArrayList<BasicNameValuePair> p_nameValuePairs = new ArrayList<BasicNameValuePair>();
        if (parmas != null) {
            Set<String> keys = parmas.keySet();
            Iterator<String> i = keys.iterator();
            while (i.hasNext()) {
                String key2 = i.next();
                // HashMap order is unspecified, so the form fields go out in no fixed order.
                p_nameValuePairs.add(new BasicNameValuePair(key2, parmas.get(key2)));
            }
        }
        
        byte[] audioData = null;
        try {
            UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(p_nameValuePairs, "UTF-8");
            httpPost.setEntity(p_entity);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // 只有200才是音频数据
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream inputStream = httpResponse.getEntity().getContent();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len = -1;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                inputStream.close();
                // A 200 response with an empty body still yields null, as do other status codes
                // and the caught IO failures below.
                if (outputStream.size() > 0) {
                    audioData = outputStream.toByteArray();
                }
            }
            Log.d(tag, "audio size=" + (audioData == null ? 0 : audioData.length));
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }  
        
		return audioData;
	}

	@Override
	protected void onPreExecute() {
        // execute() calls this synchronously, so a listener set after execute() misses it.
        if(execute != null) {
        	execute.onPreExecute();
        }
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(byte[] result) {
        // Receives null from every failure path in doInBackground.
        if(execute != null) {
            execute.onPostExecute(result);
        }
        super.onPostExecute(result);
    }
    
    /**
     * Set before execute() so that both callbacks reach the listener.
     */
    public void setOnTaskExecute(OnTaskExecute ex) {
        this.execute = ex;
    }

}
