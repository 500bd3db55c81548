package com.quavador.wptalk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quavador.wptalk.bean.LoginInfo;
import com.quavador.wptalk.database.UserAccount;
import com.quavador.wptalk.soap.SoapLogin;
import com.quavador.wptalk.soap.SoapSignin;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Shared steps of the screen tests: wait for the app's background work, log in through SoapLogin. */
final class Steps {

	/** Runs the main looper, its clock keeping pace, until done (15 s at most). */
	static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; !done.call(); i++) {
			assertTrue("timed out", i < 300);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The next screen the activity starts, once its background work has asked for one. */
	static Intent next(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	static void logout() {
		UserAccount.accountId = UserAccount.sessionId = UserAccount.ticketId = UserAccount.username = null;
	}

	/** Logs in as the app does after a successful SoapLogin. */
	static void login(String username, String password) throws Exception {
		logout();
		SoapLogin login = new SoapLogin();
		login.setOnLoginResult(new SoapLogin.OnLoginResult() {
			public void onLoginResultSuccess(LoginInfo info) {
				UserAccount.sessionId = info.sessionId;
				UserAccount.ticketId = info.ticket;
				UserAccount.accountId = info.account.id;
			}
			public void onLoginResultError(Exception e) {
				throw new AssertionError(e);
			}
		});
		login.execute(username, password);
		until(() -> UserAccount.accountId != null);
	}

	/** Signs up a new user (who owns no books) through SoapSignin and logs in as that user. */
	static void loginAsNewUser(Context context) throws Exception {
		String name = "u" + System.nanoTime() % 1000000000L;
		String[] done = new String[1];
		SoapSignin signin = new SoapSignin(context);
		signin.setOnSigninResult(new SoapSignin.OnSigninResult() {
			public void onSigninResultSuccess(String result) {
				done[0] = result;
			}
			public void onSigninResultError(String error) {
				throw new AssertionError(error);
			}
		});
		signin.execute(name, "pass1234", "新用户", name + "@mail.example");
		until(() -> done[0] != null);
		login(name, "pass1234");
	}
}
