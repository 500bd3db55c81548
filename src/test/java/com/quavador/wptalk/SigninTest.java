package com.quavador.wptalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quavador.wptalk.database.ConfigDB;
import com.quavador.wptalk.database.UserAccount;
import com.quavador.wptalk.util.SecurityUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign up. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {

	private SigninActivity signin;

	@Before
	public void setUp() {
		Steps.logout();
		signin = Robolectric.setupActivity(SigninActivity.class);
	}

	private void submit(String username, String password, String realname, String email) {
		((EditText) signin.findViewById(R.id.username)).setText(username);
		((EditText) signin.findViewById(R.id.password)).setText(password);
		((EditText) signin.findViewById(R.id.realname)).setText(realname);
		((EditText) signin.findViewById(R.id.email)).setText(email);
		signin.findViewById(R.id.signin).performClick();
	}

	@Test
	public void everyFormRuleShowsItsError() {
		String[][] cases = { // username, password, realname, email, error
				{ "", "abc123", "张三", "a@b.cn", "请输入用户名" },
				{ "abc12", "abc123", "张三", "a@b.cn", "用户名长度应为6-16位" },
				{ "abcdefgh123456789", "abc123", "张三", "a@b.cn", "用户名长度应为6-16位" },
				{ "12345678", "abc123", "张三", "a@b.cn", "用户名不能全为数字" },
				{ "abc_1234", "abc123", "张三", "a@b.cn", "用户名只能由字母和数字组成" },
				{ "abc1234", "", "张三", "a@b.cn", "请输入密码" },
				{ "abc1234", "abc12", "张三", "a@b.cn", "密码长度应为6-16位" },
				{ "abc1234", "abc-123", "张三", "a@b.cn", "密码只能由字母和数字组成" },
				{ "abc1234", "abc123", " ", "a@b.cn", "请输入真实姓名" },
				{ "abc1234", "abc123", "张三", "", "请输入邮箱" },
				{ "abc1234", "abc123", "张三", "a@b", "邮箱格式不正确" } };
		for (String[] c : cases) {
			submit(c[0], c[1], c[2], c[3]);
			assertEquals(c[0] + "/" + c[1] + "/" + c[3], c[4], ShadowToast.getTextOfLatestToast());
		}
		((CheckBox) signin.findViewById(R.id.agree)).setChecked(false);
		submit("abc1234", "abc123", "张三", "a@b.cn");
		assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
		signin.findViewById(R.id.agreementFile).performClick();
		assertEquals(AgreementActivity.class.getName(), shadowOf(signin).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void takenNameAndServerErrorsShowTheServersMessage() throws Exception {
		submit("wptalk01", "abc123", "张三", "new01@mail.example");
		Steps.until(() -> "该用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));
		submit("ctrl" + System.currentTimeMillis() % 100000, "abc123", "张\u0001三", "q@mail.example"); // no XML can carry it
		Steps.until(() -> ShadowToast.getTextOfLatestToast().startsWith("bad request"));
		assertNull(shadowOf(signin).getNextStartedActivity());
	}

	@Test
	public void signUpStoresTheAccountAndEndsInHomeLoggedIn() throws Exception {
		String name = "new" + System.currentTimeMillis() % 100000000;
		submit(name, "pass1234", "李\"四<", name + "@mail.example"); // quote and bracket travel as text
		Intent home = Steps.next(signin);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertNotNull(UserAccount.accountId);
		ConfigDB config = new ConfigDB(signin);
		assertEquals(name, config.getUsername());
		assertEquals("pass1234", SecurityUtils.decodeBySelf(config.getPassword()));
		assertTrue(config.isRememberMe() && config.isLoginOut());
	}
}
