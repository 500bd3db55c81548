/*
 * Robolectric tests of the login screen. They check the empty-field and wrong-password errors, the
 * return to the screen named in returnActivity, and remember-me. Remember-me stores the
 * credentials so that a later login screen logs in with no form. loginFrom builds the screen as a
 * caller would open it, and submit fills both fields and taps login.
 */
package com.quavador.wptalk;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quavador.wptalk.database.ConfigDB;
import com.quavador.wptalk.database.UserAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() {
		Steps.logout();
	}

	/** The login screen as the book page opens it for book 1001. */
	private static LoginActivity loginFrom(String returnActivity) {
		// returnActivity names the screen to start after login, and bookId is passed along to it.
		return Robolectric.buildActivity(LoginActivity.class, new Intent()
				.putExtra("returnActivity", returnActivity).putExtra("bookId", "1001")).setup().get();
	}

	private static void submit(LoginActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.usernameField)).setText(username);
		((EditText) login.findViewById(R.id.passwordField)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
	}

	@Test
	public void emptyFieldsAndWrongPasswordShowTheirErrors() throws Exception {
		LoginActivity login = loginFrom(BookSimpleActivity.class.getName());
		// The username is checked before the password, so an empty form reports only the username
		// error.
		submit(login, "", "");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		submit(login, "wptalk01", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		submit(login, "wptalk01", "wrong999");
		// A wrong password is only reported once the server answers. The account stays empty and
		// the screen stays open.
		Steps.until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(UserAccount.accountId);
		assertFalse(login.isFinishing());
		assertEquals("", new ConfigDB(login).getPassword()); // kept only for remember-me
	}

	@Test
	public void loginReturnsToTheCallerAndRememberMeLogsInByItselfNextTime() throws Exception {
		LoginActivity login = loginFrom(BookSimpleActivity.class.getName());
		((CheckBox) login.findViewById(R.id.checkBoxRemember)).setChecked(true);
		submit(login, "wptalk01", "talk1234");
		// On success, login starts the screen named in returnActivity with the same bookId and
		// finishes itself.
		Intent back = Steps.next(login);
		assertEquals(BookSimpleActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("1001", back.getStringExtra("bookId"));
		assertTrue(login.isFinishing());
		assertEquals("8a80810001", UserAccount.accountId);

		// Only the in-memory account is cleared; the remembered credentials in ConfigDB stay.
		Steps.logout();
		LoginActivity again = loginFrom(MyCourseActivity.class.getName());
		assertEquals(View.INVISIBLE, again.findViewById(R.id.loginRelativeLayout).getVisibility()); // no form
		// With remember-me stored, the second login screen moves on by itself, using the saved
		// credentials.
		assertEquals(MyCourseActivity.class.getName(), Steps.next(again).getComponent().getClassName());
		assertEquals("8a80810001", UserAccount.accountId);
		assertTrue(new ConfigDB(again).isRememberMe());
	}
}
