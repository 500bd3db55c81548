/*
 * Robolectric tests of buying and trying a book. They cover the book page, its detail page, the
 * press choice and the units screen with its trial lock. Each test starts screens from hand-built
 * intents and checks the next intent each screen starts. bookPage and tryBook are shared helpers:
 * tests use them to reach a loaded page or the screen behind "try". Login state lives in static
 * UserAccount fields, so setUp resets it and a test logs in only where it needs to.
 */
package com.quavador.wptalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.quavador.wptalk.database.UserAccount;
import com.quavador.wptalk.widget.MessageDialog;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Book page, detail page, try a book, press choice, units with the trial lock. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {

	/**
	 * The UserAccount fields are static and other tests set them, so each test resets them before
	 * it starts.
	 */
	@Before
	public void setUp() {
		Steps.logout();
	}

	/**
	 * Opens the book page for bookId and returns it only once the title has text. Callers can then
	 * read the price, summary and buttons right away.
	 */
	private static BookSimpleActivity bookPage(String bookId) throws Exception {
		BookSimpleActivity page = Robolectric.buildActivity(BookSimpleActivity.class,
				new Intent().putExtra("bookId", bookId)).setup().get();
		TextView title = page.findViewById(R.id.bookSimpleTitle);
		Steps.until(() -> title.length() > 0);
		return page;
	}

	/** The screen that "try" on a book page leads to. */
	private static Intent tryBook(String bookId) throws Exception {
		BookSimpleActivity page = bookPage(bookId);
		page.findViewById(R.id.expButton).performClick();
		// Gives the next intent the page starts after the try tap. Its target depends on login
		// state and on whether the user owns the book.
		return Steps.next(page);
	}

	@Test
	public void bookPageShowsDetailsAndAsksLoginBeforeTryOrBuy() throws Exception {
		BookSimpleActivity page = bookPage("1001");
		assertEquals("新概念英语 第一册", ((TextView) page.findViewById(R.id.bookSimpleTitle)).getText().toString());
		assertEquals("￥30.0元/半年", ((TextView) page.findViewById(R.id.bookSimplePrice)).getText().toString());
		assertTrue(((TextView) page.findViewById(R.id.bookSimpleSummary)).getText().toString().startsWith("从问候"));
		// Without an account, try and buy both lead to login. Each passes returnActivity and
		// bookId so that login can come back to this same book.
		for (int button : new int[] { R.id.expButton, R.id.buyButton }) {
			assertEquals(View.VISIBLE, page.findViewById(button).getVisibility());
			page.findViewById(button).performClick();
			Intent login = shadowOf(page).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
			assertEquals(BookSimpleActivity.class.getName(), login.getStringExtra("returnActivity"));
			assertEquals("1001", login.getStringExtra("bookId"));
		}
		// The book area itself leads to the detail page, carrying the same bookId.
		page.findViewById(R.id.booksimple).performClick();
		Intent detail = shadowOf(page).getNextStartedActivity();
		assertEquals(BookDetailedActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1001", detail.getStringExtra("bookId"));
	}

	@Test
	public void detailPageLoadsTheBooksPage() throws Exception {
		BookDetailedActivity detail = Robolectric.buildActivity(BookDetailedActivity.class,
				new Intent().putExtra("bookId", "1002")).setup().get();
		String url = shadowOf((WebView) detail.findViewById(R.id.webViewContent)).getLastLoadedUrl();
		// The detail page shows the server's page for the book, with bookId appended as a query
		// parameter.
		assertEquals("http://books.example/app/student/detail.htm?bookId=1002", url);
	}

	@Test
	public void tryOwnedBookOpensUnitsElsePressChoice() throws Exception {
		Steps.login("wptalk01", "talk1234");
		// Book 1001 is owned by wptalk01, so trying it goes straight to the units screen with
		// pubId T1001A. Book 1003 is not owned, so it goes to the press choice instead.
		Intent units = tryBook("1001");
		assertEquals(MainActivity.class.getName(), units.getComponent().getClassName());
		assertEquals("T1001A", units.getStringExtra("pubId"));
		Intent press = tryBook("1003");
		assertEquals(PressActivity.class.getName(), press.getComponent().getClassName());
		assertTrue(press.getBooleanExtra("isExperience", false));
		assertTrue(press.getStringExtra("result").contains("T1003A"));

		// A sessionId the server rejects makes the try fail with the user_unsync toast. The dialog
		// shown while trying must then be closed again.
		UserAccount.sessionId = "expired"; // the server answers that the user is not synced
		BookSimpleActivity page = bookPage("1003");
		page.findViewById(R.id.expButton).performClick();
		Steps.until(() -> page.getString(R.string.user_unsync).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Picks a press on the press screen; gives the screen it leads to. */
	private static Intent choose(PressActivity press, int index) throws Exception {
		((RadioButton) ((RadioGroup) press.findViewById(R.id.pressGroup)).getChildAt(index)).performClick();
		press.findViewById(R.id.okButton1).performClick();
		return Steps.next(press);
	}

	@Test
	public void pressChoiceNeedsOneThenSavesItAndOpensUnits() throws Exception {
		Steps.login("wptalk01", "talk1234");
		PressActivity press = Robolectric.buildActivity(PressActivity.class, tryBook("1002")).setup().get();
		// Pressing OK before any press is picked only shows a toast and starts nothing.
		press.findViewById(R.id.okButton1).performClick();
		assertEquals("请选择一个教材版本", ShadowToast.getTextOfLatestToast());
		RadioGroup group = press.findViewById(R.id.pressGroup);
		assertEquals("剑桥大学出版社", ((RadioButton) group.getChildAt(0)).getText().toString());
		Intent units = choose(press, 0);
		assertEquals("教材版本设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), units.getComponent().getClassName());
		assertEquals("T1002A", units.getStringExtra("pubId"));
		// The trial flag from tryBook is carried on through the press choice to the units screen.
		assertTrue(units.getBooleanExtra("isExperience", false));

		// A result that cannot be parsed as press data gives an empty choice list, and the screen
		// still opens.
		PressActivity unreadable = Robolectric.buildActivity(PressActivity.class,
				new Intent().putExtra("result", "<html>")).setup().get();
		assertEquals(0, ((RadioGroup) unreadable.findViewById(R.id.pressGroup)).getChildCount());
	}

	@Test
	public void unitsInATrialOpenTheTrialUnitAndOfferToBuyTheLockedOnes() throws Exception {
		Steps.login("wptalk01", "talk1234");
		PressActivity press = Robolectric.buildActivity(PressActivity.class, tryBook("1002")).setup().get();
		// Units screen for book 1002 in trial mode, as reached by picking the first press.
		MainActivity units = Robolectric.buildActivity(MainActivity.class, choose(press, 0)).setup().get();
		TableLayout list = units.findViewById(R.id.unitTableLayout);
		// The unit list fills in after loading; this unit has two rows, the first open and the
		// second locked.
		Steps.until(() -> list.getChildCount() == 2);
		assertEquals("剑桥少儿英语 一级", ((TextView) units.findViewById(R.id.titleTopTextView)).getText().toString());
		list.getChildAt(0).performClick(); // the trial unit
		Intent practice = shadowOf(units).getNextStartedActivity();
		assertEquals(PracticeActitity.class.getName(), practice.getComponent().getClassName());
		assertEquals("U1002A1", practice.getStringExtra("unitId"));

		// A locked unit opens a MessageDialog offering to buy. Its positive listener must dismiss
		// the dialog and open book 1002's page.
		list.getChildAt(1).performClick(); // locked
		MessageDialog offer = (MessageDialog) ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		offer.findViewById(R.id.positiveButton).performClick();
		Intent book = shadowOf(units).getNextStartedActivity();
		assertEquals(BookSimpleActivity.class.getName(), book.getComponent().getClassName());
		assertEquals("1002", book.getStringExtra("bookId"));
		assertFalse(offer.isShowing());

		// without a network the units screen says so and does not stay behind its loading dialog
		Intent again = choose(press, 0);
		ConnectivityManager cm = (ConnectivityManager) units.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what the units screen treats as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainActivity.class, again).setup();
		assertEquals(units.getString(R.string.error_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The loading dialog must not stay showing after the network error. Every ProgressDialog
		// shown so far is checked.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}
}
