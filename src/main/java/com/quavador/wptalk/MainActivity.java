/*
 * Shows the units of one book as table rows and sends a tapped unit to the practice screen.
 * onCreate reads the book and publication ids from the launching intent, shows a loading dialog
 * and starts an HTTP fetch keyed by pubId. The JSON array reply becomes bookUnitArr, from which
 * showBookView builds one UnitTableRow per unit and then hides the dialog. Tapping a row starts
 * PracticeActitity for a result, and an OK result rebuilds the rows from the stored units. In
 * experience mode, units whose isShixue flag is false also get a click listener that offers to
 * open BookSimpleActivity.
 */
package com.quavador.wptalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;

import com.quavador.wptalk.bean.BookUnitArray;
import com.quavador.wptalk.bean.BookUnitObject;
import com.quavador.wptalk.http.HttpGetCourseDir;
import com.quavador.wptalk.widget.MessageDialog;
import com.quavador.wptalk.widget.UnitTableRow;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;

public class MainActivity extends BaseActivity {

	private String tag = "MainActivity";

	/**
	 * Publication id from the intent extra pubId, passed unchanged as the only argument of the
	 * course-directory request, so it may be null if the extra is absent.
	 */
	private String pubId = null;

	/**
	 * Units parsed from the last successful reply; it stays null until then, and showBookView
	 * reads it without a check, so showBookView must only run after a load has succeeded.
	 */
	private BookUnitArray bookUnitArr = null;

	/**
	 * Request code given to startActivityForResult for practice and matched in onActivityResult;
	 * results under any other code are ignored.
	 */
	private int practiceRequestCode = 200;

	private TableLayout unitTableLayout;
	/**
	 * Non-null exactly while a loading dialog is on screen; showLoadingDialog and
	 * hideLoadingDialog keep that pairing.
	 */
	private ProgressDialog loadingDialog = null;
	/**
	 * From the intent extra isExperience, false when absent; it turns on the per-unit isShixue
	 * handling in showBookView.
	 */
	private boolean isExperience = false;
	private String bookName = null;
	private String bookId = null;

