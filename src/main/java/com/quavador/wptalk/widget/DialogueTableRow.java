/*
 * One row of a dialogue list, with an English line above its Chinese translation on the left and a
 * square score icon on the right. The row's background shows whether it is the active line, and
 * setScore picks the icon. setDetailsScore recolours parts of the English text using per-chunk
 * scores from a JSON array. A tap is passed to a row-level listener with the row's index. The
 * sentence texts and audio path are kept as fields for the caller.
 */
package com.quavador.wptalk.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quavador.wptalk.R;
import com.quavador.wptalk.util.UnitUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对话列表行
 * 
 */
public class DialogueTableRow extends TableRow implements View.OnClickListener{

	private LinearLayout linearLayout;
	private TextView englishTextView;
	private TextView chineseTextView;
	private ImageView fluencyImageView;
	
	private boolean active;
	private int dialogueIndex;
	private String englishText;
	private String chineseText;
	private String audioPath;
	private int score;
	
	private String tag = "DialogueTableRow";
	
	private OnClickListener clickListener = null;

	public DialogueTableRow(Context context) {
		super(context);
		initParams();
	}

	public DialogueTableRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		initParams();
	}
	
	public boolean isActive() {
		return active;
	}

	/**
	 * Inactive rows get the yellow background and the active row gets the blue one. initParams
	 * calls this with false, so every new row starts yellow.
	 */
	public void setActive(boolean active) {
		this.active = active;
		if (!this.active) {
			setBackgroundResource(R.drawable.dialogue_yellow_9);
		} else {
			setBackgroundResource(R.drawable.dialogue_blue_9);
		}
	}

	private void initParams() {
		setLayoutParams(new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		setActive(false);

		linearLayout = new LinearLayout(getContext());
		// A weight of 1 with zero width lets the text column take all the width the score icon
		// leaves.
		linearLayout.setLayoutParams(new TableRow.LayoutParams(0,
				LayoutParams.WRAP_CONTENT,1));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		addView(linearLayout);

		int topOffset = UnitUtil.dip2px(getContext(), 2);
		int fluencyImageViewWidth = UnitUtil.dip2px(getContext(), 21);
		// The same layout-params object is given to both text views, so a change to it affects
		// both.
		TableRow.LayoutParams textLayoutParams = new LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textLayoutParams.setMargins(0, topOffset, 0, 0);
		
		englishTextView = new TextView(getContext());
		englishTextView.setLayoutParams(textLayoutParams);
		linearLayout.addView(englishTextView);
		
		chineseTextView = new TextView(getContext());
		chineseTextView.setLayoutParams(textLayoutParams);
		linearLayout.addView(chineseTextView);

		TableRow.LayoutParams fluencyLayoutParams = new LayoutParams(
				fluencyImageViewWidth, fluencyImageViewWidth);
		fluencyLayoutParams.gravity = Gravity.CENTER;
		fluencyImageView = new ImageView(getContext());
		fluencyImageView.setLayoutParams(fluencyLayoutParams);
		fluencyImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(fluencyImageView);
		
		setClickable(true);
		// Because this is a View.OnClickListener, the call resolves to View's setter. The
		// row-level setter below only stores the caller's listener.
		setOnClickListener(this);
	}
	
	public int getDialogueIndex() {
		return dialogueIndex;
	}

	public void setDialogueIndex(int dialogueIndex) {
		this.dialogueIndex = dialogueIndex;
	}

	public String getEnglishText() {
		return englishText;
	}

	public void setEnglishText(String englishText) {
		this.englishText = englishText;
		this.englishTextView.setText(englishText);
	}

	public String getChineseText() {
		return chineseText;
	}

	public void setChineseText(String chineseText) {
		this.chineseText = chineseText;
		this.chineseTextView.setText(chineseText);
	}

	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		Log.d(tag, "setScore="+score);
		this.score = score;
		// Scores 1 to 4 pick a flower icon. Any other value, including 0 or a negative, clears the
		// icon.
		if (score == 4) {
			fluencyImageView.setImageResource(R.drawable.flower_4);
		} else if (score == 3) {
			fluencyImageView.setImageResource(R.drawable.flower_3);
		} else if (score == 2) {
			fluencyImageView.setImageResource(R.drawable.flower_2);
		} else if (score == 1) {
			fluencyImageView.setImageResource(R.drawable.flower_1);
		}  else {
			fluencyImageView.setImageDrawable(null);
		}
		
		fluencyImageView.setAdjustViewBounds(true);
	}
	
	/**
	 * Walks the chunks in order and finds each one by matching only its first character, ignoring
	 * case, starting where the previous chunk ended. Example: with "Hi, Tom." and chunks "Hi" then
	 * "Tom", the first match is at 0, giving span 0–2. The search for "Tom" starts at 2, skips ",
	 * " and matches 'T' at 4, giving span 4–7. englishText must be set before this is called.
	 */
	public void setDetailsScore(JSONArray details) {
		SpannableStringBuilder spannableRich = new SpannableStringBuilder(
				englishText);
		int start = 0;
		int end = 0;
		for (int i = 0; i < details.length(); i++) {
			try {
				JSONObject detail = details.getJSONObject(i);
				String text = detail.getString("char");
				int score = detail.getInt("score");

				int level = UnitUtil.getScoreLevel(score);
				// Red is kept for any level other than 2, 3 or 4. The level comes from
				// UnitUtil.getScoreLevel.
				int color = 0xFFC40808;
				if (level == 4) {
					color = 0xFF08883E;
				} else if (level == 3) {
					color = 0xFF333333;
				} else if (level == 2) {
					color = 0xFFFF7F00;
				}
				start=end;
				// skip ahead to where this scored chunk begins in the sentence
				for (; start < englishText.length(); start++) {
					if (englishText.substring(start, start + 1)
							.equalsIgnoreCase(text.substring(0, 1))) {
						break;
					}
				}
				// A chunk not found after the last one (punctuation, a word written otherwise) is
				// left uncoloured, and the next chunk is searched from the same place.
				if (start >= englishText.length()) {
					continue;
				}
				Log.d(tag, englishText.substring(start, start + 1)+" | "+text.substring(0, 1));
				// The colour ends with the sentence, even if the chunk is longer.
				end = Math.min(start + text.length(), englishText.length());
				spannableRich.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				Log.d(tag, "start=" + start + ", end=" + end);
			} catch (JSONException e) {
				// A malformed entry is skipped without moving start or end, so later chunks
				// continue from the last matched one.
				e.printStackTrace();
			}
		}
		englishTextView.setText(spannableRich);
	}
	public void clearDetailsScore() {
		// Restores the plain sentence and drops all colour spans.
		englishTextView.setText(englishText);
	}

	public void setChineseTextVisible(boolean visible) {
		if (visible) {
			chineseTextView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the line's space, so hiding the translation does not change the
			// row's height.
			chineseTextView.setVisibility(View.INVISIBLE);
		}
	}

	public OnClickListener getOnClickListener() {
		return clickListener;
	}

	public void setOnClickListener(OnClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (clickListener != null) {
			clickListener.onClick(this, dialogueIndex);
		}
	}
	
	public interface OnClickListener {
		public void onClick(DialogueTableRow dialogueTableRow, int index);
	}
}
