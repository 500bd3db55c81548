/*
 * Drives a practice status strip made of a face image, a status text, a progress bar and an item
 * counter, all looked up from the activity's layout in the constructor, so its content view must
 * already be set. setStatus switches the strip between status codes, some of which change only the
 * text and rely on an earlier status for images and visibility. startProgressBar fills the bar
 * over a given time through a tick every 100 ms on a handler that holds the bar weakly, and calls
 * OnProgressFinish once the time has passed.
 */
package com.quavador.wptalk.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavador.wptalk.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class PracticeBar {
	
	/**
	 * Codes accepted by setStatus; any other value leaves the views unchanged.
	 */
	public static final int STATUS_IDLE = 1000;
	public static final int STATUS_PREPARE_TO_PLAY = 1001;
	public static final int STATUS_PLAYING = 1002;
	public static final int STATUS_PREPARE_TO_RECORD = 1003;
	public static final int STATUS_RECORDING = 1004;
	public static final int STATUS_WAITING_FOR_RESULT = 1005;
	public static final int STATUS_SCORE_ERROR = 1006;
	public static final int STATUS_SCORE_PASS = 1007;
	public static final int STATUS_SCORE_FAIL = 1008;
	public static final int STATUS_ENGINE_LOADING = 1100;
	public static final int STATUS_ENGINE_ERROR = 1101;

	private Activity activity;
	private TextView partCountTextView;
	private ImageView faceImageView;
	private TextView nowTextView;
	private ProgressBar progressBar;
	private String tag = "PracticeBar";
	
	private long startProgressTimestamp;
	private long progressDuration;
	private OnProgressFinish onProgressFinish = null;
	
	/**
	 * Used only as the what code of tick messages, not as a time.
	 */
	public static final int TIME_INTERVAL_CALLBACK = 2000;
	/**
	 * Each bar has its own handler, so a new bar's ticks and an old bar's ticks stay apart.
	 * The handler is bound to the looper of the constructing thread.
	 */
	private Handler timerHandler = null;
	/**
	 * Each tick goes through a message so stopProgressBar can cancel it both as a posted runnable
	 * and as a queued message.
	 */
	private Runnable timerCallback = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = TIME_INTERVAL_CALLBACK;
			timerHandler.sendMessage(msg);
		}
		
	};
	
	public PracticeBar(Activity activity) {
		this.activity = activity;
		initParams();
	}
	
	public void setIndexText(int index, int count) {
		// The index is zero-based: index 0 with count 5 shows "1/5"; the fixed locale keeps number
		// formatting independent of the device setting.
		String text = String.format(Locale.CHINA, "%d/%d", index + 1, count);
		partCountTextView.setText(text);
	}
	
	public void setStatus(int status) {
		Log.d(tag, "setStatus=" + status);
		if(status == STATUS_IDLE) {
			faceImageView.setImageResource(R.drawable.face_listen);
			nowTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		} else if(status == STATUS_PREPARE_TO_PLAY) {
			faceImageView.setImageResource(R.drawable.face_listen);
			nowTextView.setText(R.string.now_prepare_to_play);
			// Clears the tip background and padding that STATUS_SCORE_FAIL sets.
			nowTextView.setBackgroundDrawable(null);
			nowTextView.setPadding(0, 0, 0, 0);
			nowTextView.setVisibility(View.VISIBLE);
			// The bounds of the old drawable are copied to the new one so it is drawn at the same
			// size.
			Rect bounds = progressBar.getProgressDrawable().getBounds();
			progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progress_play));
			progressBar.getProgressDrawable().setBounds(bounds);
			progressBar.setProgress(0);
			progressBar.setVisibility(View.VISIBLE);
		} else if(status == STATUS_PLAYING) {
			// Changes only the text; visibility and drawable stay as STATUS_PREPARE_TO_PLAY left
			// them.
			nowTextView.setText(R.string.now_playing);
		} else if(status == STATUS_PREPARE_TO_RECORD) {
			nowTextView.setText(R.string.now_prepare_to_record);
			Rect bounds = progressBar.getProgressDrawable().getBounds();
			progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progress_record));
			progressBar.getProgressDrawable().setBounds(bounds);
			progressBar.setProgress(0);
		} else if(status == STATUS_RECORDING) {
			nowTextView.setText(R.string.now_recording);
		} else if(status == STATUS_WAITING_FOR_RESULT) {
			nowTextView.setText(R.string.now_scoring);
			progressBar.setProgress(100);
		} else if(status == STATUS_SCORE_ERROR) {
			nowTextView.setText(R.string.now_score_error);
			progressBar.setProgress(100);
		} else if(status == STATUS_SCORE_PASS) {
			faceImageView.setImageResource(R.drawable.face_listen);
			nowTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		} else if(status == STATUS_SCORE_FAIL) {
			int resId;
			// Gives 1, 2 or 3, each picking one of three failure faces with about equal chance.
			int random = (int)(3 * Math.random()) + 1;
			if(random == 1) {
				resId = R.drawable.face_failed_2;
			} else if(random == 2){
				resId = R.drawable.face_failed_3;
			} else {
				resId = R.drawable.face_failed_1;
			}
			faceImageView.setImageResource(resId);
			nowTextView.setText(R.string.now_retry);
			nowTextView.setBackgroundResource(R.drawable.practice_tip_bg);
			progressBar.setVisibility(View.GONE);
		} else if(status == STATUS_ENGINE_LOADING) {
			nowTextView.setText(R.string.now_engine_loading);
			nowTextView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		} else if(status == STATUS_ENGINE_ERROR) {
			nowTextView.setText(R.string.now_engine_error);
			nowTextView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Cancels any running fill first, so one fill runs at a time; the new callback replaces the
	 * old one and the first tick comes after 100 ms.
	 */
	public void startProgressBar(long msTimes, OnProgressFinish onProgressFinish) {
		Log.d(tag, "startProgressBar, ms=" + msTimes);
		stopProgressBar();
		startProgressTimestamp = System.currentTimeMillis();
		progressDuration = msTimes;
		this.onProgressFinish = onProgressFinish;
		timerHandler.postDelayed(timerCallback, 100);
	}
	
	/**
	 * Cancels a tick that has been posted but not yet run, and its message if already queued.
	 */
	public void stopProgressBar() {
		timerHandler.removeCallbacks(timerCallback);
		timerHandler.removeMessages(TIME_INTERVAL_CALLBACK);
	}
	
	public interface OnProgressFinish {
		void onProgressFinish(Activity activity);
	}

	private void initParams() {
		faceImageView = (ImageView)activity.findViewById(R.id.faceImageView);
		nowTextView = (TextView)activity.findViewById(R.id.nowTextView);
		progressBar = (ProgressBar)activity.findViewById(R.id.progressBar);
		partCountTextView = (TextView)activity.findViewById(R.id.partCountTextView);
		
		timerHandler = new MyTimerHandler(this);
	}
	
	static class MyTimerHandler extends Handler {
		WeakReference<PracticeBar> mBar = null;
		MyTimerHandler(PracticeBar bar) {
			mBar = new WeakReference<>(bar);
		}
		
		@Override
		public void handleMessage(Message msg) {
			PracticeBar bar = mBar.get();
			if(msg.what == TIME_INTERVAL_CALLBACK) {
				long currentTimeStamp = System.currentTimeMillis();
				// With a 1000 ms duration, 450 ms elapsed shows 45; at 950 ms the next tick would
				// land past the end, so 100 is shown; at 1000 ms or later the fill finishes. A
				// duration of 0 finishes on the first tick.
				if(currentTimeStamp - bar.startProgressTimestamp < bar.progressDuration) {
					int progress = (int)(100.0 * (currentTimeStamp - bar.startProgressTimestamp) / (1.0 * bar.progressDuration));
					// jump to full when the next tick would pass the end
					progress = (currentTimeStamp - bar.startProgressTimestamp + 100 >= bar.progressDuration) ? 100 : progress;
					bar.progressBar.setProgress(progress);
					postDelayed(bar.timerCallback, 100);
				} else {
					bar.progressBar.setProgress(100);
					// Stopping before the callback means a callback that starts a new fill is not
					// cancelled afterwards.
					bar.stopProgressBar();
					Log.d(bar.tag, "onProgressFinish");
					if(bar.onProgressFinish != null) {
						bar.onProgressFinish.onProgressFinish(bar.activity);
					}
				}
			}
			super.handleMessage(msg);
		}
	}
}
