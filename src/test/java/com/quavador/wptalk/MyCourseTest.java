/*
 * Robolectric tests of the my-courses screen. They check the grid of owned books and the one-time
 * tip. A tap on a book opens its units; a long press opens its press choice. They also check the
 * empty notice for a user with no books and the alert for an account the server has not synced,
 * whose OK closes the screen.
 */
package com.quavador.wptalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.quavador.wptalk.database.MyCourseTipDB;
import com.quavador.wptalk.database.UserAccount;
import com.quavador.wptalk.widget.BookItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** My courses. */
@RunWith(RobolectricTestRunner.class)
public class MyCourseTest {

	@Before
	public void setUp() {
		Steps.logout();
	}

	@Test
	public void ownedBooksShowWithTipAndOpenUnitsOrTheirPressChoice() throws Exception {
		// wptalk01 owns exactly one book, 1001, so the grid has one row with one BookItem.
		Steps.login("wptalk01", "talk1234");
		MyCourseActivity courses = Robolectric.setupActivity(MyCourseActivity.class);
		TableLayout grid = courses.findViewById(R.id.bookTableLayout);
		Steps.until(() -> grid.getChildCount() == 1);
		BookItem book = (BookItem) ((TableRow) grid.getChildAt(0)).getChildAt(0);
		assertEquals("新概念英语 第一册", book.getBookName());
		View tip = courses.findViewById(R.id.tipButton);
		assertEquals(View.VISIBLE, tip.getVisibility());
		// Closing the tip hides it and records in MyCourseTipDB that it was shown, so it does not
		// come back.
		tip.performClick();
		assertEquals(View.GONE, tip.getVisibility());
		assertTrue(new MyCourseTipDB(courses).hasShowTip());

		// A plain tap opens the units screen with the press already chosen for the book, T1001A.
		book.performClick();
		Intent units = Steps.next(courses);
		assertEquals(MainActivity.class.getName(), units.getComponent().getClassName());
		assertEquals("T1001A", units.getStringExtra("pubId"));
		// A long press opens the press choice instead. Its result lists the book's other press
		// too, such as T1001B.
		book.performLongClick();
		Intent press = Steps.next(courses);
		assertEquals(PressActivity.class.getName(), press.getComponent().getClassName());
		assertEquals("1001", press.getStringExtra("bookId"));
		assertTrue(press.getStringExtra("result").contains("T1001B"));
	}

	@Test
	public void noBooksShowsTheEmptyNoticeAndAnUnsyncedUserIsTold() throws Exception {
		// A user with no books gets the noBookLayout notice instead of a grid.
		Steps.loginAsNewUser(RuntimeEnvironment.getApplication());
		MyCourseActivity courses = Robolectric.setupActivity(MyCourseActivity.class);
		Steps.until(() -> courses.findViewById(R.id.noBookLayout).getVisibility() == View.VISIBLE);

		// A ticketId the server does not know makes it answer that the account is not synced.
		UserAccount.ticketId = "ST-unknown";
		MyCourseActivity unsynced = Robolectric.setupActivity(MyCourseActivity.class);
		Steps.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("您的账号信息尚未同步，请稍后再试。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Confirming the not-synced alert finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Steps.until(unsynced::isFinishing);
	}
}
