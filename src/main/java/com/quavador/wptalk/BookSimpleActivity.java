/*
 * Shows one book's cover, price, title and summary, loaded by the bookId passed in the starting
 * intent, and sends the user on to login, order, detail or study screens. On creation a SOAP
 * ware-detail request fills the views. The trial button, for a logged-in user, chains HTTP tasks:
 * first the purchased-course list; if it holds this book, the book's press record is fetched and
 * MainActivity opens with its textId; otherwise the press list is fetched and PressActivity opens.
 * The fields isExperience, pressResult and waitingDialog carry state between these callbacks, and
 * analytics events are recorded on taps and on resume and pause.
 */
package com.quavador.wptalk;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavador.wptalk.bean.BookArray;
import com.quavador.wptalk.bean.BookObject;
import com.quavador.wptalk.database.UserAccount;
import com.quavador.wptalk.http.HttpGetBookPress;
import com.quavador.wptalk.http.HttpGetCourseList;
import com.quavador.wptalk.http.HttpGetPressList;
import com.quavador.wptalk.soap.SoapWareDetail;
import com.quavador.wptalk.util.DownLoadImage;
import com.quavador.wptalk.util.XMLUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 简单的书籍活动
 */

@SuppressLint("InlinedApi")
public class BookSimpleActivity extends BaseActivity {

	private String tag = "BookSimpleActivity";

	private LinearLayout booksimple;
	private ImageView bookSimpleImageUrl;
	private TextView bookSimplePrice, bookSimpleTitle, bookSimpleSummary;
	private Button expButton, buyButton;

	private String bookId;
	private String bookName;
	/**
	 * Starts true and is cleared only in checkUserCourse when the purchased-course list contains
	 * bookId. Nothing in this class sets it back, and gotoPressActivity forwards it as the
	 * isExperience extra.
	 */
	private boolean isExperience = true;

	/**
	 * Holds the raw body from HttpGetPressList, written just before gotoPressActivity reads it;
	 * that method forwards this string unchanged as the result extra.
	 */
	private String pressResult = null; // 教材服务器返回信息
	
