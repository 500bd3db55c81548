/*
 * Robolectric tests of buying a book. Each path goes from the book page's buy button, through
 * login, to the order screen, and on to payment through a stub payment app. They check the order
 * options, quantity and total, and the install prompt when no payment app is present. They also
 * check the success screen after a paid answer, and refusal when the answer is unpaid or its
 * signature no longer matches. openOrder walks the whole path to a loaded order screen.
 * installPaymentApp and PaymentApp.answerPaid set up the payment side, and PaymentApp's answer is
 * static, so it is reset around every test.
 */
package com.quavador.wptalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavador.stub.pay.PaymentApp;
import com.quavador.wptalk.alipay.MobileSecurePayHelper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 18 and 19: buying a book from the book page's buy button, as the seeded user. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	/**
	 * The stub payment app answers "not paid" unless a test asks otherwise.
	 */
	@Before
	public void setUp() {
		Steps.logout();
		PaymentApp.answerPaid(false);
	}

	/**
	 * Reset again after the test, so a paid answer cannot leak into tests of other classes.
	 */
	@After
	public void tearDown() {
		PaymentApp.answerPaid(false);
	}

	@Test
	public void orderScreenOptionsQuantityAndTotal() throws Exception {
		OrderActivity order = openOrder("1002");
		ViewGroup options = order.findViewById(R.id.orderTypeLinearLayout);
		TextView month = (TextView) options.getChildAt(0), halfYear = (TextView) options.getChildAt(1);
		assertEquals("包月", month.getText().toString());
		assertEquals("包半年", halfYear.getText().toString());
		// The half-year option is preselected, at 30.0 per piece.
		assertEquals(R.drawable.icon_optionchoosed, shadowOf(halfYear.getBackground()).getCreatedFromResId());
		assertEquals("￥30.0", text(order, R.id.orderWarePrice));
		assertEquals(View.VISIBLE, order.findViewById(R.id.orderLinearLayout4).getVisibility());

		// Two taps from 1 give 3 pieces: 3 × 30.0 = 90.0.
		order.findViewById(R.id.orderUp).performClick();
		order.findViewById(R.id.orderUp).performClick();
		assertEquals("3", text(order, R.id.orderWareNumber));
		assertEquals("￥90.0", text(order, R.id.orderWareTotalPrice));
		((EditText) order.findViewById(R.id.orderWareNumber)).setText("150");
		// A typed 150 gives 2970.0, which is 99 × 30.0, not 150 × 30.0.
		assertEquals("￥2970.0", text(order, R.id.orderWareTotalPrice));

		// Changing the option resets the quantity to 1 and shows the monthly price of 8.0.
		month.performClick();
		assertEquals(R.drawable.icon_optionchoosed, shadowOf(month.getBackground()).getCreatedFromResId());
		assertEquals("1", text(order, R.id.orderWareNumber));
		assertEquals("￥8.0", text(order, R.id.orderWarePrice));
		// Down at quantity 1 leaves the total at 8.0, one piece.
		order.findViewById(R.id.orderDown).performClick();
		assertEquals("￥8.0", text(order, R.id.orderWareTotalPrice));

		// an emptied field: ordering asks for a quantity, up counts from 0
		((EditText) order.findViewById(R.id.orderWareNumber)).setText("");
		// With an empty quantity, ordering only shows the ware_order_number toast.
		order.findViewById(R.id.orderButton).performClick();
		assertEquals(order.getString(R.string.ware_order_number), ShadowToast.getTextOfLatestToast());
		// Up counts from 0 when the field is empty, giving 1.
		order.findViewById(R.id.orderUp).performClick();
		assertEquals("1", text(order, R.id.orderWareNumber));
	}

	@Test
	public void missingPaymentAppOffersItsInstall() throws Exception {
		OrderActivity order = openOrder("1002");
		order.findViewById(R.id.orderButton).performClick();
		// The install check runs off the main thread, so the test waits a few rounds before
		// looking for the dialog.
		idle(10);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(order.getString(R.string.alipay_confirm_install_hint), shadowOf(dialog).getTitle().toString());
		assertEquals(order.getString(R.string.alipay_confirm_install), shadowOf(dialog).getMessage().toString());
		// No order info was logged, so no order reached a payment app.
		assertTrue(ShadowLog.getLogsForTag("orderInfo:").isEmpty());
	}

	@Test
	public void paidOrderPassesSignCheckToSuccessScreen() throws Exception {
		// The helper checks this package name to decide whether a payment app is installed.
		installPaymentApp();
		PaymentApp.answerPaid(true);
		// 1001 is the user's own book (a renewal), so the server's book list stays as other tests expect it.
		OrderActivity order = openOrder("1001");
		order.findViewById(R.id.orderButton).performClick();
		Intent next = Steps.next(order);
		assertEquals(OrderSuccActivity.class.getName(), next.getComponent().getClassName());

		OrderSuccActivity succ = Robolectric.buildActivity(OrderSuccActivity.class, next).setup().get();
		String tradeNo = text(succ, R.id.pay_tv_trade_no);
		// The trade number is shown on two lines: 16 characters, a line break at index 16, then 4
		// more, 21 in all.
		assertEquals(21, tradeNo.length());
		assertEquals('\n', tradeNo.charAt(16));
		assertEquals("30.00元", text(succ, R.id.pay_tv_pay_total));
		// A full press and release of back must leave the success screen open; only its button
		// leaves.
		succ.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		succ.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(succ.isFinishing());

		// The look button opens my courses and closes the success screen.
		succ.findViewById(R.id.pay_btn_look).performClick();
		assertEquals(MyCourseActivity.class.getName(), shadowOf(succ).getNextStartedActivity().getComponent().getClassName());
		assertTrue(succ.isFinishing());
	}

	@Test
	public void unpaidAnswerFailsAndTamperedPaidAnswerIsRefused() throws Exception {
		installPaymentApp();
		OrderActivity order = openOrder("1002");
		order.findViewById(R.id.orderButton).performClick();
		// With the stub answering unpaid, the order ends with the failure alert. The signed order
		// info has been logged by then.
		Steps.until(() -> isLatestMessage("操作未成功！"));
		// The signed order the app handed over, answered as paid but with a lower total.
		String signed = ShadowLog.getLogsForTag("orderInfo:").get(0).msg;
		String tampered = signed.replace("total_fee=\"30.00\"", "total_fee=\"0.01\"");
		// This guards that the replace really changed the total; otherwise the refusal below would
		// prove nothing.
		assertFalse(signed.equals(tampered));
		// Posts a paid answer to the handler directly, as the payment app would return it, but
		// with the lowered total inside.
		new OrderActivity.PayHandler(order).obtainMessage(1,
				"resultStatus={9000};memo={};result={" + tampered + "}").sendToTarget();
		Steps.until(() -> isLatestMessage(order.getString(R.string.check_sign_failed)));
		// The signature check fails, so no success screen is started.
		assertNull(shadowOf(order).getNextStartedActivity());
	}

	/** Book page, buy, the app's login (seeded user), back on the book page, buy: the order screen. */
	private OrderActivity openOrder(String bookId) throws Exception {
		// Before login, buy only leads to login. The book page is therefore opened twice: once
		// before login and once after it.
		Intent intent = new Intent().putExtra("bookId", bookId);
		BookSimpleActivity book = Robolectric.buildActivity(BookSimpleActivity.class, intent).setup().get();
		View buy = book.findViewById(R.id.buyButton);
		Steps.until(() -> buy.getVisibility() == View.VISIBLE);
		buy.performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, Steps.next(book)).setup().get();
		((EditText) login.findViewById(R.id.usernameField)).setText("wptalk01");
		((EditText) login.findViewById(R.id.passwordField)).setText("talk1234");
		login.findViewById(R.id.loginButton).performClick();
		// Login returns to the book page with the same bookId, where buy now opens the order
		// screen.
		book = Robolectric.buildActivity(BookSimpleActivity.class, Steps.next(login)).setup().get();
		View buyAgain = book.findViewById(R.id.buyButton);
		Steps.until(() -> buyAgain.getVisibility() == View.VISIBLE);
		buyAgain.performClick();
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, Steps.next(book)).setup().get();
		ViewGroup options = order.findViewById(R.id.orderTypeLinearLayout);
		// The order options come from the server, so the screen is returned only once they are
		// there.
		Steps.until(() -> options.getChildCount() > 0);
		return order;
	}

	private static void installPaymentApp() {
		PackageInfo info = new PackageInfo();
		// MobileSecurePayHelper checks for this package, so installing it makes the payment app
		// count as present.
		info.packageName = MobileSecurePayHelper.PAY_APP_PACKAGE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static boolean isLatestMessage(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null-safe: this is false while no alert has been shown yet, or while the latest one is
		// closed.
		return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle(int times) throws Exception {
		// Each round sleeps 50 ms for background work, then runs queued main-thread tasks; 10
		// rounds come to about 500 ms.
		for (int i = 0; i < times; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
