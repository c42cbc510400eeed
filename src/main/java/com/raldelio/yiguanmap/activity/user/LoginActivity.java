/*
 * Signs a user in with phone number and password against the server. If UserPrefs already reports
 * a login, onCreate sends the user straight to MainActivity; otherwise it wires the buttons.
 * doLogin checks the fields on the UI thread, sends a GET request on a worker thread and handles
 * the reply through runOnUiThread. On success it writes the login flag, user id, phone and login
 * time into the default SharedPreferences, then opens MainActivity and closes this screen.
 */
package com.raldelio.yiguanmap.activity.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.activity.MainActivity;
import com.raldelio.yiguanmap.config.ServerUrls;
import com.raldelio.yiguanmap.util.AppUtils;
import com.raldelio.yiguanmap.util.NetUtils;
import com.raldelio.yiguanmap.util.UserPrefs;

/**
 * 登录
 */
public class LoginActivity extends FragmentActivity {
    private EditText phoneEdit;
    private EditText passwordEdit;

    /**
     * 初始化组件引用
     */
    private void initViews() {
        // Must run after setContentView, because findViewById searches the inflated layout and
        // doLogin reads both fields.
        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        passwordEdit = (EditText) findViewById(R.id.edit_pass);
    }

    /**
     * 绑定事件
     */
    private void bindListeners() {
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        findViewById(R.id.tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
        findViewById(R.id.tv_forget_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class));
            }
        });
    }

    /**
     * Stops at the first failed check with a toast: empty phone, then empty password, then a
     * password shorter than 4 characters, so "abc" is rejected and "abcd" passes.
     */
    private void doLogin() {
        final String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            AppUtils.showToast(this, "手机号不能为空！");
            return;
        }

        final String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(password)) {
            AppUtils.showToast(this, "密码不能为空！");
            return;
        }

        if (password.length() < 4) {
            AppUtils.showToast(this, "密码至少4位！");
            return;
        }

        // Dismissed only in the UI callback after the request returns; being cancelable lets the
        // user close it early, but the thread keeps running.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在登录，请稍候…");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                String url = ServerUrls.canLoginUrl;
                url += "&UserName=" + Uri.encode(phone);
                url += "&Password=" + Uri.encode(password);
                final String response = NetUtils.get(url);
                // The request runs on this worker thread; the reply is posted back because
                // dialogs, toasts and activity starts must run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // A null reply is reported as a network error; any other reply not
                        // starting with 1 is reported as a wrong user name or password.
                        if (response != null) {
                            if (response.startsWith("1")) {
                                // The id is parsed from the third character on, skipping the
                                // leading 1 and one following character; a non-numeric remainder
                                // throws NumberFormatException here.
                                int userId = Integer.parseInt(response.substring(2));
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("IsLogin", true);
                                editor.putInt("user_id", userId);
                                editor.putString("user_name", phone);
                                editor.putLong("LoginTimeStamp", System.currentTimeMillis());
                                editor.apply();

                                AppUtils.showToast(LoginActivity.this, "登录成功！");
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                                // Finishing takes the login screen off the back stack, so back
                                // from MainActivity does not return here.
                                finish();
                            } else {
                                AppUtils.showToast(LoginActivity.this, "用户名或者密码错误！");
                            }
                        } else {
                            AppUtils.showToast(LoginActivity.this, "网络错误！");
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // finish() does not end onCreate, so the views and listeners below are still set up even
        // when the user is sent on.
        if (UserPrefs.isLoggedIn(this)) {
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }

        initViews();
        bindListeners();
    }
}
