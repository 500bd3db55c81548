/*
 * Checks a signature on a background thread and reports one of three result codes through an
 * optional AsyncTaskExecute listener. doInBackground takes the result entry from its first
 * argument and splits off the signed content before &sign_type=. It then reads sign and sign_type
 * and, for RSA, asks the server through doCheck. onPostExecute hands the AsyncResult built from
 * the code to the listener on the main thread.
 */
package com.quavador.wptalk.http;

import android.os.AsyncTask;

import com.quavador.wptalk.alipay.BaseHelper;
import com.quavador.wptalk.common.AsyncResult;
import com.quavador.wptalk.common.AsyncTaskExecute;
import com.quavador.wptalk.util.HttpUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 验证签名
 */
public class HttpCheckSign extends AsyncTask<Object, Void, AsyncResult> {
    /**
     * 无效参数
     */
    public static final int RESULT_INVALID_PARAM    = 0x00;
    /**
     * 签名检查失败
     */
    public static final int RESULT_CHECK_SIGN_FAILED = 0x01;
    /**
     * 签名检查成功
     */
    public static final int RESULT_CHECK_SIGN_SUCCEED = 0x02;
    
    private AsyncTaskExecute asyncTaskExecute = null;

    @Override
    protected AsyncResult doInBackground(Object... params) {
        int retVal;
        AsyncResult result;

        String content = params[0].toString();

        // Starts as success and is lowered only by a failed or non-RSA check. Any exception below
        // replaces it with RESULT_INVALID_PARAM.
        retVal = RESULT_CHECK_SIGN_SUCCEED;
        try {
            // 解析出result
            JSONObject objTemp = BaseHelper.string2JSON(content, ";");
            String temp = objTemp.getString("result");
            // Drops the first and last characters, so a 7-character value keeps characters 1 to 5.
            // A value shorter than 2 characters throws and ends as RESULT_INVALID_PARAM.
            temp = temp.substring(1, temp.length() - 1);
            
            // 截取待验签数据
            int iSignContentEnd = temp.indexOf("&sign_type=");
            String signContent = temp.substring(0, iSignContentEnd);
            
            // 解析sign和sign_type
            JSONObject objResult = BaseHelper.string2JSON(temp, "&");
            String signType = objResult.getString("sign_type").replace("\"", "");
            String sign = objResult.getString("sign").replace("\"", "");
            // Only RSA, in any letter case, goes to the server; every other sign type counts as a
            // failed check.
            if(signType.equalsIgnoreCase("RSA")) {
                boolean bRet = doCheck(sign, signContent);

                if (bRet == false) {
                    retVal = RESULT_CHECK_SIGN_FAILED;
                }
            } else {
                retVal = RESULT_CHECK_SIGN_FAILED;
            }
            
            result = new AsyncResult(retVal);
        } catch (Exception e) {
            e.printStackTrace();
            retVal = RESULT_INVALID_PARAM;
            
            result = new AsyncResult(retVal);
        }

        return result;
    }
    
    /**
     * Posts URL-encoded sign and content through HttpUtil.post and returns true only when the
     * reply equals true exactly. Its exceptions reach the catch in doInBackground.
     */
    private boolean doCheck(String sign, String content) throws Exception {
        boolean bResult = false;
        String result = "";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sign", URLEncoder.encode(sign, "utf-8"));
        params.put("content", URLEncoder.encode(content, "utf-8"));

        result = HttpUtil.post("/account/checkSign.htm", params);
        
        bResult = "true".equals(result);
        
        return bResult;
    }

    @Override
    protected void onPreExecute() {
        if (asyncTaskExecute != null) {
            asyncTaskExecute.onPreExecute();
        }
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(AsyncResult result) {
        if (asyncTaskExecute != null) {
            asyncTaskExecute.onPostExecute(result);
        }
        super.onPostExecute(result);
    }

    public void setAsyncTaskExecute(AsyncTaskExecute execute) {
        this.asyncTaskExecute = execute;
    }
}
