/*
 * Shows the trade number and amount from a successful payment result passed in the data extra,
 * then leads on to MyCourseActivity. initialize logs an analytics event, then reads fields through
 * getResult, which parses the extra into a JSONObject, and getValue. bindEvent wires the single
 * button, which opens the course list and finishes this screen.
 */
package com.quavador.wptalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quavador.wptalk.alipay.BaseHelper;
import com.quavador.wptalk.common.AppException;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSuccActivity extends Activity {
	private Button btnLookCourse;
	private TextView tvTradeNo, tvTotal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_succ);
		this.initialize();
		this.bindEvent();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Skipping the default handling means the back key does not leave this screen; the button
		// is the way on.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void initialize(){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("state", "true"); //点击字段  
		//统计事件
		MobclickAgent.onEvent(this, "do_order_success", map); 
		
		this.btnLookCourse = (Button)this.findViewById(R.id.pay_btn_look);
		this.tvTradeNo = (TextView)this.findViewById(R.id.pay_tv_trade_no);
		this.tvTotal = (TextView)this.findViewById(R.id.pay_tv_pay_total);
		
		try {
			final JSONObject data = getResult();

			StringBuffer sbTradeNo = new StringBuffer(getValue(data, "out_trade_no"));
			
			// Breaks the trade number onto a second line after its 16th character; a shorter value
			// throws and ends in the toast below.
			sbTradeNo.insert(16, "\n");
			
			this.tvTradeNo.setText(sbTradeNo);
			this.tvTotal.setText(getValue(data, "total_fee") + "元");
			
		} catch (Exception e) {
			AppException.all(e).makeToast(this);
		}
	}
	
	private void bindEvent(){
		this.btnLookCourse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(OrderSuccActivity.this,"myCourse"); 
				
				Intent intent = new Intent();
				intent.setClass(OrderSuccActivity.this, MyCourseActivity.class);
				OrderSuccActivity.this.startActivity(intent);
			    
				OrderSuccActivity.this.finish();
				
			}
		});
		
	}
    
	
	private String getValue(JSONObject data, String key) throws JSONException {
    	final String value = data.getString(key);
    	
    	// Strips double quotes, e.g. "12.00" becomes 12.00.
    	return value == null ? "" : value.replace("\"", "");
    }

	
    private JSONObject getResult() throws JSONException {
    	final Intent intent = getIntent();
		
		String strResult = intent.getStringExtra("data");
		
		// The raw result is parsed with ';' as separator. Its result entry, with its first and
		// last characters dropped, is parsed again with '&', e.g. {a=1&b=2} becomes a=1&b=2 first.
		JSONObject jsonResult = BaseHelper.string2JSON(strResult, ";");
		
		String strSignedData = jsonResult.getString("result");
		
		JSONObject jsonSignedData = BaseHelper.string2JSON(
				strSignedData.substring(1, strSignedData.length() - 1),
				"&");
		
		return jsonSignedData;
    }
	
}
