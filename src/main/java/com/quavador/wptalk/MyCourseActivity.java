/*
 * Shows the user's books as a two-column grid and routes a chosen book either to its unit list or
 * to a press selection screen. On create it fetches the course list; a JSON array reply is laid
 * out by setBookData, while fixed reply codes show an empty-state layout or an error dialog. A tap
 * looks up the book's saved press: a reply with textId opens MainActivity with it as pubId, and
 * any other reply falls back to fetching the press list and opening PressActivity. A long press
 * goes straight to that press list. The fields bookId, bookName and isClick carry the chosen book
 * and gesture across these asynchronous callbacks.
 */
package com.quavador.wptalk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.quavador.wptalk.bean.BookArray;
import com.quavador.wptalk.bean.BookObject;
import com.quavador.wptalk.database.MyCourseTipDB;
import com.quavador.wptalk.http.HttpGetBookPress;
import com.quavador.wptalk.http.HttpGetCourseList;
import com.quavador.wptalk.http.HttpGetPressList;
import com.quavador.wptalk.widget.BookItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCourseActivity extends BaseActivity {

	private TableLayout bookTableLayout;
	private LinearLayout noBookLayout;
	private ImageButton tipButton;
	/**
	 * Remembers whether the help tip was dismissed; until then the tip is shown after each load.
	 */
	private MyCourseTipDB tipDB;

	private BookArray bookArr = null;
	private ProgressDialog loadingDialog = null;
	private String tag = "MyCourseActivity";

	/**
	 * Book chosen by the last tap or long press, read when building the intents for MainActivity
	 * and PressActivity.
	 */
	private String bookId = null;
	private String bookName = null;
	/**
	 * True after a tap and false after a long press; it decides which request shows and hides the
	 * loading dialog.
	 */
	private boolean isClick;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_my_course);
		super.onCreate(savedInstanceState);
		this.initParams();
		this.bindEvent();
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation and exits the app on OK, while Cancel only closes the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.exit_tip).setMessage(R.string.exit_confirm).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exitApp();
			}
		}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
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
		Intent intent = new Intent();
		intent.putExtra("returnActivity", MyCourseActivity.class.getName());
		bookTableLayout = (TableLayout) findViewById(R.id.bookTableLayout);
		bookTableLayout.removeAllViews();
		noBookLayout = (LinearLayout) this.findViewById(R.id.noBookLayout);
		tipButton = (ImageButton) this.findViewById(R.id.tipButton);
		tipDB = new MyCourseTipDB(this);
		titleTopTextView.setText(R.string.my_book);
		// The top bar shows help and hides back, so leaving this screen goes through the exit
		// dialog in onBackPressed.
		helpTopButton.setVisibility(View.VISIBLE);
		backTopButton.setVisibility(View.INVISIBLE);
		this.getCourseList();
	}

	private void bindEvent() {
		tipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tipButton.setVisibility(View.GONE);
				// Dismissal is saved in tipDB so later loads skip the tip; the help button can
				// still bring it back.
				tipDB.setShowTip(true);
			}
		});
		helpTopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MyCourseActivity.this, "do_mycourse_help");
				tipButton.setVisibility(View.VISIBLE);
			}
		});

	}

	private void getCourseList() {
		Log.d(tag, "getCourseList");
		// Without a working network nothing is requested and the grid stays empty.
		if (isNetworkStateNormal(this)) {
			HttpGetCourseList ajax = new HttpGetCourseList();
			ajax.setOnTaskExecute(new HttpGetCourseList.OnTaskExecute() {

				@Override
				public void onPreExecute() {
					MyCourseActivity.this.showLoadingDialog();
				}

				@Override
				public void onPostExecute(String result) {
					// The dialog is hidden before parsing, so neither the grid nor an error dialog
					// appears beneath it.
					MyCourseActivity.this.hideLoadingDialog();
					try {
						JSONArray bookJson = new JSONArray(result);
						bookArr = new BookArray(bookJson);
						setBookData(bookArr);
					} catch (JSONException e) {
						// A non-array reply is compared with two fixed codes: 100000 clears the
						// grid and shows the no-book layout, 100011 shows the user_unsync message,
						// and anything else shows the generic error; both error dialogs finish the
						// activity on OK.
						if ("100000".equals(result)) {
							bookTableLayout.removeAllViews();
							noBookLayout.setVisibility(View.VISIBLE);
						} else if ("100011".equals(result)) {
							MyCourseActivity.this.showCourseErrorDialog(-1, R.string.user_unsync);
						} else {
							MyCourseActivity.this.showCourseErrorDialog(-1, R.string.error_course_message);
						}
						e.printStackTrace();
					}
				}
			});
			ajax.execute();
		}
	}

	public void setBookData(BookArray data) {
		bookArr = data;
		// The grid is rebuilt from empty on every call, replacing any earlier rows.
		bookTableLayout.removeAllViews();
		int length = bookArr.length();
		for (int i = 0; i < length; i++) {
			BookObject book = bookArr.getBook(i);
			Log.d(tag, String.format("bookId=%s, bookName=%s", book.getBookId(), book.getBookName()));
			BookItem item = new BookItem(MyCourseActivity.this);
			item.setBookIndex(i);// item的下标
			item.setBookId(book.getBookId());
			item.setBookName(book.getBookName());
			item.setImagePath(book.getImageUrl());
			item.setOnClickListener(new BookItem.OnClickListener() {
				@Override
				public void onClick(BookItem v, String bookId, int bookIndex) {
					if (isNetworkStateNormal(MyCourseActivity.this)) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("bookId", v.getBookId());
						map.put("bookName", v.getBookName());
						MobclickAgent.onEvent(MyCourseActivity.this, "do_mycourse_course_click", map);
						Log.d(tag, "button clicked, bookId=" + bookId);
						bookName = v.getBookName();
						// Marks a tap so the press requests keep one loading dialog open until
						// they finish.
						isClick = true;
						MyCourseActivity.this.getPressInfo(bookId);
					}
				}
			});
			item.setOnLongClickListener(new BookItem.OnLongClickListener() {

				@Override
				public void onLongClick(BookItem v, String bookId, int bookIndex) {
					if (isNetworkStateNormal(MyCourseActivity.this)) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("bookId", v.getBookId());
						map.put("bookName", v.getBookName());
						MobclickAgent.onEvent(MyCourseActivity.this, "do_mycourse_pressset", map);
						Log.d(tag, "button longClicked, bookId=" + bookId);
						bookName = v.getBookName();
						// A long press skips the saved-press lookup, so the book id is stored here
						// rather than in getPressInfo.
						MyCourseActivity.this.bookId = bookId;
						isClick = false;
						showPressSelectDialog(bookId, false);
					}
				}

			});
			// Two books per table row
			int childIndex = i / 2;
			Log.d(tag, "childIndex: " + childIndex);
			// With five books, i=0 adds row 0 and i=1 joins it, i=2 adds row 1 and i=3 joins it,
			// i=4 adds row 2; so i / 2 always names the row just added or its partner.
			if (i % 2 == 0) {
				TableRow tableRow = new TableRow(this);
				tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				bookTableLayout.addView(tableRow);
			}
			TableRow tableRow = (TableRow) bookTableLayout.getChildAt(childIndex);
			tableRow.addView(item);
		}

		// Pad an odd last row with an invisible item
		if (length % 2 == 1) {
			BookItem item = new BookItem(MyCourseActivity.this);
			// With five books, 5 / 2 = 2 is the last row, holding one book, and it gets the
			// invisible second cell; INVISIBLE, unlike GONE, still takes layout space.
			int childIndex = length / 2;
			TableRow tableRow = (TableRow) bookTableLayout.getChildAt(childIndex);
			item.setVisibility(View.INVISIBLE);
			tableRow.addView(item);
		}
		// The tip is shown after each load until it has been dismissed once.
		if (!tipDB.hasShowTip()) {
			tipButton.setVisibility(View.VISIBLE);
		}

	}

	private void getPressInfo(final String bookId) {
		if (this.isNetworkStateNormal(this)) {
			this.showLoadingDialog();
			// Saved before the request so gotoMainActivity and the press-list fallback both send
			// this book's id.
			this.bookId = bookId;
			HttpGetBookPress ajax = new HttpGetBookPress();
			ajax.setOnTaskExecute(new HttpGetBookPress.OnTaskExecute() {
				@Override
				public void onPreExecute() {
				}

				@Override
				public void onPostExecute(String result) {
					Log.d(tag, result);
					// After a tap isClick is true, so the dialog stays up: gotoMainActivity hides
					// it on success, and on failure it carries over into the press-list request,
					// whose onPostExecute hides it.
					if (!isClick) {
						MyCourseActivity.this.hideLoadingDialog();
					}
					try {
						JSONObject resultJson = new JSONObject(result);
						// A reply without textId, or not JSON at all, throws here and falls back
						// to choosing a press.
						String pubId = resultJson.getString("textId");
						MyCourseActivity.this.gotoMainActivity(pubId);
					} catch (JSONException e) {
						e.printStackTrace();
						MyCourseActivity.this.showPressSelectDialog(bookId, true);
					}
				}
			});
			ajax.execute(bookId);
		}
	}

	private void showPressSelectDialog(String bookId, final boolean gotoNextPage) {
		if (isNetworkStateNormal(this)) {
			HttpGetPressList ajax = new HttpGetPressList();
			ajax.setOnTaskExecute(new HttpGetPressList.OnTaskExecute() {

				@Override
				public void onPreExecute() {
					// After a tap the dialog from getPressInfo is still open, so it is opened here
					// only for a long press.
					if (!isClick) {
						MyCourseActivity.this.showLoadingDialog();
					}
				}

				@Override
				public void onPostExecute(String result) {
					// Hides the dialog for both the tap and long-press paths before the press
					// screen opens.
					MyCourseActivity.this.hideLoadingDialog();
					MyCourseActivity.this.showPressActivity(result, gotoNextPage);
				}
			});
			ajax.execute(bookId);
		}
	}

	private void showPressActivity(String result, boolean gotoNextPage) {
		JSONArray pubArr = null;
		try {
			// An unparsable reply leaves pubArr null and nothing opens; when it parses, the raw
			// text rather than the array is passed on.
			pubArr = new JSONArray(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (pubArr != null) {
			Intent intent = new Intent(this, PressActivity.class);
			intent.putExtra("result", result);
			intent.putExtra("bookId", bookId);
			intent.putExtra("bookName", bookName);
			startActivity(intent);
		}
	}

	private void gotoMainActivity(String pubId) {
		// Closes the dialog left open by the tap path before leaving this screen.
		this.hideLoadingDialog();
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("bookId", bookId);
		intent.putExtra("pubId", pubId);
		intent.putExtra("bookName", bookName);
		startActivity(intent);
	}

	private void showLoadingDialog() {
		// The null check stops repeated calls from stacking dialogs; the dialog cannot be
		// cancelled, so it stays until hideLoadingDialog clears the field.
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
			loadingDialog = null;
		}
	}

	private void showCourseErrorDialog(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messageId).setCancelable(false).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				MyCourseActivity.this.finish();
			}
		});
		// -1 means no title; both callers pass -1, so these dialogs show only a message and an OK
		// button that finishes the activity.
		if (titleId != -1) {
			builder.setTitle(titleId);
		}
		AlertDialog alert = builder.create();
		alert.show();
	}
}