	@SuppressWarnings("unused")
	private boolean isBackDetail = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_main);
		super.onCreate(savedInstanceState);
		// initParams runs before bindEvent because it looks up unitTableLayout and starts the
		// fetch whose callbacks use that view.
		this.initParams();
		this.bindEvent();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "onActivityResult");
		// Only an OK result from the practice screen redraws the rows, reusing bookUnitArr instead
		// of fetching again; a cancelled practice leaves the list as it was.
		if (requestCode == practiceRequestCode) {
			if (resultCode == Activity.RESULT_OK) {
				showBookView();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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

	private void initParams() {
		// The dialog is shown before the fetch starts, so the later call in onPreExecute is a
		// no-op because loadingDialog is already set.
		this.showLoadingDialog();
		unitTableLayout = (TableLayout) this.findViewById(R.id.unitTableLayout);
		Intent intent = this.getIntent();
		intent.putExtra("returnActivity", MainActivity.class.getName());
		pubId = intent.getStringExtra("pubId");
		isExperience = intent.getBooleanExtra("isExperience", false);
		bookId = intent.getStringExtra("bookId");
		bookName = intent.getStringExtra("bookName");
		isBackDetail = intent.getBooleanExtra("isBackDetail", false);
		Log.d(tag, "bookName=" + bookName);
		this.getCourseDir();
	}

	private void bindEvent() {
		Log.d(tag, "bindEvent");
		backTopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.this.onBackPressed();
			}
		});
	}

	private void getCourseDir() {
		Log.d(tag, "getCourseDir");
		// Without a working network no request is made and the dialog is simply removed, leaving
		// the table empty.
		if (isNetworkStateNormal(this)) {
			HttpGetCourseDir ajax = new HttpGetCourseDir();
			ajax.setOnTaskExecute(new HttpGetCourseDir.OnTaskExecute() {

				@Override
				public void onPreExecute() {
					MainActivity.this.showLoadingDialog();
					unitTableLayout.removeAllViews();
				}

				@Override
				public void onPostExecute(String result) {
					Log.d(tag, result);
					try {
						// A non-array reply or any failure while building the units lands in the
						// catch, which shows an error dialog whose OK button finishes this
						// activity.
						JSONArray bookJson = new JSONArray(result);
						bookUnitArr = new BookUnitArray(bookJson);
						showBookView();
						Log.d(tag, "showBookView Over");
					} catch (Exception e) {
						showCourseErrorDialog(R.string.error_course_message);
						MainActivity.this.hideLoadingDialog();
						e.printStackTrace();
					}
				}
			});
			ajax.execute(pubId);
		} else {
			this.hideLoadingDialog();
		}
	}

	private void showBookView() {
		titleTopTextView.setText(bookName);
		// Rows are rebuilt from an empty table on each call, so redrawing after a practice result
		// does not duplicate them.
		unitTableLayout.removeAllViews();
		UnitTableRow unitTableRow = null;
		String bookId = this.bookId;
		for (int i = 0; i < bookUnitArr.length(); i++) {
			BookUnitObject bookUnitObject = bookUnitArr.getBookUnit(i);
			String unitId = bookUnitObject.getUnitId();
			String unitTitle = bookUnitObject.getNameCN();
			String unitName = bookUnitObject.getNameEN();
			String partNameCn = "";
			// Units have no part level on this screen, so every row gets part index -1 and an
			// empty Chinese part name.
			unitTableRow = createUnitTableRow(bookId, unitId, -1, unitTitle, unitName, partNameCn);
			// Each row is marked with its unit's isShixue flag; only units where the flag is false
			// get the confirm dialog below.
			if (isExperience) {
				unitTableRow.setExperience(bookUnitObject.isShixue());
				if (!bookUnitObject.isShixue()) {
					unitTableRow.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							MessageDialog.Builder builder = new MessageDialog.Builder(MainActivity.this).setPositiveButton(
									R.string.alert_button_ok, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// OK opens BookSimpleActivity for this book only when
											// the network check passes; otherwise the dialog stays
											// open.
											if (isNetworkStateNormal(MainActivity.this)) {
												Intent intent = new Intent(MainActivity.this, BookSimpleActivity.class);
												intent.putExtra("bookId", MainActivity.this.bookId);
												MainActivity.this.startActivity(intent);
												dialog.cancel();
											}
										}
									}).setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							MessageDialog dialog = builder.create();
							dialog.show();
						}
					});
				}
			}
			unitTableLayout.addView(unitTableRow);
		}
		// Dismisses the dialog shown by initParams once every row has been added.
		this.hideLoadingDialog();
	}

	private UnitTableRow createUnitTableRow(String bookId, String unitId, int partIndex, String unitTitle, String unitName, String partNameCn) {
		UnitTableRow unitTableRow = new UnitTableRow(this);
		unitTableRow.setBookId(bookId);
		unitTableRow.setUnitId(unitId);
		unitTableRow.setPartIndex(partIndex);
		unitTableRow.setUnitTitle(unitTitle);
		unitTableRow.setUnitName(unitName);
		unitTableRow.setPartNameCn(partNameCn);
		// The click hands over the row's own book and unit ids and part index, while the book name
		// is read back from the title view, which showBookView set to bookName.
		unitTableRow.setOnClickListener(new UnitTableRow.OnClickListener() {
			@Override
			public void onClick(UnitTableRow v, String bookId, String unitId, int partIndex) {
				if (isNetworkStateNormal(MainActivity.this)) {
					MobclickAgent.onEvent(MainActivity.this, "to_studypage");
					String bookName = titleTopTextView.getText().toString();
					MainActivity.this.gotoPracticeActivity(bookId, unitId, partIndex, bookName, v.getUnitTitle(), v.getPartNameCn());
				}
			}
		});
		return unitTableRow;
	}

	private void gotoPracticeActivity(String bookId, String unitId, int partIndex, String bookName, String unitName, String partNameCn) {
		Intent intent = new Intent(this, PracticeActitity.class);
		intent.putExtra("bookId", bookId);
		intent.putExtra("unitId", unitId);
		intent.putExtra("partIndex", partIndex);
		intent.putExtra("bookName", bookName);
		intent.putExtra("unitName", unitName);
		intent.putExtra("partNameCn", partNameCn);
		// Started for a result under practiceRequestCode so onActivityResult can refresh the list
		// when practice returns OK.
		startActivityForResult(intent, practiceRequestCode);
	}

	private void showLoadingDialog() {
		// The null check stops repeated calls from stacking dialogs; the dialog cannot be
		// cancelled by the user, so it stays until hideLoadingDialog runs.
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setCancelable(false);
			loadingDialog.setMessage(getString(R.string.now_loading_courses));
			loadingDialog.show();
		}
	}

	private void hideLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			// Clearing the field lets the next showLoadingDialog create a fresh dialog.
			loadingDialog = null;
		}
	}

	private void showCourseErrorDialog(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so its only way out is OK, which finishes this activity.
		builder.setTitle(R.string.error_course_title).setMessage(messageId).setCancelable(false).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				MainActivity.this.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
