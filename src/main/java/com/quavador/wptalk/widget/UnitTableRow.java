/*
 * Builds a fixed-height clickable table row in code, with a title line above a name line on the
 * left and an arrow icon on the right. The title and name setters update their text views at once,
 * while bookId, unitId and partIndex are only stored and handed to this class's OnClickListener on
 * each click. setExperience switches the row between a greyed look with a hidden arrow and one
 * where the arrow is replaced by a labelled button.
 */
package com.quavador.wptalk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quavador.wptalk.R;
import com.quavador.wptalk.util.UnitUtil;

public class UnitTableRow extends TableRow {

	public UnitTableRow(Context context) {
		super(context);
		initParams();
	}

	public UnitTableRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		initParams();
	}

	private void initParams() {
		setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
				UnitUtil.dip2px(getContext(), 50.0f)));
		setBackgroundResource(R.drawable.course_list_button);

		int horizontal = UnitUtil.dip2px(getContext(), 18.0f);
		int titleHeight = UnitUtil.dip2px(getContext(), 25.0f);

		LinearLayout subLayout = new LinearLayout(getContext());
		// Weight 1 lets this text column take whatever width the arrow leaves.
		subLayout.setLayoutParams(new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
		subLayout.setOrientation(LinearLayout.VERTICAL);
		titleTextView = new TextView(getContext());
		titleTextView.setLayoutParams(new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, titleHeight));
		titleTextView.setEllipsize(TextUtils.TruncateAt.END);
		// The title sits at the bottom of its line and the name at the top of its own, so the two
		// meet near the middle of the row.
		titleTextView.setGravity(Gravity.BOTTOM);
		titleTextView.setPadding(horizontal, 0, horizontal, 0);
		titleTextView.setSingleLine(true);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
		titleTextView.setTextColor(0xFF683117);
		subLayout.addView(titleTextView);
		nameTextView = new TextView(getContext());
		nameTextView.setLayoutParams(new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, titleHeight));
		nameTextView.setEllipsize(TextUtils.TruncateAt.END);
		nameTextView.setGravity(Gravity.TOP);
		nameTextView.setPadding(horizontal, 0, horizontal, 0);
		nameTextView.setSingleLine(true);
		nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
		nameTextView.setTextColor(0xFF000000);
		subLayout.addView(nameTextView);
		addView(subLayout);

		int goNextRightMargin = UnitUtil.dip2px(getContext(), 12.0f);
		gotoNextView = new ImageView(getContext());
		gotoNextView.setImageResource(R.drawable.icon_golearn);
		// The right gap is padding inside the icon, not a layout margin.
		gotoNextView.setPadding(0, 0, goNextRightMargin, 0);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		gotoNextView.setLayoutParams(layoutParams);
		addView(gotoNextView);

		setClickable(true);
		// The argument is a View.OnClickListener, so this binds to View's method, not the overload
		// below, which only stores the listener read on each click.
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fields are read at click time, so the listener gets values set after
				// construction; with no listener the click does nothing.
				if (null != clickListener) {
					clickListener.onClick((UnitTableRow) v, bookId, unitId,
							partIndex);
				}
			}
		});
	}

	/**
	 * Stored only for the click callback; no view in the row shows them.
	 */
	private String bookId;
	private String unitId;
	private int partIndex;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public int getPartIndex() {
		return partIndex;
	}

	public void setPartIndex(int partIndex) {
		this.partIndex = partIndex;
	}

	private String unitTitle;
	private String unitName;
	/**
	 * Stored only; unlike title and name it changes no view.
	 */
	private String partNameCn;

	public String getUnitTitle() {
		return unitTitle;
	}

	public void setUnitTitle(String unitTitle) {
		this.unitTitle = unitTitle;
		titleTextView.setText(unitTitle);
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
		nameTextView.setText(unitName);
	}

	public String getPartNameCn() {
		return partNameCn;
	}

	public void setPartNameCn(String partNameCn) {
		this.partNameCn = partNameCn;
	}

	/**
	 * false greys both lines and hides the arrow while keeping its space; true removes the arrow
	 * and appends a labelled view. Each call with true appends another label, and neither branch
	 * restores what the other changed.
	 */
	public void setExperience(boolean shidu) {
		if (!shidu) {
			gotoNextView.setVisibility(View.INVISIBLE);
			titleTextView.setTextColor(0xFF888888);
			nameTextView.setTextColor(0xFF888888);
		} else {
			removeView(gotoNextView);

			int goExperienceRightMargin = UnitUtil.dip2px(getContext(), 7.0f);
			TextView goExperienceView = new TextView(getContext());
			LayoutParams layoutParams = new LayoutParams();
			layoutParams.gravity = Gravity.CENTER;
			layoutParams.setMargins(0, 0, goExperienceRightMargin, 0);
			goExperienceView.setLayoutParams(layoutParams);
			goExperienceView.setBackgroundResource(R.drawable.btn_05_goexperience);
			goExperienceView.setGravity(Gravity.CENTER);
			goExperienceView.setText(R.string.experience_goto);
			goExperienceView.setTextColor(0xFFFFFFFF);
			goExperienceView.setTextSize(12.0f);
			addView(goExperienceView);
		}
	}

	/**
	 * Gets the clicked row with its stored ids, so callers need not read them back.
	 */
	public interface OnClickListener {
		void onClick(UnitTableRow row, String bookId, String unitId,
				int partIndex);
	}

	private OnClickListener clickListener = null;

	public OnClickListener getOnClickListener() {
		return clickListener;
	}

	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
	}

	/**
	 * Assigned in initParams, which every constructor calls, and never reassigned; gotoNextView
	 * keeps its reference even after setExperience(true) removes it from the row.
	 */
	private TextView nameTextView;
	private TextView titleTextView;
	private ImageView gotoNextView;
}
