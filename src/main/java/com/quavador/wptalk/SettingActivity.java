/*
 * Settings screen for the pass score (one of 60, 70, 80, 90), one of three background images,
 * logging out and opening a list of more apps. Both the score and the background live in ConfigDB.
 * initParams reads the saved values and reflects them in the views, and every tap writes the new
 * value back at once. Choosing a background also applies it to this screen's layout through
 * Config. Pressing back asks for confirmation before calling exitApp.
 */
package com.quavador.wptalk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavador.wptalk.database.ConfigDB;
import com.quavador.wptalk.database.UserAccount;
import com.quavador.wptalk.util.Config;
import com.umeng.analytics.MobclickAgent;

/** 设置Activity */
public class SettingActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Position in this array matches the index setPassScore uses for its marker views and for
	 * intList, and the four score rows pass 0 to 3.
	 */
	private static final String[] scoreList = new String[]{"60", "70", "80", "90"};
	/** 申明组件：视图和按钮 */
	private ImageButton bg1Button,bg2Button,bg3Button;
	/** 相对布局*/
	private RelativeLayout bgLayout;
	private LinearLayout loginout;
	private LinearLayout more_apps;
	private TextView score_60, score_70,score_80,score_90;
	private TextView scoreView_60, scoreView_70,scoreView_80,scoreView_90;

	/**定义数据库参数*/
	private ConfigDB configDB;
	
	/** 调试TAG */
	private String tag = "SettingActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(tag, "onCreate");
		setContentView(R.layout.activity_setting);
		super.onCreate(savedInstanceState);
		initTop();
		initParams();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is shown.
		return false;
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
	
	@Override
	public void onBackPressed()
	{
		Log.d(tag, "SettingActivity");
		// Back never finishes the screen directly. Only the positive button calls exitApp, and the
		// negative button just closes the dialog.
		new AlertDialog.Builder(this)
		.setTitle(R.string.exit_tip)
		.setMessage(R.string.exit_confirm)
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				exitApp();
			}
		})
		.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		})
		.show();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**设置顶部*/
	private void initTop()
	{
		// 隐藏返回按钮
		backTopButton.setVisibility(View.INVISIBLE);
		// 设置标题
		titleTopTextView.setText(R.string.setting);
	}
	/**参数初始化*/
	private void initParams()
	{
		//定义一个数据库
		configDB = new ConfigDB(this);	

		// 查找已保存的及格分在列表中的位置
		int passScore = configDB.getPassScore();
		// A saved 80 gives index 2, so the marker under 80 shows. A saved value outside the list
		// leaves the markers as the layout has them and writes nothing.
		int index = -1;
		for(int i = 0; i < scoreList.length; i++)
		{
			if(scoreList[i].equals(String.valueOf(passScore)))
			{
				index = i;
				break;
			}
		}
		if(index != -1)
		{
			// This runs before the other views are looked up, which works because setPassScore
			// finds its own views. It also writes the same score back to ConfigDB.
			setPassScore(index);
		}
		//设置背景布局
		bgLayout = (RelativeLayout)findViewById(R.id.bgLayout);
		// 组件与id匹配
		
		bg1Button = (ImageButton)findViewById(R.id.bg1Button);
		bg2Button = (ImageButton)findViewById(R.id.bg2Button);
		bg3Button = (ImageButton)findViewById(R.id.bg3Button);
		loginout = (LinearLayout)findViewById(R.id.loginout);
		more_apps= (LinearLayout)findViewById(R.id.more_apps);
		score_60= (TextView)findViewById(R.id.pass_score_60);
		score_70= (TextView)findViewById(R.id.pass_score_70);
		score_80= (TextView)findViewById(R.id.pass_score_80);
		score_90= (TextView)findViewById(R.id.pass_score_90);
			
		// 未登录则隐藏退出按钮
		if(UserAccount.accountId == null)
		{
			loginout.setVisibility(View.INVISIBLE);
		}
		else
		{
			loginout.setVisibility(View.VISIBLE);
		}
		// 显示已经选中的背景
		if(configDB.getBackgroundIndex()==0)
		{
			// 设置第一个背景按钮被选中
			setSelectedButton(bg1Button);
		}
		else if (configDB.getBackgroundIndex()==1) 
		{
			// 设置第二个背景按钮被选中
			setSelectedButton(bg2Button);	
		}
		else if (configDB.getBackgroundIndex()==2)
		{
			// 设置第三个背景按钮被选中
			setSelectedButton(bg3Button);	
		}
		// 监听
		bg1Button.setOnClickListener(this);
		bg2Button.setOnClickListener(this);
		bg3Button.setOnClickListener(this);
		// 推荐更多应用
		more_apps.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{	
				MobclickAgent.onEvent(SettingActivity.this, "to_more_apps");
				gotoMoreAppsActivity();
				
			}
		});
		// 退出当前帐号
		loginout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{	
				// 退出处理
				gotoLoginActivity();
			}
		});
		score_60.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{	
				// 设置及格分
				setPassScore(0);
			}
		});
		
		score_70.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{	
				// 设置及格分
				setPassScore(1);
			}
		});	
		score_80.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{	
				// 设置及格分
				setPassScore(2);
			}
		});	
		score_90.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{	
				// 设置及格分
				setPassScore(3);
			}
		});
	}	

	/**设置标准分*/
	private void setPassScore(int index)
	{
		// The marker views are looked up again on every call.
		scoreView_60= (TextView)findViewById(R.id.pass_score_view_60);
		scoreView_70= (TextView)findViewById(R.id.pass_score_view_70);
		scoreView_80= (TextView)findViewById(R.id.pass_score_view_80);
		scoreView_90= (TextView)findViewById(R.id.pass_score_view_90);
		
		// 设置标准分提示tips1-2-3-4
		TextView[] scoreViewList =  new TextView[]{scoreView_60,scoreView_70,scoreView_80,scoreView_90};
		//设置往数据库里面存的分数小标准
		int[] intList = new int[]{60,70,80,90};
		for(int i = 0; i < scoreViewList.length; i++ )
		{
			if(i==index)
			{
				scoreViewList[i].setVisibility(View.VISIBLE);	
			}
			else {
				scoreViewList[i].setVisibility(View.INVISIBLE);	
			}
		}

		// 存储数据
		configDB.setPassScore(intList[index]);
	}
	/**更多应用事件*/
	private void gotoMoreAppsActivity()
	{
		Intent intent = new Intent();
		intent.setClass(this, MoreAppsActivity.class);
		startActivity(intent);
	}
	/**退出当前帐号事件*/
	private void gotoLoginActivity()
	{
		// Clears the stored login flag and the shared account id before LoginActivity starts.
		// LoginActivity is told, by class name, to return to HomeActivity afterwards, and this
		// screen is not finished.
		configDB.setLoginOut(false);
		UserAccount.accountId = null;
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("returnActivity", HomeActivity.class.getName());
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v)
	{
		ImageButton imageButton = (ImageButton)v;
		// 只有未选中时才需要处理
		if(imageButton.isSelected() == false)
		{
			// 去除之前设置的选择
			bg1Button.setSelected(false);
			// Each button's image is cleared so that only the newly chosen one shows the bg_a
			// marker.
			bg1Button.setImageDrawable(null);
			bg2Button.setSelected(false);
			bg2Button.setImageDrawable(null);
			bg3Button.setSelected(false);
			bg3Button.setImageDrawable(null);
			// 设置当前选择
			setSelectedButton(imageButton);
		}
	}
	
	/**
	 * 设置按钮选中状态
	 * @param imageButton - 需要设置为选中状态的按钮
	 * */
	private void setSelectedButton(ImageButton imageButton)
	{
		imageButton.setSelected(true);
		imageButton.setImageResource(R.drawable.bg_a);
		// Stays 0 if the button is none of the three.
		int bgImageIndex = 0;
		if(imageButton == bg1Button)
		{
			bgImageIndex = 0;
		}
		else if(imageButton == bg2Button)
		{
			bgImageIndex = 1;
		}
		else if(imageButton == bg3Button)
		{
			bgImageIndex = 2;
		}
		// 存储数据库
		configDB.setBackgroundIndex(bgImageIndex);
		// 设置背景图片
		Config.setBackgroundImage(bgLayout, bgImageIndex);

		
	} 
}
