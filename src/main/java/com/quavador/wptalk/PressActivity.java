/*
 * Lets the user choose one press for a textbook from a JSON array passed in the starting intent
 * under "result", then saves the choice over HTTP. initParams parses the array and builds one
 * radio button per entry, and a listener records the checked button's position in selectedIndex.
 * The OK handler in bindEvent reads that entry's "textId" into pubId and sends it. When the server
 * answers "100008", it opens MainActivity, passing on the book id, name and flags from the
 * starting intent together with pubId. A non-cancelable progress dialog covers the request.
 */
package com.quavador.wptalk;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.quavador.wptalk.http.HttpSetBookPress;
import com.quavador.wptalk.util.UnitUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PressActivity extends BaseActivity
{
	private RadioGroup pressGroup;
	private Button okButton;
	private JSONArray pubArr = null;
	/**
	 * Filled from the chosen entry's "textId" just before the request is sent, and passed on to
	 * MainActivity when the save succeeds.
	 */
	private String pubId = null;
	/**
	 * -1 means nothing is chosen yet. Only the checked-change listener sets it, and the OK handler
	 * refuses to send while it is still -1.
	 */
	private int selectedIndex = -1;
	private ArrayList<RadioButton> buttonArr = new ArrayList<RadioButton>();
	/** 调试TAG */
	private String tag = "PressActivity";
	/** 是否为体验账户 */
	private boolean isExperience = false;
	/** 加载框 */
	private ProgressDialog loadingDialog = null;
	/** 教材ID */
	private String bookId;
	/** 教材名称 */
	private String bookName;
	/** 是否返回到单词列表 */
	private boolean isBackDetail = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_press);
		super.onCreate(savedInstanceState);
		initParams();
		bindEvent();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/** 初始化界面布局参数 */
	private void initParams()
	{
		Intent intent = getIntent();
		String result = intent.getStringExtra("result");
		isExperience = intent.getBooleanExtra("isExperience", false);
		bookId = intent.getStringExtra("bookId");
		bookName = intent.getStringExtra("bookName");
		isBackDetail = intent.getBooleanExtra("isBackDetail", false);
		try
		{
			pubArr = new JSONArray(result);
		}
		catch (Exception e)
		{
			// A missing or unreadable list shows no presses.
			pubArr = new JSONArray();
			e.printStackTrace();
		}
		pressGroup = (RadioGroup)findViewById(R.id.pressGroup);
		okButton = (Button)findViewById(R.id.okButton1);
		titleTopTextView.setText(R.string.press_setting);
		// Emptying both the group and the list keeps button i matched to array entry i, which the
		// index lookup depends on.
		pressGroup.removeAllViews();
		buttonArr.clear();
		for(int i=0; i<pubArr.length(); ++i)
		{
			// The button is inflated without a parent, so its size is set here: full width and 50
			// dp tall.
			RadioButton button = (RadioButton)getLayoutInflater().inflate(R.layout.radiobutton, null);
			int dip50 = UnitUtil.dip2px(this, 50);
			button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip50));
			String text = "";
			try
			{
				// An entry without "name" still gets a button, with empty text, so positions stay
				// aligned with pubArr.
				text = pubArr.getJSONObject(i).getString("name");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			button.setText(text);
			pressGroup.addView(button);
			buttonArr.add(button);
		}
		pressGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Finds the position by comparing view ids, which relies on each button having its
				// own id. If no id matches, selectedIndex keeps its previous value.
				for(int i=0; i<buttonArr.size(); ++i)
				{
					RadioButton button = buttonArr.get(i);
					if(button.getId() == checkedId)
					{
						selectedIndex = i;
						break;
					}
				}
				Log.d(tag, "selectedIndex=" + selectedIndex);
			}
		});
	}
	
	private void bindEvent()
	{
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if(isNetworkStateNormal(PressActivity.this))
				{
					if(selectedIndex == -1)
					{
						showAlert(R.string.press_select_one);
					}
					else
					{
						MobclickAgent.onEvent(PressActivity.this, "do_press_set");
						if(isNetworkStateNormal(PressActivity.this))
						{
							HttpSetBookPress ajax = new HttpSetBookPress();
							ajax.setOnTaskExecute(new HttpSetBookPress.OnTaskExecute(){
								@Override
								public void onPreExecute()
								{
									showLoadingDialog();
								}
								@Override
								public void onPostExecute(String result)
								{
									hideLoadingDialog();
									// Only the exact string "100008" counts as saved. Any other
									// reply, including null, shows the failure toast.
									if("100008".equals(result))
									{
										showAlert(R.string.press_save_success);
										Intent intent = new Intent();
										intent.setClass(PressActivity.this, MainActivity.class);
										intent.putExtra("bookId", bookId);
										intent.putExtra("pubId", pubId);
										intent.putExtra("bookName", bookName);
										intent.putExtra("isBackDetail", isBackDetail);
										Log.d(tag, "bookName=" + bookName);
										intent.putExtra("isExperience", isExperience);
										startActivity(intent);
									}
									else
									{
										showAlert(R.string.press_save_failed);
									}
								}
							});
							try
							{
								// Runs after the callback is attached but before execute, so
								// onPostExecute sees the new pubId. If the lookup fails, pubId
								// keeps its previous value (null on the first try) and that value
								// is sent.
								pubId = pubArr.getJSONObject(selectedIndex).getString("textId");
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							ajax.execute(pubId);
						}
					}
				}
			}
		});
		
		backTopButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// Goes straight to the base back handling; the override above does nothing more
				// than that.
				PressActivity.super.onBackPressed();
			}
		});
	}
	
	/** 显示加载框 */
	private void showLoadingDialog()
	{
		// At most one dialog exists at a time, because a call while one is showing does nothing.
		// hideLoadingDialog clears the field so the next request builds a fresh dialog.
		if(loadingDialog == null)
		{
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setCancelable(false);
			loadingDialog.setMessage(getString(R.string.now_saving_press));
			loadingDialog.show();
		}
	}
	/** 隐藏加载框 */
	private void hideLoadingDialog()
	{
		if(loadingDialog != null)
		{
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	/** 提醒消息框 */
	private void showAlert(int messageId)
	{
		// Uses the application context, so the toast does not depend on this activity's window
		// while MainActivity starts.
		Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
	}
}
