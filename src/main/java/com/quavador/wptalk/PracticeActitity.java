/*
 * Loads a unit's dialogue sentences from the network, shows one row per sentence, and runs an
 * automatic practice loop over them. For each sentence the loop plays its audio (a cached file, or
 * one downloaded and cached first). It then either records the learner while feeding the audio to
 * the scoring engine, or in read-only mode waits and moves on. The score decides whether the loop
 * advances or replays the same sentence. dialogueIndex, lastRecordCount, the shared MediaPlayer
 * and the nextPartTimer/nextPartTask pair carry the loop's state, and resetStatus stops all of it
 * before any new action starts.
 */
package com.quavador.wptalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextPaint;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.quavador.android.record.AiRecorder;
import com.quavador.android.record.RecordEventCallback;
import com.quavador.wptalk.bean.BookPartArray;
import com.quavador.wptalk.bean.BookPartObject;
import com.quavador.wptalk.database.AudioFileManager;
import com.quavador.wptalk.database.ConfigDB;
import com.quavador.wptalk.database.PracticeTipDB;
import com.quavador.wptalk.database.StudyHistoryDB;
import com.quavador.wptalk.database.UserAccount;
import com.quavador.wptalk.database.WordScoreDB;
import com.quavador.wptalk.http.HttpGetAudio;
import com.quavador.wptalk.http.HttpGetCourseData;
import com.quavador.wptalk.util.Config;
import com.quavador.wptalk.util.UnitUtil;
import com.quavador.wptalk.widget.DialogueTableRow;
import com.quavador.wptalk.widget.PracticeBar;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener for three sources: taps on dialogue rows, the inherited engine-load
 * notification, and recorder events that deliver audio buffers to the engine.
 */
