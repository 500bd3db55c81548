/*
 * Lets the user pick a purchase option and quantity for the book named in the intent, then runs a
 * payment and reacts to its outcome. initParams reads bookId and bookName. getWareOrder then
 * fetches the price options over SOAP, and setWarePrice turns them into selectable views. Option
 * taps, the up and down buttons and the text watcher keep quantity, price and bookPriceId in step,
 * and call setData to redraw the totals. The order button runs pay, which requests signed order
 * data and hands it to MobileSecurePayer; PayHandler receives the result, has it checked over HTTP
 * and opens OrderSuccActivity or a dialog.
 */
package com.quavador.wptalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavador.wptalk.alipay.BaseHelper;
import com.quavador.wptalk.alipay.MobileSecurePayHelper;
import com.quavador.wptalk.alipay.MobileSecurePayer;
import com.quavador.wptalk.bean.BookObject;
import com.quavador.wptalk.common.AsyncResult;
import com.quavador.wptalk.common.AsyncTaskExecute;
import com.quavador.wptalk.database.UserAccount;
import com.quavador.wptalk.http.HttpCheckSign;
import com.quavador.wptalk.soap.SoapPay;
import com.quavador.wptalk.soap.SoapWarePrice;
import com.quavador.wptalk.util.UnitUtil;
import com.quavador.wptalk.util.XMLUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class OrderActivity extends BaseActivity {
	private static final String tag = "OrderActivity";
	/**
	 * Upper bound for quantity, applied by the up button and by the text watcher; the lower bound
	 * is 1.
	 */
	private static final int maxNumber = 99;
	
	private LinearLayout orderLinearLayout4, orderTypeLinearLayout;
	private EditText orderWareNumber;
	private ImageView orderDown, orderUp;
	private Button orderButton;
	private TextView orderWareName, orderWarePrice, orderWareTotalPrice;
	
	
	/**
	 * bookId and bookName come from the intent extras; bookPriceId is the option chosen by default
	 * or by a tap, and is sent with the payment request.
	 */
	private String bookId, bookName, bookPriceId;
	/**
	 * Unit price of the chosen option; the total shown is price times quantity.
	 */
	private double price;
	/**
	 * Filled from the getWareOrder reply, one entry per ware-price-info element, in document
	 * order.
	 */
	private List<BookObject> bookList = new ArrayList<BookObject>();
	
	/**
	 * Kept between 1 and maxNumber by the watcher, and reset to 1 when another option is tapped.
	 */
	private int quantity = 1;//购买数量
	/**
	 * Holds at most one progress dialog: closeProgress dismisses it before a new one is shown and
	 * when the pay result arrives.
	 */
	private ProgressDialog mProgress = null;
	/**
	 * Receives the payment outcome as message what 1.
	 */
	private PayHandler payHandler = new PayHandler(this);
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before the base onCreate runs, and initParams and bindEvent come after
		// both because they look up views from it.
		setContentView(R.layout.activity_order);
		super.onCreate(savedInstanceState);
		
		this.initParams();
		this.bindEvent();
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
	
	
	private void initParams(){
		titleTopTextView.setText(R.string.order_title);
		backTopButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                OrderActivity.this.onBackPressed();
            }
        });
		
		orderLinearLayout4 = (LinearLayout) this.findViewById(R.id.orderLinearLayout4);
		orderWareName = (TextView) this.findViewById(R.id.orderWareName);
	    orderTypeLinearLayout = (LinearLayout) this.findViewById(R.id.orderTypeLinearLayout);
		orderWarePrice = (TextView) this.findViewById(R.id.orderWarePrice);
		orderWareNumber = (EditText) this.findViewById(R.id.orderWareNumber);
		orderWareTotalPrice = (TextView) this.findViewById(R.id.orderWareTotalPrice);
		orderDown = (ImageView) this.findViewById(R.id.orderDown);
		orderUp = (ImageView) this.findViewById(R.id.orderUp);
		orderButton = (Button) this.findViewById(R.id.orderButton);
				
		// The watcher is only added later in bindEvent, so this text does not change quantity,
		// which stays at its initial 1.
		orderWareNumber.setText(R.string.order_ware_number);
		
		
		Intent intent = this.getIntent();
		this.bookId = intent.getStringExtra("bookId");
		this.bookName = intent.getStringExtra("bookName");
		
		this.orderWareName.setText(this.bookName);
		
		// Fetches the options asynchronously; the option views appear only once the reply is
		// parsed.
		this.getWareOrder();
	}
	
	//获得商品价格开通方式
	private void getWareOrder(){
		// Without network nothing is fetched and no options are shown.
		if (!this.isNetworkStateNormal(this)) {
			return;
		}
		
		SoapWarePrice soap = new SoapWarePrice(this);
		soap.setOnWarePriceResult(new SoapWarePrice.OnWarePriceResult() {
			

			@Override
			public void onWarePriceResultSuccess(String data) {
				try {
					// Each element's warePriceId, months, price and isDefault attributes become
					// one BookObject. A missing attribute or an unparsable number throws and is
					// logged, and setWarePrice is then skipped, so no options appear.
					NodeList nodeList = XMLUtil.readXmlByXmlStr(data).getElementsByTagName("ware-price-info");
					for(int i=0; i< nodeList.getLength(); i++){
						BookObject bookObject = new BookObject();
						
						Element element = (Element) nodeList.item(i);
						NamedNodeMap namedNodeMap = element.getAttributes();
						
						bookObject.setWarePriceId(namedNodeMap.getNamedItem("warePriceId").getNodeValue());
						bookObject.setBookMonth(Integer.parseInt(namedNodeMap.getNamedItem("months").getNodeValue()));
						bookObject.setBookPrice(Double.parseDouble(namedNodeMap.getNamedItem("price").getNodeValue()));
						bookObject.setIsDefault(Integer.parseInt(namedNodeMap.getNamedItem("isDefault").getNodeValue()));
					    
						bookList.add(bookObject);
					}

					setWarePrice();
					
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(tag, String.valueOf(e.getMessage()));
				}
			}

			@Override
			public void onWarePriceResultError(String message) {
				Log.d(tag, "onWareDetailResultError");
				// Falls back to a generic string resource when the service gives no message.
				if (message != null) {
					showErrorAlert(message);
				} else {
					showErrorAlert(R.string.error_course_message);
				}
			}
		});
		
		soap.execute(this.bookId);
	}
	
	//设置订单显示
	private void setWarePrice(){
		Log.d(tag, String.format("bookId=%s", bookList.get(0).getBookId()));
		
		// Cleared first so that a repeated call does not stack option views.
		orderTypeLinearLayout.removeAllViews();//清掉以前的显示
		
		 for (int i = 0; i < bookList.size(); i++) {
			 final BookObject book = bookList.get(i);
			 
			final TextView orderType = new	TextView(this);
			 	orderType.setGravity(Gravity.CENTER);
				orderType.setText(this.getMonthName(book.getBookMonth()));
				
				// The option with isDefault 1 is preselected: its id and price become the current
				// order, and both labels show it, e.g. price 12.5 shows ￥12.5 twice because
				// quantity is 1. If several are marked, the last one wins.
				if(book.getIsDefault() == 1){
					orderType.setBackgroundResource(R.drawable.icon_optionchoosed);
					this.bookPriceId = book.getWarePriceId();
					this.price = book.getBookPrice();
					this.orderWarePrice.setText("￥" + this.price );
					this.orderWareTotalPrice.setText("￥" + this.price );
					
					// For the default option, 12 or 1200 months leave orderLinearLayout4 in its
					// layout state; any other month count makes it visible.
					if(book.getBookMonth() != 12 && book.getBookMonth() != 1200){
						this.orderLinearLayout4.setVisibility(View.VISIBLE);
					}
				}else{
					orderType.setBackgroundResource(R.drawable.icon_option);
				}
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, UnitUtil.dip2px(this, 35));
				orderType.setLayoutParams(params);
				orderType.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Same month rule as for the default option, except that here 12 and 1200
						// also hide the row.
						if(book.getBookMonth() != 12 && book.getBookMonth() != 1200){
							orderLinearLayout4.setVisibility(View.VISIBLE);
						}else{
							orderLinearLayout4.setVisibility(View.GONE);
						}
							
						// Switching option resets quantity to 1 before setData writes it into the
						// field and recomputes the total.
						quantity = 1;
						price = book.getBookPrice();
						bookPriceId = book.getWarePriceId();
					
				    	changeSelected(orderType);
				    	setData(true);
					}
				});
				
				// The margin is set on the params object already attached above, so it still takes
				// effect when the view is added; only the first option has no left gap.
				if(i != 0){
					params.leftMargin = UnitUtil.dip2px(this, 20);
				}
			 
			orderTypeLinearLayout.addView(orderType);
		 }
		
		  
	}
	
	//绑定事件
	private void bindEvent(){
		orderDown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			   // Stops at 1, so a tap at 1 does nothing.
			   if(OrderActivity.this.quantity > 1){
				   quantity--;
			    	setData(true);
			   }
			}
		});
		
		orderUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			   if(OrderActivity.this.quantity < maxNumber){
				   	// If the field is empty or shows 0, counting starts from 0, so one tap gives 1.
				   	if(TextUtils.isEmpty(orderWareNumber.getText()) || Integer.parseInt(orderWareNumber.getText().toString()) == 0){
				   		quantity = 0;
				   	}
				   quantity++;
				   setData(true);
			   }
				
			}
		});
		
		orderButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isNetworkStateNormal(OrderActivity.this)) return;
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("bookId", bookId); //点击字段  
				map.put("bookName", bookName);
				//统计事件
				MobclickAgent.onEvent(OrderActivity.this, "do_order", map); 
				
				// This reads the field rather than quantity. The watcher clamps quantity to at
				// least 1, but the field can still be empty or show 0.
				if (TextUtils.isEmpty(orderWareNumber.getText()) || Integer.parseInt(orderWareNumber.getText().toString()) <= 0) {
					orderWareNumber.requestFocus();
					showMessageAlert(R.string.ware_order_number);
					return;
				}
				
				// Payment starts only when detectMobile_sp returns true; otherwise nothing further
				// happens on this tap.
				MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(OrderActivity.this);
				if(mspHelper.detectMobile_sp()){
					pay();
				}
			}
		});
				
		// Added last, so that the setText in initParams does not fire it.
		orderWareNumber.addTextChangedListener(wareNumberTextChanged);
	}
	
	//支付订单
	private void pay(){
		if(!isNetworkStateNormal(this)) return;
		// Any earlier dialog is dismissed first, so only one is ever held in mProgress.
		closeProgress();
		mProgress = BaseHelper.showProgress(this, null,
				"正在提交订单，请稍后。。。", false, true);
		
		SoapPay soap = new SoapPay();
		soap.setAsyncTaskExecute(new AsyncTaskExecute() {
			
			@Override
			public void onPostExecute(AsyncResult result) {
				try {
					closeProgress();
										
					if (result.hasError()) {
						result.makeToast(OrderActivity.this);
					}
					else {
						@SuppressWarnings("unchecked")
						Map<String, String> data = (Map<String, String>) result
								.getData();
						
						String orderinfo = data.get("orderinfo");
						String signinfo = data.get("signinfo");
						String signtype = data.get("signtype");
						
						// Joins the three server values into one string, e.g. orderinfo a=1,
						// signinfo S and signtype T give a=1&sign="S"&sign_type="T".
						final String orderInfo = orderinfo + "&sign=" + "\"" + signinfo + "\"" + "&sign_type=" + "\"" + signtype + "\"";
						 
						Log.v("orderInfo:", orderInfo);
						
					    MobileSecurePayer msp = new MobileSecurePayer();
					    // The 1 passed here is the message code that PayHandler switches on.
					    boolean bRet = msp.pay(orderInfo, payHandler,
								1, OrderActivity.this);
					    
					    // A second dialog is shown only when the payment was started; PayHandler
					    // closes it.
					    if (bRet) {
					    	mProgress = BaseHelper.showProgress(OrderActivity.this, null,
								"正在支付，请稍后。。。", false, true);
					    }
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Sends the account, the book, the chosen option and the clamped quantity, not the field
		// text.
		soap.execute(UserAccount.accountId, bookId, bookPriceId, quantity );
	}
	
	/**
	 * the handler used to receive the pay result (message what 1).
	 */
	static class PayHandler extends Handler {
		/**
		 * A weak reference, so that a pending pay message does not keep the activity reachable.
		 */
		private final WeakReference<OrderActivity> mActivity;

		public PayHandler(OrderActivity activity) {
			mActivity = new WeakReference<OrderActivity>(activity);
		}
	
		@Override
		public void handleMessage(Message msg) {					
			try {
				final OrderActivity activity = mActivity.get();
				
				final String ret = (String) msg.obj;
				
				switch (msg.what) {
				case 1:
				{
					activity.closeProgress();
					BaseHelper.log(tag, ret);					
					
					try {
						String tradeStatus = "resultStatus={";
						
						// Takes the text between "resultStatus={" and "};memo=", e.g.
						// resultStatus={42};memo=... gives 42. If the end marker is missing,
						// substring throws and the catch below shows the failure dialog.
						int imemoStart = ret.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = ret.indexOf("};memo=");
						final String status = ret.substring(imemoStart, imemoEnd);
						
												
						// The whole result string is sent for a signature check, and the reply
						// decides which screen follows.
						HttpCheckSign http = new HttpCheckSign();
						http.setAsyncTaskExecute(new AsyncTaskExecute() {
							
							@Override
							public void onPostExecute(AsyncResult result) {
								// An error, empty data, a non-numeric reply or the value 1 each
								// count as a failed check; any other number passes, and the parsed
								// status then decides.
								if (result.hasError() || result.getData() == null) {
									showCheckSignFail(activity);
									return;
								}
								
								final Integer retVal;
								try {
									retVal = Integer.parseInt(result.getData().toString());
								} catch (NumberFormatException e) {
									showCheckSignFail(activity);
									return;
								}
								
								if ( retVal == 1 ) {
									showCheckSignFail(activity);
								}
								else {
									// Only status 9000 opens the success screen, which gets the
									// full result string to read the trade details from.
									if ( status.equals("9000") ) 
									{
										showPaySuccess(activity, ret);
									} 
									else 
									{
										BaseHelper.showDialog(
												activity, "提示", "操作未成功！", R.drawable.infoicon);
									}
								}
							}
						});
						
						http.execute(ret);
						
						
						
					} catch (Exception e) {
						// A parse failure ends in the same generic dialog as an unsuccessful
						// status.
						Log.v(tag, ret);
	
						BaseHelper.showDialog(activity, "提示", "操作未成功！",
								R.drawable.infoicon);
					}
				}
				break;
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	static void showCheckSignFail(Activity context) {
		BaseHelper.showDialog(context, "提示",
				context.getResources().getString(R.string.check_sign_failed),
				android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * The raw pay result goes to OrderSuccActivity under the data extra, where it is parsed.
	 */
	static void showPaySuccess(Activity context, String resultData) {
		Intent intent = new Intent();
		intent.setClass(context, OrderSuccActivity.class);
		intent.putExtra("data", resultData);
		context.startActivity(intent);
		
	}

	
	
	private void closeProgress() {
		// Errors from dismiss are only printed, so callers can call this whether or not a dialog
		// is showing.
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//设置数据
	private void setData(boolean isChangeQuantity){
		// The watcher passes false, because writing the field there would fire the watcher again.
		if(isChangeQuantity){
			orderWareNumber.setText(quantity+"");
		}
		
		// E.g. price 12.5 and quantity 3 show ￥37.5.
		orderWareTotalPrice.setText("￥" + price*quantity);
	}
	
	//改变选中
	private void changeSelected(TextView currentOrderTypeTextView) {
		int length = orderTypeLinearLayout.getChildCount();
		
		// With a single option the backgrounds are left as they are, and only the unit price label
		// is refreshed.
		if(length > 1){
			for(int i=0;i< length; i++){
				TextView orderType = (TextView)orderTypeLinearLayout.getChildAt(i);
				orderType.setBackgroundResource(R.drawable.icon_option);
			}
			currentOrderTypeTextView.setBackgroundResource(R.drawable.icon_optionchoosed);		
		}
		
		orderWarePrice.setText("￥" + price);
	}
	
	//获得开通方式的名称
	private String getMonthName(int months){
		// 1, 6, 12 and 1200 months get fixed labels; any other count is shown as the number plus
		// 个月, e.g. 3 gives 3个月.
		return months == 1 ? "包月"
				: (months == 6 ? "包半年" : (months == 12 ? "包年" : (months == 1200 ? "永久" : months
						+ "个月")));
	}
	
	//quantity
    private TextWatcher wareNumberTextChanged=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// An emptied field counts as quantity 1 for the total, while the field itself stays
			// empty.
			if(TextUtils.isEmpty(s)){
				quantity = 1;
		    	setData(false);
			}else{
			   String number = orderWareNumber.getText().toString();
			   // Out-of-range input is clamped, e.g. typing 150 gives quantity 99 and a total for
			   // 99, while the field keeps the typed text.
			   quantity = Integer.parseInt(number); 
			   if(quantity < 1){
				   quantity = 1;
			   }else if(quantity > maxNumber){
				   quantity = maxNumber;
			   }
			   setData(false);
		    }
		}

	};
	
	private void showErrorAlert(String message) {							
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
	
	private void showErrorAlert(int messageId) {							
		Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
	}
	
	private void showMessageAlert(int messageId) {							
		Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
	}
}
