/*
 * Wraps a native scoring engine. The static auth call marks the process as authorized, adds the
 * accepted core types to a shared map when both keys are non-null, and posts a log record on a
 * background thread. The constructor requires auth to have been called and the requested coreType
 * to be in that map, then gets an engine handle from EngineUtils, either cached or new. The caller
 * then runs start, feed one or more times and finish for each utterance, and destroy at the end;
 * each call passes the handle to Score.
 */
package com.quavador.android.score;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quavador.android.core.Score;
import com.quavador.android.exception.AiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AiScore {
    
    private static final String TAG = AiScore.class.getName();
    
    /**
     * Static and shared by all instances. Auth clears it on every call, whatever keys it gets, so
     * the constructor checks only that auth ran, not that it returned 0.
     */
    private static boolean UN_AUTH = true;
    /**
     * Only the keys matter: the constructor tests containsKey and never reads the values. Auth
     * fills the map only when both keys are non-null, so after a failed first auth the map is
     * empty and every coreType is rejected.
     */
    private static Map<String, Object> AUTHORIZATIOINED = new HashMap<String, Object>();
    
    /**
     * Read from the constructor parameters; destroy uses it to release the handle either through
     * the shared cache or directly.
     */
    private boolean cacheEngine = false;
    /**
     * Native handle, where 0 means none attached; the constructor throws on any value <= 0.
     */
    private long engine = 0;
    private boolean started = false;
    
    /**
     * Posts one log map as a url-encoded form field "log" holding its JSON. It runs on its own
     * thread so auth returns without waiting on the network; any exception is printed and dropped.
     */
    private static class LogSender extends Thread {
        private String url;
        private Map<String, Object> log;
        
        public LogSender(String url, Map<String, Object> log) {
            this.url = url;
            this.log = log;
        }
        
        public void run() {
            log.put("logType", "INSTANCELOG");
            log.put("source", "SDK_ANDROID");
            log.put("logEvent", "SDK_START");
            // A random UUID without its four dashes, giving 32 hex characters.
            log.put("logId", UUID.randomUUID().toString().replaceAll("-", ""));
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                //将log对象转换为json串
                JSONObject obj = new JSONObject(log);
                //将json转换为字符串
                nameValuePairs.add(new BasicNameValuePair("log", obj.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httppost);
                
                // The reply is only written to the debug log; it has no effect on the auth result.
                String resultJson = EntityUtils.toString(response.getEntity(), "UTF-8");
                
                Log.d("Log", resultJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * 授权
     * 
     * @param androidApplication
     * @param appKey
     * @param secretKey
     * @return 0 授权成功，-1 无授权。
     */
    public static int auth(Application androidApplication, String appKey, String secretKey) {
        UN_AUTH = false;// after auth
        TelephonyManager tm = (TelephonyManager)androidApplication.getSystemService(Context.TELEPHONY_SERVICE);// 获取sim卡的信息以及设备信息
        JSONObject resultJSON = null;
        // 封装要发送返回的属性
        Map<String, String> authInfo = new HashMap<String, String>();
        String deviceId = tm.getDeviceId();
        authInfo.put("deviceId", deviceId);
        String simSerialNumber = tm.getSimSerialNumber();// 卡串号
        authInfo.put("simSerialNumber", simSerialNumber);
        String phoneType = tm.getPhoneType() + "";
        authInfo.put("phoneType", phoneType);
        authInfo.put("applicationId", appKey);
        authInfo.put("secretKey", secretKey);
        // Stays -1 unless both keys are non-null; no server reply is consulted, so resultJSON
        // stays null.
        int authResult = -1;
        if (appKey != null && secretKey != null) {
            AUTHORIZATIOINED.put("eng.wrd.splp", true);
            AUTHORIZATIOINED.put("eng.snt.splp", true);
            AUTHORIZATIOINED.put("eng.snt.splp.hance", true);
            AUTHORIZATIOINED.put("eng.rec.splp", true);
            authResult = 0;
        }
        // 封装发送的log日志样式
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("auth", authResult);
        jsonMap.put("serverResult", resultJSON);
        jsonMap.putAll(authInfo);
        // The secret key is copied in by putAll and removed right after, so it is not part of the
        // posted log.
        jsonMap.remove("secretKey");
        new LogSender("http://log.vendor.example/sdk-monitor/sdklog", jsonMap).start();
        return authResult;
    }
    
    /**
     * create an engine
     * 
     * @param androidApplication
     * @param parameters , config parameters
     *            <li>coreType -- 识别类型</li>
     *            <li>resourceDir -- 资源文件的存储路径</li>
     *            <li>cacheEngine -- boolean 是否要cache识别引擎</li>
     */
    public AiScore(Application androidApplication, JSONObject parameters) {
        // Auth must run first in the process; UN_AUTH is static, so one auth call covers all later
        // instances.
        if (UN_AUTH) {
            throw new AiException("You may call AiScore.auth(Application androidApplication, String appKey, String secretKey) first!");
        }
        String engineType = null;
        String resourceDir = null;

        try {
            // Only coreType is required; a missing resourceDir stays null so EngineUtils picks a
            // default, and cacheEngine keeps its false default.
            if (parameters.has("coreType")) {
                engineType = parameters.getString("coreType");
            }

            if (parameters.has("resourceDir")) {
                resourceDir = parameters.getString("resourceDir");
            }
            
            if (parameters.has("cacheEngine")) {
                cacheEngine = parameters.getBoolean("cacheEngine");
            }
        } catch (JSONException e) {
            throw new AiException("JSONException, bad content of parameters");
        }

        if (engineType == null) {
            throw new AiException("No coreType found in parameters");
        }

        // 判断是否授权
        if (!AUTHORIZATIOINED.containsKey(engineType)) {
            throw new AiException("CoreType is unavailable!");
        }

        // A cached engine is shared by every instance that asks for the same coreType.
        if (cacheEngine) {
            engine = EngineUtils.getCachedEngine(androidApplication, resourceDir, engineType);
        } else {
            engine = EngineUtils.createEngine(androidApplication, resourceDir, engineType);
        }

        // EngineUtils returns 0 when creation threw, so this also covers a missing library, an
        // expiry or a failed extraction.
        if (engine <= 0) {
            Log.e(TAG, "Engine create error with error id [" + engine + "] configuration [" + engineType + "]");
            throw new AiException("Engine create error with id code [" + engine + "] configuration [" + engineType
                    + "]");
        }

        Log.d(TAG, "Engine created [" + engine + "] of type [" + engineType + "]");
    }

    /**
     * is this AiEngine started?
     * 
     * @return true if started
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * set the engine
     * 
     * @param engine
     */
    public void setEngine(long engine) {
        this.engine = engine;
    }

    /**
     * start an engine
     * 
     * @param parameters
     */
    public void start(JSONObject parameters) {
        // Only checks that a handle exists; it does not check whether a previous start is still
        // unfinished.
        if (engine == 0) {
            throw new AiException("No engine attached.");
        }

        try {
            // refText is required: getString throws JSONException when it is missing, which is
            // turned into AiException below. rank defaults to 100 and isRef to true.
            String refText = parameters.getString("refText");

            int rank = 100;
            if (parameters.has("rank")) {
                rank = parameters.getInt("rank");
            }

            boolean isRef = true;
            if (parameters.has("isRef")) {
                isRef = parameters.getBoolean("isRef");
            }

            int ret = Score.start(engine, refText, isRef, rank);

            if (ret != 0) {
                throw new AiException("Can not start engine, return " + ret + ".");
            }

            // Set only after the native start returns 0.
            started = true;
            Log.d(TAG, "Start engine use parameters: " + parameters.toString());
        } catch (JSONException e) {
            throw new AiException("JSONException, bad parameter parameters");
        }
    }

    /**
     * feed data to engine
     * 
     * @param data
     */
    public void feed(byte[] data) {
        // Any non-zero native return is raised as AiException after an error log.
        int ret = Score.feed(engine, data);

        if (ret != 0) {
            Log.e(TAG, "Feed data to engine failed.");
            throw new AiException("Feed data to engine failed, return " + ret + ".");
        }
    }

    /**
     * finish, call after feed data to this engine finished
     * 
     * @return json string
     */
    public String finish() {
        String json = _finish();
        // Cleared once the native result is returned, so isStarted is false between utterances.
        started = false;
        return json;
    }

    /**
     * destroy an engine
     */
    public void destroy() {
        // Must match how the handle was obtained, so a cached handle is also dropped from the
        // EngineUtils map.
        if (cacheEngine) {
            EngineUtils.deleteCachedEngine(engine);
        } else {
            EngineUtils.deleteEngine(engine);
        }
    }

    private String _finish() {
        return Score.finish(engine);
    }
}
