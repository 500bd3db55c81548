/*
 * Robolectric tests of the home screen. They check the book grid, first loaded from the server and
 * then taken from the cache, and the update offer. They also check the bottom tabs, which lead
 * through login when there is no account. Config and account state are set directly through
 * ConfigDB and UserAccount before the screens start.
 */
package com.quavador.wptalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.quavador.wptalk.database.ConfigDB;
import com.quavador.wptalk.database.UserAccount;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Home, update offer, bottom tabs. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * UserAccount state is static and shared across tests, so each test starts without an account.
	 */
	@Before
	public void setUp() {
		Steps.logout();
	}

	@Test
	public void gridFromServerThenFromCacheAndBookTapOpensBookPage() throws Exception {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		TableLayout grid = home.findViewById(R.id.homeTableLayout);
		Steps.until(() -> grid.getChildCount() == 2); // three books, two a row
		((TableRow) grid.getChildAt(1)).getChildAt(0).performClick();
		// The first cell of the second row holds the third book, 1003, and tapping it opens that
		// book's page.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(BookSimpleActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1003", next.getStringExtra("bookId"));

		// next start: the grid is there at once from the cache, with no loading from the server
		int shown = ShadowDialog.getShownDialogs().size();
		// A second HomeActivity must show both rows already when setup returns, with no wait,
		// because they come from the cache.
		HomeActivity again = Robolectric.setupActivity(HomeActivity.class);
		assertEquals(2, ((TableLayout) again.findViewById(R.id.homeTableLayout)).getChildCount());
		// Only dialogs shown after the count taken above are checked. A ProgressDialog here would
		// mean a server load was started.
		for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
			assertFalse(d instanceof ProgressDialog);
		}
	}

	@Test
	public void newerVersionOffersUpdateAndYesDownloadsAndMarksIt() throws Exception {
		ConfigDB config = new ConfigDB(RuntimeEnvironment.getApplication());
		// The update offer only appears when the stored flag says the app is not yet updated.
		config.setUpdated(false);
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		Steps.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "软件版本更新".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The install intent starts only after the apk has downloaded. Its data points at the
		// saved file.
		Intent install = Steps.next(home);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(227, new File(install.getData().getPath()).length()); // the server's apk
		// The flag is set once the download is accepted, so the offer does not return on the next
		// start.
		assertTrue(config.isUpdated());
	}

	@Test
	public void myCoursesTabGoesThroughLoginWithoutAccount() throws Exception {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.toolMineLayout).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(MyCourseActivity.class.getName(), next.getStringExtra("returnActivity"));

		// A non-null accountId is enough for the tab to count as logged in.
		UserAccount.accountId = "8a80810001";
		home.findViewById(R.id.toolMineLayout).performClick();
		assertEquals(MyCourseActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The settings tab opens directly, with no login check.
		home.findViewById(R.id.toolSettingLayout).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
