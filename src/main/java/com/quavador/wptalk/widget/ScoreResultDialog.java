/*
 * Builds a dialog that shows a speech evaluation result. It shows an overall score in a custom
 * font, fluency as rating stars, a table of per-character scores from a JSON array, and up to two
 * buttons. Builder gathers the texts and listeners through chained setters. create reads those
 * fields when it runs, so the setters must come first. It then inflates the layout, fills it,
 * wires each button to its listener with the new dialog, and returns the dialog without showing
 * it.
 */
package com.quavador.wptalk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quavador.wptalk.R;
import com.quavador.wptalk.util.UnitUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreResultDialog extends Dialog {

	public ScoreResultDialog(Context context, int theme) {
		super(context, theme);
	}

	public ScoreResultDialog(Context context) {
		super(context);
	}

	/**
	 * 自定义评测结果对话框
	 *
	 */
	public static class Builder {

		private Context context;

		private String message;// 对话框的消息内容

		private String title;// 对话框的标题

		private int height, width;// 对话框的高度和宽度

		private String positiveButtonText;// 第一个按钮名字

		private String negativeButtonText;// 第二个按钮名字

		private View contentView;

		/**
		 * Each listener is called with the built dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, so
		 * it can dismiss the dialog itself; clicks do not close it.
		 */
		DialogInterface.OnClickListener positiveButtonClickListener, negativeButtonClickListener;

		private String tag = "ScoreResultDialog";

		public Builder(Context context) {
			this.context = context;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		/**
		 * Set the Dialog message from String
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(int message) {
			// getText returns a CharSequence, and the cast to String holds only when the resource
			// is a plain string without styling.
			this.message = (String) context.getText(message);
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		/**
		 * Set the positive button resource and it's listener
		 * 
		 * @param positiveButtonText
		 * @return
		 */
		public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = (String) context.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the negative button resource and it's listener
		 * 
		 * @param negativeButtonText
		 * @return
		 */
		public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) context.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Create the custom dialog
		 */
		public ScoreResultDialog create(int pronScore, JSONArray charDetailScore, int fluency) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final ScoreResultDialog dialog = new ScoreResultDialog(context, R.style.Dialog);

			View layout = inflater.inflate(R.layout.score_result_dialog, null);

			// 设置一些初始化效果
			ScrollView scrollViewResult = (ScrollView) layout.findViewById(R.id.scoreResultContent);
			// 设置滚动
			int height;
			// The scroll area height depends on the row count. Over 9 rows gets a fixed 234dp, so
			// the list scrolls. Five to nine rows get 26dp each, matching the row height below;
			// for example, 7 rows give 182dp. Four or fewer rows get 104dp.
			int phoneHeight = UnitUtil.dip2px(context, 104);
			if (charDetailScore.length() > 9) {
				height = UnitUtil.dip2px(context, 234);
			} else if (charDetailScore.length() > 4) {
				height = charDetailScore.length() * UnitUtil.dip2px(context, 26);
			} else {
				height = phoneHeight;
			}

			ViewGroup.LayoutParams linearParams = scrollViewResult.getLayoutParams(); // 取滚动区域当前的布局参数

			// The existing params object is changed in place, so the new height applies when the
			// layout is measured after setContentView.
			linearParams.height = height;

			// 设置总体评价分值
			TextView textViewIntegerScore = (TextView) layout.findViewById(R.id.pronScoreIntText);

			// The font is loaded from assets on every create, and createFromAsset throws if the
			// file is missing.
			Typeface fontFace = Typeface.createFromAsset(context.getAssets(), "fonts/STXingkai.ttf");

			textViewIntegerScore.setTypeface(fontFace);

			textViewIntegerScore.setText(String.valueOf(pronScore));

			// 设置流利度星级
			RatingBar ratingBarFluency = (RatingBar) layout.findViewById(R.id.scoreResultRating);
			ratingBarFluency.setClickable(false);// 设置不可点击
			// The float cast avoids integer division, so a fluency of 70 gives 3.5 stars instead
			// of 3.
			ratingBarFluency.setRating((float) fluency / 20);

			Log.d(tag, "fluency = " + fluency);

			// 设置单词打分
			TableLayout tableLayout = (TableLayout) layout.findViewById(R.id.tableWordScore);
			// Clears any rows that the layout file defines, so the table holds only the rows built
			// here.
			tableLayout.removeAllViews(); // 清空上次添加的评分项
			Log.d(tag, charDetailScore.toString());

			// The first entry missing "char" or "score" ends the loop; rows already added stay,
			// and later entries are skipped.
			try {
				for (int i = 0; i < charDetailScore.length(); i++) {
					// 动态添加评测结果TableRow
					TableRow tb = new TableRow(context);

					JSONObject charScore = charDetailScore.getJSONObject(i);

					Log.d(tag, "detail = " + charScore.toString());

					// 设置评测项View及其缩进
					TableRow.LayoutParams lpForCharView = new TableRow.LayoutParams(UnitUtil.dip2px(context, 158), UnitUtil.dip2px(context, 26));
					// The 28dp left margin on the character cell balances the 28dp right margin on
					// the score cell, giving the row even insets.
					lpForCharView.setMargins(UnitUtil.dip2px(context, 28), 0, 0, 0);
					TextView charView = new TextView(context);
					charView.setLayoutParams(lpForCharView);
					charView.setText(charScore.getString("char"));

					// 设置评测分值View及其缩进
					TableRow.LayoutParams lpForCharScorePoint = new TableRow.LayoutParams(UnitUtil.dip2px(context, 42), UnitUtil.dip2px(context, 26));
					lpForCharScorePoint.setMargins(0, 0, UnitUtil.dip2px(context, 28), 0);
					TextView charScorePoint = new TextView(context);
					charScorePoint.setText(String.valueOf(charScore.getInt("score")));
					charScorePoint.setLayoutParams(lpForCharScorePoint);
					charScorePoint.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

					tb.addView(charView);
					tb.addView(charScorePoint);

					tableLayout.addView(tb);
				}
			} catch (Exception e) {
				Log.d(tag, "table load error");
			}
			// set the confirm button
			if (positiveButtonText != null) {
				((Button) layout.findViewById(R.id.nextButton)).setText(positiveButtonText);
				// With button text set but no listener, the button shows but clicking it does
				// nothing.
				if (positiveButtonClickListener != null) {
					((Button) layout.findViewById(R.id.nextButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Passes the dialog captured above, so the listener gets the same
							// instance that create returns.
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.nextButton).setVisibility(View.GONE);
			}
			// set the cancel button
			if (negativeButtonText != null) {
				((Button) layout.findViewById(R.id.retryButton)).setText(negativeButtonText);
				// Same rule as the positive button: text without a listener leaves a visible
				// button that does nothing.
				if (negativeButtonClickListener != null) {
					((Button) layout.findViewById(R.id.retryButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
					});
				}
			} else {
				// if no cancel button just set the visibility to GONE
				layout.findViewById(R.id.retryButton).setVisibility(View.GONE);
			}

			// set the content message
			if (message != null) {
				((TextView) layout.findViewById(R.id.message)).setText(message);
			} else if (contentView != null) {
				// if no message set add the content view to the dialog body
				((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
				((LinearLayout) layout.findViewById(R.id.content)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			// At this point message text takes priority over contentView; with neither set, the
			// content area keeps what the layout defines.
			dialog.setContentView(layout);

			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// The attributes object is changed before the dialog is shown, so the window is
			// shifted up by 6% of the container height when it appears.
			lp.verticalMargin = -0.06f;
			Log.d(tag, "+++++" + lp.width);
			// The caller must call show on the returned dialog.
			return dialog;
		}
	}
}
