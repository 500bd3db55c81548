/*
 * Drives the settings and more-apps screens under Robolectric. It checks that choices saved
 * through ConfigDB come back when the screen is built again, and that logging out clears the
 * static UserAccount session and opens the login screen without an automatic login. It also checks
 * that tapping an app that is not installed leads to a package-install intent. Each test starts
 * logged out through Steps.logout, because the session lives in static fields.
 */
package com.quavador.wptalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.quavador.wptalk.database.ConfigDB;
import com.quavador.wptalk.database.UserAccount;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings and more apps. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Before
	public void setUp() {
		// Clears the static account and session fields so that a login left behind by another test
		// cannot change which controls the settings screen shows.
		Steps.logout();
	}

	@Test
	public void passScoreAndBackgroundAreStoredAndShownAgain() {
		// The clicks must write straight to ConfigDB, since the values are read back through a new
		// ConfigDB with no save step in between.
		SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.pass_score_view_60).getVisibility());
		settings.findViewById(R.id.pass_score_80).performClick();
		settings.findViewById(R.id.bg2Button).performClick();
		ConfigDB config = new ConfigDB(settings);
		// The background index counts from zero, so the second button stores 1.
		assertEquals(80, config.getPassScore());
		assertEquals(1, config.getBackgroundIndex());

		// A second activity reads the saved values when it is created: the 60 marker must be
		// hidden and the 80 marker shown, and bg_2 is checked through the resource id the
		// background drawable came from.
		SettingActivity again = Robolectric.setupActivity(SettingActivity.class);
		assertEquals(View.INVISIBLE, again.findViewById(R.id.pass_score_view_60).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.pass_score_view_80).getVisibility());
		assertFalse(again.findViewById(R.id.bg1Button).isSelected());
		assertTrue(again.findViewById(R.id.bg2Button).isSelected());
		assertEquals(R.drawable.bg_2, shadowOf(again.findViewById(R.id.bgLayout).getBackground()).getCreatedFromResId());
	}

	@Test
	public void logOutEndsAutoLoginAndMoreAppsOpens() throws Exception {
		// While logged out the logout control is invisible, so this is checked before Steps.login
		// fills UserAccount.
		assertEquals(View.INVISIBLE, Robolectric.setupActivity(SettingActivity.class).findViewById(R.id.loginout).getVisibility());
		Steps.login("wptalk01", "talk1234");
		SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
		ConfigDB config = new ConfigDB(settings);
		// Username, remember-me and the login-out flag are set by hand, so the click meets the
		// same stored state a remembered login would leave.
		config.setUsername("wptalk01");
		config.setRememberMe(true);
		config.setLoginOut(true); // as a remembered login leaves it
		settings.findViewById(R.id.loginout).performClick();
		assertNull(UserAccount.accountId);
		// Logout asks for HomeActivity as the screen to return to; building LoginActivity from
		// that same intent shows its form stays visible instead of logging in again.
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getStringExtra("returnActivity"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginRelativeLayout).getVisibility()); // no auto login

		settings.findViewById(R.id.more_apps).performClick();
		assertEquals(MoreAppsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void moreAppsOffersTheDownloadOfAnAppNotInstalled() throws Exception {
		MoreAppsActivity apps = Robolectric.setupActivity(MoreAppsActivity.class);
		// The other app's tile opens an offer dialog. Its positive button fetches the package in
		// the background and starts an install intent, which Steps.next waits for.
		apps.findViewById(R.id.more_apps_wanpengliao).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("系统还没安装该软件，请安装！", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent install = Steps.next(apps);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(232, new File(install.getData().getPath()).length()); // wpchat.apk from its host
	}
}
