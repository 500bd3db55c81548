/*
 * Logs the user in, either silently with stored credentials or through a username/password form.
 * onCreate stores the "returnActivity" extra before any login is attempted, because the success
 * path starts that class by name and forwards the original extras. When both the remember-me and
 * isLoginOut flags are set, autoLogin runs and the form is not built; a failed or offline
 * auto-login clears remember-me and builds the form. A successful login writes the account id,
 * session id and ticket into static UserAccount fields and sets isLoginOut before leaving the
 * screen.
 */
package com.quavador.wptalk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quavador.wptalk.bean.LoginInfo;
import com.quavador.wptalk.common.AppException;
import com.quavador.wptalk.database.ConfigDB;
import com.quavador.wptalk.database.UserAccount;
import com.quavador.wptalk.soap.SoapLogin;
import com.quavador.wptalk.util.SecurityUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class LoginActivity extends BaseActivity {
    private Button loginButton;
    private Button signinButton;
    private EditText usernameField;
    private EditText passwordField;
    private CheckBox rememberCheckBox;
    private RelativeLayout loginRelativeLayout;

    private ConfigDB passport;
    private ProgressDialog waitingDialog = null;
    private String tag = "LoginActivity";
    private String returnActivity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        super.onCreate(savedInstanceState);

        initEngineIfNotExist();
        initRecorderIfNotExist();

        passport = new ConfigDB(this);
        saveJumpMark();
        // The form views are not looked up on this path, so the fields built by initParams stay
        // null until initView runs.
        if (passport.isRememberMe() && passport.isLoginOut()) {
            autoLogin();
        }
        else {
            initView();
        }
    }

    private void initView() {
        //顶部条初始化
        initTop();
        //初始化参数
        initParams();
        //事件处理
        bindEvent();
        loginRelativeLayout.setVisibility(View.VISIBLE);
    }

    private void initTop() {
        titleTopTextView.setText(R.string.login);
        backTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While both flags are set, back is ignored.
        if (passport.isRememberMe() && passport.isLoginOut()) {
            return;
        }

        // When the login came from the home screen, back starts HomeActivity again instead of
        // returning through the stack.
        if (returnActivity.equals("com.quavador.wptalk.HomeActivity")) {
            Intent intent = new Intent();
            intent.setClass(this, HomeActivity.class);
            startActivity(intent);

            BaseActivity.popActivity(this);
            finish();
        } else {
            BaseActivity.popActivity(this);
            super.onBackPressed();
            finish();
        }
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

    private void saveJumpMark() {
        Intent intent = getIntent();
        returnActivity = intent.getStringExtra("returnActivity");

    }

    private void initParams() {
        loginRelativeLayout = (RelativeLayout) findViewById(R.id.loginRelativeLayout);
        usernameField = (EditText) findViewById(R.id.usernameField);
        passwordField = (EditText) findViewById(R.id.passwordField);
        rememberCheckBox = (CheckBox) findViewById(R.id.checkBoxRemember);
        loginButton = (Button) findViewById(R.id.loginButton);
        signinButton = (Button) findViewById(R.id.signinButton);

        // The checkbox always starts unchecked, whatever remember-me value is stored. The fields
        // are prefilled with the stored username and the stored password passed through
        // decodeBySelf.
        passport = new ConfigDB(this);
        rememberCheckBox.setChecked(false);
        usernameField.setText(passport.getUsername());
        passwordField.setText(SecurityUtils.decodeBySelf(passport.getPassword()));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void autoLogin() {
        String username = passport.getUsername();
        String password = SecurityUtils.decodeBySelf(passport.getPassword());
        login_action(username, password, true);
    }

    private void bindEvent() {
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        Log.d(tag, "passwordField KEYCODE_ENTER");
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        rememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        // LoginButton
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLoginForm(v);
            }
        });

        // SigninButton
        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(LoginActivity.this, "to_signin");
                gotoSigninActivity();
            }
        });
    }

    private boolean checkLoginForm(View v) {

        // The keyboard is hidden and focus moves to the button before the fields are read.
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isActive()){
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);
        }
        loginButton.requestFocus();

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        // UserAccount.username is set before validation, so it holds whatever was typed even if
        // the login then fails.
        UserAccount.username = username;
        Animation shake;
        // The username is checked first, so with both fields empty only the username error is
        // shown. Each failure shakes the field and shows a toast.
        if (username.equals("")) {
            usernameField.requestFocus();
            shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            usernameField.startAnimation(shake);
            showErrorAlert(R.string.error_username);
            loginButton.setEnabled(true);
        }
        else if (password.equals("")) {
            passwordField.requestFocus();
            shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            passwordField.startAnimation(shake);
            showErrorAlert(R.string.error_password);
            loginButton.setEnabled(true);
        }

        else {
            // Preferences are saved before the request, so the username, and the password when
            // remember-me is checked, are stored even if the login then fails.
            savePreferences();
            login_action(username, password, false);
        }

        // Always returns true, and the click handler ignores the value.
        return true;
    }

    private void login_action(final String username, String password, final boolean autocheck) {
        boolean isNetWorkOk = isNetworkStateNormal(this);

        // Offline, a manual attempt returns silently. An auto-login instead builds the form and
        // clears remember-me, so it is not retried on the next launch.
        if (!isNetWorkOk) {
            if (autocheck) {
                initView();
                passport.setRememberMe(false);
            }
            return;
        }

        SoapLogin soapLogin = new SoapLogin();

        soapLogin.setOnLoginResult(new SoapLogin.OnLoginResult() {
            @Override
            public void onLoginResultSuccess(LoginInfo loginInfo) {
                // isLoginOut set to true, combined with remember-me, is what makes onCreate
                // attempt an auto-login next time.
                hideWaitingDialog();
                UserAccount.accountId = loginInfo.account.id;
                UserAccount.sessionId = loginInfo.sessionId;
                UserAccount.ticketId = loginInfo.ticket;
                passport.setLoginOut(true); // set loginOut
                gotoLoginSuccessActivity();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("state", "true");
                MobclickAgent.onEvent(LoginActivity.this, "do_login_success", map);
            }

            @Override
            public void onLoginResultError(Exception exception) {
                Log.d(tag, "onLoginResultError");
                hideWaitingDialog();
                // Uses the message AppException derives from the exception when there is one, and
                // otherwise a generic login error.
                String strError = AppException.getExceptionInfo(exception, LoginActivity.this);
                if (strError != null) {
                    showErrorAlert(strError);
                } else {
                    showErrorAlert(R.string.error_login);
                }
                // Any failure clears remember-me and builds the form. On a failed auto-login this
                // is the first time the form appears.
                passport.setRememberMe(false);
                initView();
            }
        });

        // The waiting dialog is shown before execute, and both result callbacks dismiss it.
        showWaitingDialog();
        soapLogin.execute(username, password);
    }

    private void gotoLoginSuccessActivity() {
        try {
            // The target class is loaded by the name passed in "returnActivity", and all the
            // original extras are forwarded. If the class can't be found, the error is only logged
            // and this screen still finishes.
            Intent intent = new Intent(LoginActivity.this,Class.forName(returnActivity));
            intent.putExtra("returnActivity", returnActivity);
            intent.putExtras(getIntent().getExtras());
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        BaseActivity.popActivity(this);
        this.finish();
    }

    private void gotoSigninActivity() {
        // Unlike a successful login, opening sign-up leaves this screen on the stack. The
        // returnActivity extra is passed on with the other extras.
        Intent intent = new Intent(LoginActivity.this, SigninActivity.class);
        intent.putExtra("returnActivity", returnActivity);
        intent.putExtras(getIntent().getExtras());
        startActivity(intent);
    }

    private void savePreferences() {
        // The username is stored whether or not remember-me is checked.
        passport.setUsername(usernameField.getText().toString());
        // The password is kept only for remember-me, which logs in with it next time.
        passport.setPassword(rememberCheckBox.isChecked() ? SecurityUtils.encodeBySelf(passwordField.getText().toString()) : "");
        passport.setRememberMe(rememberCheckBox.isChecked());

        // A false result from save only produces a toast; the login still goes ahead.
        boolean result = passport.save();

        if (!result) {
            showErrorAlert(R.string.error_preferences);
        }
    }


    private void showWaitingDialog() {
        // A new dialog is created on every call; hideWaitingDialog dismisses only the last one
        // stored.
        waitingDialog = new ProgressDialog(this);
        waitingDialog.setCancelable(false);
        waitingDialog.setMessage(getString(R.string.http_login_ing));
        waitingDialog.show();
    }

    private void hideWaitingDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }


    private void showErrorAlert(int resId) {
        // Errors appear as short toasts on the application context, not as dialogs.
        Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }

    private void showErrorAlert(String errorMsg) {
        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
    }

}