public class PracticeActitity
		extends BaseActivity
		implements DialogueTableRow.OnClickListener, BaseActivity.OnEngineLoad, RecordEventCallback {

	private String tag = "PracticeActitity";
	private PracticeBar practiceBar = null;                                    // 练习条
	private File audioSavePath = null;                                          // 录音文件保存目录
	private String recordFilePath = null;                                       // “再次播放”保存的录音文件的路径
	/**
	 * Reset to 0 on a row tap and whenever a sentence passes; stopRecord increments it before
	 * scoring, so the second recording of a sentence is forced to pass.
	 */
	private int lastRecordCount = 0;                                            // 一个句子的录音次数。达到2次之后，该句子（该次）评测及格
	private String bookId;
	private String bookName;
	private String unitId;
	private String unitName;
	private String partNameCn;
	private BookPartArray partArr = null;                                       // 当前课程包的所有课程内容的数组
	private int partIndex;                                                      // 当前课程
	private int dialogueIndex;                                                  // 当前对话是第几句
	private MediaPlayer player = null;                                          // 用于播放课文配套录音文件的MediaPlayer
	private ProgressDialog waitingDialog = null;                                // 等待对话框
	/**
	 * The same Timer/TimerTask pair is used for the 3000 ms auto start, the 2000 ms read-only
	 * advance and the 2000 ms delay before replaying a failed sentence; resetStatus cancels and
	 * nulls both.
	 */
	private Timer nextPartTimer = null;                                         // 延时开始下一句的Timer
	private TimerTask nextPartTask = null;                                      // 延时开始下一句的TimerTask
	private AlertDialog reportDialog = null;                                    // 弹出学习成果报告的对话框
	private WordScoreDB wordScoreDB;                                            // 单词得分数据库访问类
	/**
	 * Read in initParams and again in onResume, so a pass score changed elsewhere applies when the
	 * user returns.
	 */
	private int passScore;                                                      // 过关分数

	private RelativeLayout bgLayout;
	// 顶部发音得分
	private TextView pronScoreTextView;
	// 顶部发音得分数值
	private TextView pronScoreIntTextView;
	// 顶部流利度得分图片
	private ImageView fluencyImageView1;
	private ImageView fluencyImageView2;
	private ImageView fluencyImageView3;
	private ImageView fluencyImageView4;
	// 对话显示
	private ScrollView dialogueScrollView;
	private TableLayout dialogueTableLayout;
	// 开始按钮、重听按钮、中文显示隐藏按钮
	private ImageButton startButton;
	private ImageButton replayButton;
	private ImageButton chButton;
	// 朗读按钮
	private ImageButton readButton = null;
	// 开始按钮点击事件
	private View.OnClickListener startButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			practiceBar.setStatus(PracticeBar.STATUS_PREPARE_TO_PLAY);
			boolean selected = startButton.isSelected();
			if (selected) {
				MobclickAgent.onEvent(PracticeActitity.this, "do_study_pause");
				startButton.setSelected(!selected);
				resetStatus();
			} else {
				MobclickAgent.onEvent(PracticeActitity.this, "do_study_start");
				// resetStatus clears the selected flag, so the flag must be set after it; the
				// other order would leave the loop stopped before the first sentence plays.
				resetStatus();
				startButton.setSelected(!selected);

				// Starting always restarts from the first sentence. Tapping a row is the way to
				// start mid-list.
				dialogueIndex = 0;
				getAudioDataOnPlay(0);
			}
		}
	};
	// 提示按钮
	private ImageButton tipButton;
	// 提示操作历史记录
	private PracticeTipDB tipDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(tag, "PracticeActitity onCreate");

		// Keeps the screen on while sentences play and record.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_practice);
		super.onCreate(savedInstanceState);

		initParams();
		bindEvent();
	}

	@Override
	public void onBackPressed() {
		Log.d(tag, "PracticeActitity onBackPressed");
		if (reportDialog != null && reportDialog.isShowing())
			reportDialog.dismiss();
		else {
			// The engine listener and recorder callback are detached before stopping, so late
			// engine or recorder events are not delivered to the finishing activity.
			super.setOnEngineLoadListener(null);
			recorder.setRecordEventCallback(null);
			resetStatus();
			Intent intent = new Intent();
			intent.putExtra("message", "PracticeActivity onBackPressed");
			setResult(RESULT_OK, intent);
			finish();
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(tag, "PracticeActitity onDestroy");

		// The player created in initParams is released only here; every other path only stops or
		// resets it.
		if (player != null) {
			player.release();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu action stops playback, recording and pending timers first.
		resetStatus();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Stops the loop when the activity leaves the foreground, so no audio or recording goes on
		// in the background.
		resetStatus();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		ConfigDB configDB = new ConfigDB(this);
		passScore = configDB.getPassScore();
		Config.setBackgroundImage(bgLayout, configDB.getBackgroundIndex());
	}

	/**
	 * 参数初始化
	 */
	private void initParams() {
		// 数据
		Intent intent = getIntent();
		bookId = intent.getStringExtra("bookId");
		unitId = intent.getStringExtra("unitId");
		// Read with a default of -1; getAudioDataOnPlay's parameter of the same name is a dialogue
		// index, not this value.
		partIndex = intent.getIntExtra("partIndex", -1);
		dialogueIndex = 0;
		bookName = intent.getStringExtra("bookName");
		unitName = intent.getStringExtra("unitName");
		partNameCn = intent.getStringExtra("partNameCn");

		String msg = String.format(Locale.CHINA,
				"bookId=%s, unitId=%s, partIndex=%d",
				this.bookId, this.unitId, this.partIndex);
		Log.d(tag, msg);

		bgLayout = (RelativeLayout) findViewById(R.id.bgLayout);
		ConfigDB configDB = new ConfigDB(this);
		passScore = configDB.getPassScore();
		Config.setBackgroundImage(bgLayout, configDB.getBackgroundIndex());

		// titleTopTextView, helpTopButton, recorder and engine are inherited fields. initParams
		// runs after super.onCreate, and bindEvent runs after initParams.
		titleTopTextView.setText(this.unitName);
		helpTopButton.setVisibility(View.VISIBLE);

		// 上面的发音分数
		pronScoreTextView = (TextView) findViewById(R.id.pronScoreTextView);
		TextPaint tp = pronScoreTextView.getPaint();
		tp.setFakeBoldText(true);
		pronScoreIntTextView = (TextView) findViewById(R.id.pronScoreIntTextView);
		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/STXingkai.ttf");
		pronScoreIntTextView.setTypeface(tf);
		pronScoreIntTextView.setText(R.string.score_empty);
		// 上面的流利度天气图标
		fluencyImageView1 = (ImageView) findViewById(R.id.fluencyImageView1);
		fluencyImageView2 = (ImageView) findViewById(R.id.fluencyImageView2);
		fluencyImageView3 = (ImageView) findViewById(R.id.fluencyImageView3);
		fluencyImageView4 = (ImageView) findViewById(R.id.fluencyImageView4);

		dialogueScrollView = (ScrollView) findViewById(R.id.dialogueScrollView);
		dialogueTableLayout = (TableLayout) findViewById(R.id.dialogueTableLayout);


		// 开始按钮
		startButton = (ImageButton) findViewById(R.id.startButton);

		replayButton = (ImageButton) findViewById(R.id.replayButton);
		replayButton.setEnabled(false);
		chButton = (ImageButton) findViewById(R.id.chButton);
		chButton.setSelected(true);
		readButton = (ImageButton) findViewById(R.id.readButton);
		tipButton = (ImageButton) findViewById(R.id.tipButton);
		tipDB = new PracticeTipDB(this);
		// 单词得分数据库
		wordScoreDB = new WordScoreDB(this, null, null, 1);
		// 底部练习条
		practiceBar = new PracticeBar(this);

		// audio保存目录
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			audioSavePath = this.getApplication().getExternalFilesDir("audio");
		}
		if (audioSavePath == null) {
			audioSavePath = new File(this.getApplication().getApplicationInfo().dataDir);
		}
		if (!audioSavePath.exists()) {
			audioSavePath.mkdirs();
		}

		// 准备播放器
		player = new MediaPlayer();

		// 获取课文内容数据
		getPartData();
	}

	/**
	 * 获取当前课程数据
	 */
	private void getPartData() {
		// 网络正常
		if (isNetworkStateNormal(this)) {
			Log.d(tag, "getPartData");
			// 发起课文内容请求
			HttpGetCourseData ajax = new HttpGetCourseData();
			ajax.setOnTaskExecute(new HttpGetCourseData.OnTaskExecute() {
				@Override
				public void onPreExecute() {// 课文内容数据加载期间，显示等待对话框
					waitingDialog = showWaitingDialog(R.string.now_loading_courses);
					dialogueTableLayout.removeAllViews();
				}

				@Override
				public void onPostExecute(String result) {// 解析课文内容数据并显示
					Log.d(tag, result);
					try {
						JSONArray partJson = new JSONArray(result);
						partArr = new BookPartArray(partJson);
						getAllAudioData();
					} catch (Exception e) {
						e.printStackTrace();
						showCourseErrorDialog();
					}
				}
			});

			ajax.execute(unitId, UserAccount.sessionId);
		}
	}

	/**
	 * 隐藏等待对话框并显示对话列表
	 */
	private void getAllAudioData() {
		// 隐藏等待对话框
		hideWaitingDialog(waitingDialog);
		// 显示底部控制条等
		showViews();
	}

	/**
	 * 获取音频数据并播放
	 *
	 * @param partIndex 对话序号
	 */
	private void getAudioDataOnPlay(final int partIndex) {
		final String audioPath = partArr.getBookPart(partIndex).getAudio();
		Log.d(tag, "getAudioData: " + audioPath);

		// 检索本地有无音频文件
		final File file = AudioFileManager.getFile(PracticeActitity.this, audioPath);
		Log.d("AudioFileManager", file.getAbsolutePath());
		Log.d(tag, "" + file.exists());

		if (file.exists()) {// 本地有音频文件
			startPlay(file);
		} else {                            // 本地无音频文件，需要从网络获取音频数据
			if (isNetworkStateNormal(this)) {   // 网络正常
				// 发起音频文件的Http请求
				HttpGetAudio ajax = new HttpGetAudio();
				ajax.setOnTaskExecute(new HttpGetAudio.OnTaskExecute() {
					@Override
					public void onPreExecute() {

					}

					@Override
					public void onPostExecute(byte[] byteData) {
						if (byteData != null) {//音频文件获取成功，开始播放
							try {
								FileOutputStream fout = new FileOutputStream(file);
								fout.write(byteData);
								fout.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							startPlay(file);
						} else {//音频文件获取失败，显示错误对话框
							showAudioErrorDialogOnPlay(partIndex);
						}
					}
				});
				ajax.execute(audioPath);
			}
		}
	}

	/**
	 * 显示底部控制条等
	 */
	private void showViews() {
		// Clearing the word-score table here means the final report covers only this run of the
		// unit, including after "retry".
		wordScoreDB.clear();
		dialogueTableLayout.removeAllViews();
		if (partArr != null) {
			int dialogueCount = partArr.length();
			practiceBar.setIndexText(dialogueIndex, dialogueCount);

			refreshEngineView();

			// 增加各条对话
			for (int i = 0; i < dialogueCount; i++) {
				BookPartObject part = partArr.getBookPart(i);
				String englishText = part.getEnglish();
				String chineseText = part.getChinese();
				String audioPath = part.getAudio();
				DialogueTableRow row = new DialogueTableRow(this);
				row.setDialogueIndex(i);
				row.setEnglishText(englishText);
				row.setChineseText(chineseText);
				row.setAudioPath(audioPath);
				// A score of -1 marks a row as not yet scored, as clearThisDialogueScore also
				// does.
				row.setScore(-1);
				row.setOnClickListener(this);
				dialogueTableLayout.addView(row);
			}
			// 设置中文显示的可见性
			showChineseTextView(chButton.isSelected());

			// 判断是否显示过说明，若显示过则开始自动练习，否则显示“说明”按钮
			if (tipDB.hasShowTip()) {
				startAutoPracticeTimer();
			} else {
				tipButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 开始自动练习的Timer
	 */
	private void startAutoPracticeTimer() {
		nextPartTask = new TimerTask() {

			@Override
			public void run() {
				PracticeActitity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startButtonClickListener.onClick(startButton);
					}
				});
			}
		};
		nextPartTimer = new Timer();
		nextPartTimer.schedule(nextPartTask, 3000);
	}

	/**
	 * 重置当前的状态，停止播放、停止录音、停止评测、停止练习条动画、停止Timer
	 */
	private void resetStatus() {
		if (nextPartTimer != null) {
			nextPartTimer.cancel();
			nextPartTimer = null;
		}
		if (nextPartTask != null) {
			nextPartTask.cancel();
			nextPartTask = null;
		}

		// 复位练习条画面
		practiceBar.stopProgressBar();
		practiceBar.setStatus(PracticeBar.STATUS_IDLE);

		if (player.isPlaying()) {
			player.stop();
		}
		if (recorder.isRecording()) {
			recorder.stop();
		}
		if (engine != null && engine.isStarted()) {
			engine.finish();
		}

		// 选中状态复位
		replayButton.setSelected(false);
		startButton.setSelected(false);
	}

	/**
	 * 按照发音评测引擎的状态显示等待对话框和底部练习条状态
	 */
	private void refreshEngineView() {
		Log.d(tag, "refreshEngineView: engineStatus=" + engineStatus);
		// The dialog an earlier call showed (engine loading) is closed; loading and error show their own.
		hideWaitingDialog(waitingDialog);

		if (engineStatus == ENGINE_LOADING) {
			practiceBar.setStatus(PracticeBar.STATUS_ENGINE_LOADING);
			waitingDialog = showWaitingDialog(R.string.now_engine_loading);
		} else if (engineStatus == ENGINE_ERROR) {
			practiceBar.setStatus(PracticeBar.STATUS_ENGINE_ERROR);
			waitingDialog = showWaitingDialog(R.string.now_engine_error);
		} else {
			practiceBar.setStatus(PracticeBar.STATUS_IDLE);
		}
	}

	/**
	 * 事件绑定
	 */
	private void bindEvent() {
		// “返回”按钮点击事件
		backTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PracticeActitity.super.onBackPressed();
			}
		});

		// “说明”按钮点击事件
		tipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tipButton.setVisibility(View.GONE);
				tipDB.setShowTip(true);
				startAutoPracticeTimer();
			}
		});

		// 顶部“帮助”按钮点击事件
		helpTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MobclickAgent.onEvent(PracticeActitity.this, "do_study_help");
				resetStatus();
				tipButton.setVisibility(View.VISIBLE);
			}
		});

		// “开始/结束”按钮点击事件
		startButton.setOnClickListener(startButtonClickListener);

		// 重听按钮点击事件
		replayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MobclickAgent.onEvent(PracticeActitity.this, "do_study_reply");
				boolean selected = replayButton.isSelected();
				if (selected) {
					replayButton.setSelected(!selected);
					player.stop();
					return;
				}
				resetStatus();
				replayButton.setSelected(!selected);
				player.reset();
				try {
					player.setDataSource(recordFilePath);
					// This replaces the completion listener set in startPlay; startPlay installs
					// its own again only when the start button is selected.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							replayButton.setSelected(false);
						}
					});
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		// 中文显示隐藏按钮点击事件
		chButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chButton.isSelected()) {
					MobclickAgent.onEvent(PracticeActitity.this, "do_study_ch_clear");
				} else {
					MobclickAgent.onEvent(PracticeActitity.this, "do_study_ch_show");
				}
				boolean selected = chButton.isSelected();
				chButton.setSelected(!selected);
				showChineseTextView(!selected);
			}
		});

		// 朗读按钮
		readButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean selected = readButton.isSelected();
				selected = !selected;
				readButton.setSelected(selected);
			}
		});

		super.setOnEngineLoadListener(this);
		recorder.setRecordEventCallback(this);
	}

	/**
	 * 设置所有对话列表中的中文描述的可见性为true或false
	 *
	 * @param visible 所有中文描述的可见性
	 */
	private void showChineseTextView(boolean visible) {
		int count = dialogueTableLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = dialogueTableLayout.getChildAt(i);
			if (v instanceof DialogueTableRow) {
				DialogueTableRow row = (DialogueTableRow) v;
				row.setChineseTextVisible(visible);
			}
		}
	}

	/**
	 * DialogueTableRow点击事件
	 *
	 * @param row 被点击的对话行
	 * @param dialogueIndex 对话序号
	 */
	@Override
	public void onClick(DialogueTableRow row, int dialogueIndex) {
		Log.d(tag, "DialogueTableRow onClick " + dialogueIndex);
		if (reportDialog != null && reportDialog.isShowing()) {
			Log.d(tag, "reportDialog.isShowing()=" + reportDialog.isShowing());
		} else {
			// 设置选中效果
			int count = dialogueTableLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = dialogueTableLayout.getChildAt(i);
				if (v instanceof DialogueTableRow) {
					DialogueTableRow r = (DialogueTableRow) v;
					if (r == row) {
						r.setActive(true);
					} else {
						r.setActive(false);
					}
				}
			}
			lastRecordCount = 0;
			resetStatus();
			this.dialogueIndex = dialogueIndex;
			startButton.setSelected(true);

			getAudioDataOnPlay(dialogueIndex);
		}
	}

	/**
	 * 高亮当前对话，必要时滚动使其可见
	 */
	private void highlightCurrentDialogue() {
		int height = 0;
		int count = dialogueTableLayout.getChildCount();
		int dip10 = UnitUtil.dip2px(this, 10);
		for (int i = 0; i < count; i++) {
			View v = dialogueTableLayout.getChildAt(i);
			if (v instanceof DialogueTableRow) {
				DialogueTableRow r = (DialogueTableRow) v;
				height += r.getHeight();
				if (i == this.dialogueIndex) {
					r.setActive(true);
					int bottom = height - dialogueScrollView.getHeight() + dip10;
					if (bottom > dialogueScrollView.getScrollY()) {
						dialogueScrollView.smoothScrollTo(0, bottom);
					}
				} else {
					r.setActive(false);
				}
			}
		}
	}

	/**
	 * 取消所有对话的选中效果
	 */
	private void unhighlightAllDialogue() {
		int count = dialogueTableLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = dialogueTableLayout.getChildAt(i);
			if (v instanceof DialogueTableRow) {
				((DialogueTableRow) v).setActive(false);
			}
		}
	}

	/**
	 * 开始播放
	 *
	 * @param file 音频文件
	 */
	private void startPlay(File file) {
		if (player != null) {
			player.reset();
		}
		int dialogueCount = partArr.length();
		practiceBar.setIndexText(dialogueIndex, dialogueCount);
		try {
			FileInputStream fin = AudioFileManager.readFile(file);
			if (fin != null) {
				try {
					player.setDataSource(fin.getFD());
				} finally {
					fin.close();
				}
			}

			// If the loop was stopped while audio downloaded, the source is set but nothing plays
			// and no completion action is installed.
			if (startButton.isSelected()) {// “开始/结束”按钮正在选中状态
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						Log.d(tag, "player onCompletion");

						// Normal mode records right after playback; read-only mode waits 2000 ms
						// and advances as if the sentence had passed.
						if (readButton.isSelected() == false) {
							// 开始录音
							startRecord();
						} else {
							// 只朗读的时候不需要开始录音，延时两秒钟直接开始下一句的播放
							nextPartTask = new TimerTask() {

								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											startNextOrFinish(true);
										}
									});
								}
							};
							nextPartTimer = new Timer();
							nextPartTimer.schedule(nextPartTask, 2000);
						}
					}
				});

				practiceBar.setStatus(PracticeBar.STATUS_PREPARE_TO_PLAY);
				highlightCurrentDialogue();
				player.prepare();
				player.start();

				practiceBar.setStatus(PracticeBar.STATUS_PLAYING);
				int duration = player.getDuration();
				Log.d(tag, "audio duration=" + duration);
				// Only animates playback progress, with no finish callback; recording is started
				// by the completion listener, not by this bar.
				practiceBar.startProgressBar(duration - 100, null);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始录音和开始评测引擎
	 */
	private void startRecord() {
		clearTopScore();
		clearThisDialogueScore();
		replayButton.setEnabled(false);
		replayButton.setSelected(false);
		practiceBar.setStatus(PracticeBar.STATUS_PREPARE_TO_RECORD);

		JSONObject obj = new JSONObject();
		String refText = "";
		try {
			// 去掉句子中的双引号
			refText = partArr.getBookPart(dialogueIndex).getEnglish().replaceAll("\"", "");
			obj.put("refText", refText);
			obj.put("rank", 100);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			engine.start(obj);
		} catch (RuntimeException e) {
		}

		// Each attempt writes a new file named by the current millisecond time, and recordFilePath
		// always points to the latest one.
		recordFilePath = audioSavePath + "/" + System.currentTimeMillis() + ".wav";
		recorder.start(new File(recordFilePath));

		// 根据句子的单词数设置录音时长：2000ms加每个单词600ms
		long duration = 2000L + 600L * UnitUtil.getWordCount(refText);
		Log.d(tag, "refText=" + refText + "\nduration=" + duration);
		practiceBar.startProgressBar(duration, new PracticeBar.OnProgressFinish() {// 录音开始到结束的进度条动画
			@Override
			public void onProgressFinish(Activity activity) {
				stopRecord();
			}
		});
	}

	/**
	 * 停止录音，停止评测引擎，评测数据显示
	 */
	private void stopRecord() {
		lastRecordCount++;
		practiceBar.stopProgressBar();
		practiceBar.setStatus(PracticeBar.STATUS_WAITING_FOR_RESULT);

		recorder.stop();
		// With no engine the result is null, and showScoreResult then returns false.
		String result = (engine != null) ? engine.finish() : null;
		Log.d(tag, "AiRecorder.STOP_BY_USER, result=" + result);
		replayButton.setEnabled(true);
		boolean hasPassed = showScoreResult(result);
		Log.d(tag, "showScoreResult, hasPassed=" + hasPassed);

		if (hasPassed) {
			startNextOrFinish(hasPassed);
		} else {
			nextPartTask = new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startNextOrFinish(hasPassed);
						}
					});
				}
			};
			nextPartTimer = new Timer();
			nextPartTimer.schedule(nextPartTask, 2000);
		}
	}

	@Override
	public void onRecordStarted(AiRecorder aiRecorder) {
		practiceBar.setStatus(PracticeBar.STATUS_RECORDING);
	}

	@Override
	public void onRecordStopped(AiRecorder aiRecorder, int stopType) {
		// Only STOP_BY_INNER_LIMIT is handled here. The engine result is only logged, not scored.
		if (stopType == AiRecorder.STOP_BY_INNER_LIMIT) {
			practiceBar.setStatus(PracticeBar.STATUS_SCORE_ERROR);
			practiceBar.stopProgressBar();
			String result = engine.finish();
			Log.d(tag, "AiRecorder.STOP_BY_INNER_LIMIT, result=" + result);
		}
	}

	/**
	 * Each recorder buffer goes to the engine only while recording; a RuntimeException from feed
	 * is printed and not rethrown into the recorder's callback.
	 */
	@Override
	public void onRecording(AiRecorder aiRecorder, byte[] data) {
		try {
			if (aiRecorder.isRecording()) {
				engine.feed(data);
			} else {
				Log.d(tag, "AiRecorder not in recording status.");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示评测数据，返回该句子是否及格
	 *
	 * @param result 发音得分结果
	 * @return true 句子及格；false 句子不及格
	 */
	private boolean showScoreResult(String result) {
		boolean hasPassed = true;

		if (result == null) {
			hasPassed = false;
		} else {
			try {
				String refText = partArr.getBookPart(dialogueIndex).getEnglish();
				JSONObject jsonObject = new JSONObject(result);
				int pron = jsonObject.getInt("pron");
				int fluency = jsonObject.getJSONObject("fluency").getInt("overall");
				// The row's level is taken from the raw pron before the fluency penalty below,
				// while the stored score, top display and pass check use the penalised value.
				int pronLevel = UnitUtil.getScoreLevel(pron);


				// 流利度低而发音分高时，降低句子得分
				if(fluency < 55 && pron >= 90)
					pron = pron -10;


				JSONArray details = jsonObject.getJSONArray("details");
				wordScoreDB.saveSentScore(refText, pron, fluency);
				wordScoreDB.saveWordDetails(details);

				setTopPronScore(pron);
				setTopFluencyScore(fluency);
				View v = dialogueTableLayout.getChildAt(dialogueIndex);
				if (v instanceof DialogueTableRow) {
					DialogueTableRow row = (DialogueTableRow) v;
					row.setScore(pronLevel);
					row.setDetailsScore(details);
				}

				Log.d(tag, String.format(Locale.CHINA, "pron=%d, passScore=%d", pron, passScore));

				// 与及格线比较
				if (pron >= passScore) {
					hasPassed = true;
				} else {
					hasPassed = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 录音达到2次后视为及格，自动进入下一句
			if (lastRecordCount >= 2) {
				hasPassed = true;
			}
			if (hasPassed) {
				practiceBar.setStatus(PracticeBar.STATUS_SCORE_PASS);
			} else {
				practiceBar.setStatus(PracticeBar.STATUS_SCORE_FAIL);
			}
		}
		return hasPassed;
	}

	/**
	 * 设置顶部发音得分数值
	 *
	 * @param score 得分数值
	 */
	private void setTopPronScore(int score) {
		pronScoreIntTextView.setText(String.valueOf(score));
	}

	/**
	 * 设置顶部流利度得分图片
	 *
	 * @param score 得分数值
	 */
	private void setTopFluencyScore(int score) {
		int level = UnitUtil.getScoreLevel(score);
		if (level == 1) {
			fluencyImageView1.setImageResource(R.drawable.weather_1_a);
		} else if (level == 2) {
			fluencyImageView2.setImageResource(R.drawable.weather_2_a);
		} else if (level == 3) {
			fluencyImageView3.setImageResource(R.drawable.weather_3_a);
		} else if (level == 4) {
			fluencyImageView4.setImageResource(R.drawable.weather_4_a);
		}
	}

	/**
	 * 清空顶部得分显示数据
	 */
	private void clearTopScore() {
		pronScoreIntTextView.setText(R.string.score_empty);
		fluencyImageView1.setImageResource(R.drawable.weather_1);
		fluencyImageView2.setImageResource(R.drawable.weather_2);
		fluencyImageView3.setImageResource(R.drawable.weather_3);
		fluencyImageView4.setImageResource(R.drawable.weather_4);
	}

	/**
	 * 清空该句子的得分显示数据
	 */
	private void clearThisDialogueScore() {
		View v = dialogueTableLayout.getChildAt(dialogueIndex);
		if (v instanceof DialogueTableRow) {
			DialogueTableRow row = (DialogueTableRow) v;
			row.clearDetailsScore();
			row.setScore(-1);
		}
	}

	/**
	 * 开始下一句录音或结束相关事项
	 *
	 * @param hasPassed 该句子是否及格
	 */
	private void startNextOrFinish(boolean hasPassed) {
		Log.d(tag, "startNextOrFinish");
		if (hasPassed) {
			lastRecordCount = 0;
			int dialoguesCount = partArr.length();
			if (dialogueIndex < dialoguesCount - 1) {   // 还有下一句
				// 直接播放下一句对话录音
				dialogueIndex++;
				getAudioDataOnPlay(dialogueIndex);
			} else {
				Log.d(tag, "play finish");
				startButton.setSelected(false);
				practiceBar.setStatus(PracticeBar.STATUS_IDLE);
				unhighlightAllDialogue();

				// The report appears only in read-only mode; in normal mode the loop just stops
				// after the last sentence.
				if (readButton.isSelected()) {
					// 朗读按钮选中时，最后一句完成之后显示报告页面
					showScoreReport();
				}
			}
		} else { // 该句子评测没有及格
			getAudioDataOnPlay(dialogueIndex);
		}
	}

	/**
	 * 显示学习成果报告
	 */
	private void showScoreReport() {
		reportDialog = new AlertDialog.Builder(this).create();
		reportDialog.show();
		ReportActivity reportActivity = new ReportActivity(this, reportDialog, wordScoreDB,
				bookName, unitName, partNameCn);
		// “确定”按钮
		reportActivity.setOkClickListener(new View.OnClickListener() {
			// "OK" detaches the engine listener, stops everything and finishes with RESULT_OK.
			@Override
			public void onClick(View view) {
				PracticeActitity.super.setOnEngineLoadListener(null);
				resetStatus();
				Intent intent = new Intent();
				intent.putExtra("message", "PracticeActivity Finish");
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// “重新挑战”按钮
		reportActivity.setRetryClickListener(new View.OnClickListener() {
			// "Retry" restarts from sentence 0: showViews clears the score table, rebuilds the
			// rows and, if the tip was already shown, schedules the auto start again.
			@Override
			public void onClick(View view) {
				dialogueIndex = 0;
				clearTopScore();
				showViews();
				dialogueScrollView.smoothScrollTo(0, 0);
				replayButton.setEnabled(false);
			}
		});

		// 保存练习完成的状态
		StudyHistoryDB studyHistoryDB = new StudyHistoryDB(this, null, null, 1);
		studyHistoryDB.updatePracticeCount(bookId, unitId);
	}

	/**
	 * 显示获取课程数据失败对话框
	 */
	private void showCourseErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error_course_title)
				.setMessage(R.string.error_course_message)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * 显示获取播放数据失败对话框
	 * @param partIndex 对话序号
	 */
	private void showAudioErrorDialogOnPlay(final int partIndex) {
		String format = getResources().getString(R.string.error_audio_message);
		String message = String.format(Locale.CHINA, format, partIndex + 1);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error_audio_title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						getAudioDataOnPlay(partIndex);
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Called through the inherited engine-load listener that bindEvent registers; it updates the
	 * dialog and bar for the new engine status.
	 */
	@Override
	public void onEngineLoadComplete() {
		refreshEngineView();
	}
}