	/**
	 * Shared by both request flows: getCourseInfo shows it for the detail load and checkUserCourse
	 * for the trial chain. Whichever callback finishes a flow hides it, so a second show replaces
	 * the reference to the first.
	 */
	private ProgressDialog waitingDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_book_simple);

		super.onCreate(savedInstanceState);

		// initParams must run first, because bindEvent attaches listeners to the buttons and
		// layout that initParams looks up.
		initParams();
		bindEvent();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with MobclickAgent.onPause below, so the analytics SDK sees each period this
		// screen is in front.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	private void initParams() {
		titleTopTextView.setText(R.string.book_simple_title);
		backTopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		bookSimpleImageUrl = (ImageView) findViewById(R.id.bookSimpleImageUrl);
		bookSimplePrice = (TextView) findViewById(R.id.bookSimplePrice);
		bookSimpleTitle = (TextView) findViewById(R.id.bookSimpleTitle);
		bookSimpleSummary = (TextView) findViewById(R.id.bookSimpleSummary);

		booksimple = (LinearLayout) findViewById(R.id.booksimple);
		expButton = (Button) findViewById(R.id.expButton);
		buyButton = (Button) findViewById(R.id.buyButton);

		Intent intent = getIntent();
		// getStringExtra gives null if the caller left the extra out; the value is passed as-is to
		// the SOAP request and to every later intent.
		bookId = intent.getStringExtra("bookId");

		// Starts the detail request at once, so the views fill in asynchronously after onCreate
		// returns.
		getCourseInfo();
	}

	/*
	 * 请求书籍相关信息
	 */
	private void getCourseInfo() {
		// When isNetworkStateNormal returns false, no request is made and the screen keeps its
		// layout state.
		if (isNetworkStateNormal(this)) {
			SoapWareDetail soap = new SoapWareDetail(this);

			waitingDialog = showWaitingDialog(R.string.book_simple_message_ware);

			soap.setOnWareDetailResult(new SoapWareDetail.OnWareDetailResult() {

				@Override
				public void onWareDetailResultSuccess(String result) {

					hideWaitingDialog(waitingDialog);

					try {
						// Reads the attributes of the first ware-info element. A missing element
						// or attribute throws NullPointerException, and a bad price or month
						// throws NumberFormatException; both land in the catch below, which leaves
						// the views unfilled and bookName unset.
						Element doc = XMLUtil.readXmlByXmlStr(result);
						BookObject book = new BookObject();
						Node node = doc.getElementsByTagName("ware-info")
								.item(0);
						NamedNodeMap data = node.getAttributes();

						book.setBookId(data.getNamedItem("wareId")
								.getNodeValue());
						book.setImageUrl(data.getNamedItem("image")
								.getNodeValue());
						book.setBookPrice(Double.parseDouble(data.getNamedItem(
								"price").getNodeValue()));
						book.setBookMonth(Integer.parseInt(data.getNamedItem(
								"month").getNodeValue()));
						book.setBookName(data.getNamedItem("name").getNodeValue());
						book.setBookBrief(data.getNamedItem("summary")
								.getNodeValue());
						setBook(book);

						// Set only after setBook succeeds. Until then, gotoOrderActivity,
						// gotoPressActivity, gotoMainActivity and statistics send a null bookName.
						bookName = book.getBookName();

					} catch (Exception e) {
						e.printStackTrace();

						Log.d(tag, "onWareDetailResultSuccess");
					}
				}

				@Override
				public void onWareDetailResultError(String data) {
					Log.d(tag, "onWareDetailResultError");

					hideWaitingDialog(waitingDialog);

					// A message supplied by the server is shown as it is; a null message falls
					// back to the generic course error string.
					if (data != null) {
						showErrorAlert(data);
					} else {
						showErrorAlert(R.string.error_course_message);
					}

				}

			});

			// bookId is the only argument passed to the SOAP task.
			soap.execute(bookId);
		}
	}

	private void setBook(BookObject book) {
		Log.d(tag,
				String.format("bookId=%s, bookName=%s", book.getBookId(),
						book.getBookName()));

		// Loads the cover asynchronously into the image view; the setters below run without
		// waiting for it.
		new DownLoadImage(bookSimpleImageUrl, 0, this, 0,null,null,null).execute(book.getImageUrl());

		// These are the only places that set the price and both buttons VISIBLE, so they change
		// only after a detail response has parsed fully.
		bookSimplePrice.setVisibility(View.VISIBLE);
		expButton.setVisibility(View.VISIBLE);
		buyButton.setVisibility(View.VISIBLE);

		// Example: price 30.0 and month 12 give ￥30.0元/年. The double is concatenated directly, so
		// a whole price still shows one decimal place.
		bookSimplePrice.setText("￥" + book.getBookPrice() + "元/"
				+ getMonthName(book.getBookMonth()));
		bookSimpleTitle.setText(book.getBookName());
		// A summary equal to the literal text null is shown as empty. A missing summary attribute
		// never reaches here, because parsing would already have thrown.
		bookSimpleSummary
				.setText("null".equals(book.getBookBrief()) ? "" : book
						.getBookBrief());
	}

	/*
	 * 事件绑定
	 */
	private void bindEvent() {
		// The trial and buy buttons follow one pattern: log two analytics events, then either send
		// a logged-out user to LoginActivity with returnActivity and bookId so login can come back
		// to this book, or continue directly.
		expButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (isNetworkStateNormal(BookSimpleActivity.this)) {
					MobclickAgent.onEvent(BookSimpleActivity.this,
							"to_login");
					MobclickAgent.onEvent(BookSimpleActivity.this,
							"to_expcourse");
	
					if (UserAccount.accountId == null) {
						Intent intent = new Intent(BookSimpleActivity.this,
								LoginActivity.class);
						intent.putExtra("returnActivity",
								BookSimpleActivity.class.getName());
						intent.putExtra("bookId", bookId);
	
						startActivity(intent);
					} else {
						// For a logged-in user, trial starts the chain checkUserCourse, then
						// getPubId or getPressResult.
						checkUserCourse();
					}
				}
			}
		});

		buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (isNetworkStateNormal(BookSimpleActivity.this)) {
					MobclickAgent.onEvent(BookSimpleActivity.this,
							"to_login");
					MobclickAgent.onEvent(BookSimpleActivity.this,
							"to_order");
	
					if (UserAccount.accountId == null) {
						Intent intent = new Intent(BookSimpleActivity.this,
								LoginActivity.class);
						intent.putExtra("returnActivity",
								BookSimpleActivity.class.getName());
						intent.putExtra("bookId", bookId);
	
						startActivity(intent);
					} else {
						gotoOrderActivity();
					}
				}
			}
		});

		booksimple.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The event is logged before the network check in gotoBookDetailedActivity, so a
				// tap made without network is still counted.
				statistics();

				gotoBookDetailedActivity();
			}
		});
	}

	private void gotoBookDetailedActivity() {
		if(isNetworkStateNormal(this)){
			Intent intent = new Intent(this, BookDetailedActivity.class);
			intent.putExtra("bookId", bookId);
	
			startActivity(intent);
		}
	}

	private void gotoOrderActivity() {
		if(isNetworkStateNormal(this)){
			Intent intent = new Intent(this, OrderActivity.class);
			intent.putExtra("bookId", bookId);
			intent.putExtra("bookName", bookName);
	
			startActivity(intent);
		}
	}

	private String getMonthName(int months){
		// Gives fixed labels for 1, 6, 12 and 1200; any other count, for example 3, becomes 3个月.
		return months==1 ? "月" : months==6 ? "半年" : months==12 ? "年" : months==1200 ? "永久" : months+"个月";
	}
	
	/**
	 * The two overloads differ only in taking literal text or a string resource id.
	 */
	private void showErrorAlert(String data) {
		Toast.makeText(getApplicationContext(), data, Toast.LENGTH_SHORT)
				.show();
	}

	private void showErrorAlert(int resourceId) {
		Toast.makeText(getApplicationContext(), resourceId, Toast.LENGTH_SHORT)
				.show();
	}

	/*
	 * 获取bookId对应的PressResult
	 */
	private void getPressResult() {
		if (isNetworkStateNormal(this)) {
			// The onPreExecute below is empty because checkUserCourse has already shown the
			// waiting dialog for this chain.
			HttpGetPressList ajax = new HttpGetPressList();

			ajax.setOnTaskExecute(new HttpGetPressList.OnTaskExecute() {

				@Override
				public void onPreExecute() {
					
				}

				@Override
				public void onPostExecute(String data) {
					// Stored in the field rather than passed as an argument, since
					// gotoPressActivity reads pressResult directly.
					pressResult = data;
					gotoPressActivity();
				}

			});

			ajax.execute(bookId);
		}
	}


	/*
	 * 检查是否存在已购买课程
	 */
	private void checkUserCourse() {
		if(isNetworkStateNormal(this)){
			// 获取用户已购的书籍
			HttpGetCourseList ajax = new HttpGetCourseList();
	
			ajax.setOnTaskExecute(new HttpGetCourseList.OnTaskExecute() {
	
				@Override
				public void onPreExecute() {
					// This dialog is closed later by gotoPressActivity or gotoMainActivity, or on the
					// unsync code.
					waitingDialog = showWaitingDialog(R.string.book_simple_message_exp);
				}
	
				@Override
				public void onPostExecute(String data) {
					try {
						// Any body that is not a JSON array, including a bare error code, goes to
						// the catch block.
						JSONArray bookJson = new JSONArray(data);
						BookArray bookArr = new BookArray(bookJson);
						// Every matching entry clears isExperience and calls getPubId; the loop
						// does not stop at the first match.
						for (int i = 0; i < bookArr.length(); i++) {
							BookObject bookObject = bookArr.getBook(i);
							if (bookId.equals(bookObject.getBookId())) {
								isExperience = false;
								getPubId();
							}
						}
	
						// The trial path goes to the press list only when no entry matched.
						if (isExperience) {
							getPressResult();
						}
	
					} catch (Exception e) {
						//service error
						if("100011".equals(data)){
							// A body exactly equal to that code ends the chain here with the
							// user_unsync toast. Any other body that fails to parse falls back to
							// the press list, as if nothing had been bought.
							hideWaitingDialog(waitingDialog);
							Toast.makeText(
									BookSimpleActivity.this.getApplicationContext(),
									R.string.user_unsync, Toast.LENGTH_SHORT).show();
						}else{
							getPressResult();
						}
	
						e.printStackTrace();
					}
				}
			});
	
			ajax.execute();
		}

	}

	/*
	 * 根据bookId获取pubId
	 */
	private void getPubId() {
		if(isNetworkStateNormal(this)){
			HttpGetBookPress ajax = new HttpGetBookPress();
	
			ajax.setOnTaskExecute(new HttpGetBookPress.OnTaskExecute() {
	
				@Override
				public void onPreExecute() {	
				}
	
				@Override
				public void onPostExecute(String data) {
					try {
						JSONObject pressJson = new JSONObject(data);
						// The press record's textId becomes the pubId extra. A missing key or a
						// body that is not an object throws JSONException, which falls back to the
						// press-list path.
						String pubId = pressJson.getString("textId");
	
						gotoMainActivity(pubId);
					} catch (JSONException e) {
						getPressResult();
	
						e.printStackTrace();
					}
				}
			});
	
			ajax.execute(bookId);
		}

	}

	/*
	 * 跳转到Press
	 */
	private void gotoPressActivity() {
		JSONArray pubArr = null;

		try {
			// Parsed only to check that the body is a JSON array; the intent carries the raw
			// string.
			pubArr = new JSONArray(pressResult);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Hidden before the check, so an unparsable pressResult closes the dialog and opens
		// nothing.
		hideWaitingDialog(waitingDialog);

		if (pubArr != null) {
			Intent intent = new Intent(this, PressActivity.class);
			intent.putExtra("result", pressResult);
			intent.putExtra("bookId", bookId);
			intent.putExtra("bookName", bookName);
			intent.putExtra("isExperience", isExperience);
			// gotoMainActivity also sends isBackDetail as true.
			intent.putExtra("isBackDetail", true);

			startActivity(intent);
		}
	}

	/*
	 * 跳转到MainActivity
	 */
	private void gotoMainActivity(String pubId) {
		hideWaitingDialog(waitingDialog);
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("bookId", bookId);
		intent.putExtra("pubId", pubId);
		intent.putExtra("bookName", bookName);
		intent.putExtra("isBackDetail", true);

		startActivity(intent);
	}

	/*
	 * 统计功能实现
	 */
	private void statistics() {
		// Sends bookId and bookName as event attributes; bookName is null if the detail response
		// has not yet been applied.
		HashMap<String, String> simple = new HashMap<String, String>();
		simple.put("bookId", bookId);
		simple.put("bookName", bookName);
		MobclickAgent.onEvent(this, "to_ware_detailed", simple);
	}
}
