/*
 * Fills an AlertDialog supplied by the caller with a word-practice report instead of running as a
 * launched screen. The constructor stores its collaborators and calls initParams at once.
 * initParams reads weak words and average pronunciation and fluency scores from WordScoreDB, wires
 * the OK and Retry buttons, and starts an SMS request that sends a summary built by MessageSender.
 * The optional click listeners are read only when a button is pressed, so the setters work after
 * construction.
 */
package com.quavador.wptalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavador.wptalk.bean.SentScoreBean;
import com.quavador.wptalk.database.WordScoreDB;
import com.quavador.wptalk.http.HttpSendSms;
import com.quavador.wptalk.util.MessageSender;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 单词评测报告窗口
 * */
public class ReportActivity extends Activity
{
	/** Activity */
	private Activity activity = null;
	/** Dialog */
	private AlertDialog dialog = null;
	/** 单词分数数据库 */
	private WordScoreDB wordScoreDB = null;
	/** 教材名称 */
	private String bookName = null;
	/** 单元名称 */
	private String unitName = null;
	/** 单词列表名称 */
	private String partName = null;
	/** OK按钮 */
	private Button okButton;
	/** Retry按钮 */
	private Button retryButton;
	/** 整体发音测评 */
	private TextView overallText;
	/** 流利度测评 */
	private TextView fluencyText;
	/** 薄弱单词提示文本 */
	private TextView reportNoticeText;
	/** 薄弱单词外层布局 */
	private LinearLayout reportNoticeLayout;
	/** 调试TAG */
	private String tag = "ReportActivity";
	/** OK按钮的单击事件 */
	private View.OnClickListener okClickListener = null;
	/** Retry按钮单击事件 */
	private View.OnClickListener retryClickListener = null;
	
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
	
	/**
	 * 构造函数
	 * @param activity - Activity的实例
	 * @param dialog - Dialog的实例
	 * @param wordScoreDB - 单词分数数据库实例
	 * @param bookName - 教材名称
	 * @param unitName - 单元名称
	 * @param partName - 单词列表名称
	 * */
	public ReportActivity(Activity activity, AlertDialog dialog, WordScoreDB wordScoreDB, String bookName, String unitName, String partName)
	{
		this.activity = activity;
		this.dialog = dialog;
		this.wordScoreDB = wordScoreDB;
		this.bookName = bookName;
		this.unitName = unitName;
		this.partName = partName;
		initParams();
	}
	/** 初始化界面参数 */
	private void initParams()
	{
		dialog.getWindow().setContentView(R.layout.activity_report);
		reportNoticeText = (TextView)dialog.findViewById(R.id.reportNoticeText);
		// Asks the database for five weak words and joins them with ", " and no trailing
		// separator. For example, ["cat", "dog"] becomes "cat, dog".
		ArrayList<String> wordResultArr = wordScoreDB.getBadWords(5);
		if(wordResultArr.size() > 0)
		{
			String text = "";
			for(int i=0; i<wordResultArr.size(); ++i)
			{
				text += wordResultArr.get(i);
				if(i != wordResultArr.size()-1)
				{
					text += ", ";
				}
			}
			reportNoticeText.setText(text);
		}
		else
		{
			// With no weak words, the whole notice block is hidden instead of showing empty text.
			// The layout is looked up only in this branch.
			reportNoticeLayout = (LinearLayout)dialog.findViewById(R.id.reportNoticeLayout);
			reportNoticeLayout.setVisibility(View.GONE);
		}
		SentScoreBean bean = wordScoreDB.getSentAverage();
		overallText = (TextView)dialog.findViewById(R.id.overallText);
		fluencyText = (TextView)dialog.findViewById(R.id.fluencyText);
		Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/STXingkai.ttf");
		overallText.setTypeface(tf);
		// Both scores come from the same averaged bean and are shown as plain integers in the
		// asset font.
		overallText.setText(String.valueOf(bean.pron));
		fluencyText.setTypeface(tf);
		fluencyText.setText(String.valueOf(bean.fluency));
		okButton = (Button)dialog.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Log.d(tag, "okButton clicked");
				// The caller's listener runs first, then the dialog closes either way. Without a
				// listener, the button just closes it.
				if(okClickListener != null)
				{
					okClickListener.onClick(v);
				}
				dialog.dismiss();
			}
		});
		retryButton = (Button)dialog.findViewById(R.id.retryButton);
		retryButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Log.d(tag, "retryButton clicked");
				if(retryClickListener != null)
				{
					retryClickListener.onClick(v);
				}
				dialog.dismiss();
			}
		});
		int overall = bean.pron;
		int fluency = bean.fluency;
		MessageSender sender = new MessageSender(activity, bookName, unitName, partName, overall, fluency);
		String message = sender.getMessage();
		Log.d(tag, message);
		HttpSendSms httpSendSms = new HttpSendSms();
		httpSendSms.setOnTaskExecute(new HttpSendSms.OnTaskExecute(){
			@Override
			public void onPreExecute()
			{}
			@Override
			public void onPostExecute(String result)
			{
				// The reply is only logged; the report stays on screen whatever the SMS outcome.
				if("100012".equals(result))
				{
					Log.d(tag, "手机号码为空或者不是全为数字");
				}
				else
				{
					Log.d(tag, "Send sms response: " + result);
				}
			}
		});
		// Every space is removed from the message before it is sent.
		httpSendSms.execute(message.replaceAll(" ", ""));
	}
	
	/** 设置OK按钮的单击回调事件 */
	public void setOkClickListener(View.OnClickListener okClickListener)
	{
		this.okClickListener = okClickListener;
	}
	/** 设置Retry按钮的单击回调事件 */
	public void setRetryClickListener(View.OnClickListener retryClickListener)
	{
		this.retryClickListener = retryClickListener;
	}
}
