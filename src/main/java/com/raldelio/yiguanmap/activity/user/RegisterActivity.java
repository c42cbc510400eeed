/*
 * First registration step: proves that the user owns a phone number by an SMS code. initListeners
 * wires the buttons and registers an SMSSDK event handler. sendVerificationCode and
 * submitVerificationCode check the input and the network, then call SMSSDK, whose results arrive
 * later in afterEvent. A completed submit opens RegisterDetailActivity with the trimmed phone and
 * closes this screen, and a completed send moves focus to the code field. onDestroy removes the
 * SMSSDK handlers if one was registered.
 */
package com.raldelio.yiguanmap.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.activity.BaseActivity;
import com.raldelio.yiguanmap.util.AppUtils;
import com.raldelio.yiguanmap.download.Logger;
import com.raldelio.yiguanmap.util.NetUtils;
import com.raldelio.yiguanmap.util.ResendCodeTimer;

import org.json.JSONObject;

/**
 * 注册第一步
 */
public class RegisterActivity extends BaseActivity {
    private EditText phoneEdit;
    private EditText vcodeEdit;
    private TextView sendVcodeView;
    /**
     * Set once the SMSSDK handler is registered, so onDestroy unregisters only after that.
     */
    private boolean smsHandlerRegistered;

    private void initViews() {
        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        vcodeEdit = (EditText) findViewById(R.id.edit_vcode);
        sendVcodeView = (TextView) findViewById(R.id.tv_send_vcode);
    }

    private void initListeners() {
        initBackButton();

        sendVcodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationCode();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitVerificationCode();
            }
        });
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and returns to the activity below it in the back stack.
                finish();
            }
        });

        // 注册一个事件回调，用于处理发送验证码
        // 和提交验证码的结果
        SMSSDK.registerEventHandler(new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // View work is posted through runOnUiThread. For any result other than complete,
                // data is cast to Throwable and its stack trace is printed.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gotoDetail();
                            }
                        });
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                vcodeEdit.requestFocus();
                            }
                        });
                    }
                } else {
                    ((Throwable) data).printStackTrace();
                }

                // On error, the throwable message is parsed as JSON. A positive status with a
                // non-empty detail shows that detail as a toast; anything else, including a
                // message that is not JSON, is only logged.
                if (result == SMSSDK.RESULT_ERROR) {
                    try {
                        ((Throwable) data).printStackTrace();
                        Throwable throwable = (Throwable) data;

                        JSONObject obj = new JSONObject(throwable.getMessage());
                        final String des = obj.optString("detail");
                        int status = obj.optInt("status");
                        if (status > 0 && !TextUtils.isEmpty(des)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showToast(RegisterActivity.this, des);
                                }
                            });
                            return;
                        }
                    } catch (Exception e) {
                        Logger.verbose(e.toString());
                    }
                }
            }
        });
        smsHandlerRegistered = true;
    }

    /**
     * A code is requested only when the phone is non-empty and a network is available. Each
     * request starts a new ResendCodeTimer on the send view with 60000 and 1000.
     */
    private void sendVerificationCode() {
        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            AppUtils.showToast(this, "请输入手机号！");
            return;
        }

        if (!NetUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(this, "请检查网络！");
            return;
        } else {
            AppUtils.showToast(this, "正在获取验证码…");
        }

        SMSSDK.getVerificationCode("86", phone);

        ResendCodeTimer timer = new ResendCodeTimer(sendVcodeView, 60000L, 1000L);
        timer.start();
    }

    /**
     * Needs a non-empty phone, a non-empty code and a network; the outcome arrives in afterEvent,
     * not here.
     */
    private void submitVerificationCode() {
        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            AppUtils.showToast(this, "请输入手机号！");
            return;
        }

        String code = vcodeEdit.getText().toString();
        if (TextUtils.isEmpty(code)) {
            AppUtils.showToast(this, "请输入验证码！");
            return;
        }

        if (!NetUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(this, "请检查网络！");
            return;
        } else {
            SMSSDK.submitVerificationCode("86", phone, code);
        }
    }

    /**
     * Finishing takes the code step off the back stack once the phone is verified, so back from
     * the detail screen does not return here.
     */
    private void gotoDetail() {
        String phone = phoneEdit.getText().toString().trim();
        Intent intent = new Intent(RegisterActivity.this, RegisterDetailActivity.class);
        intent.putExtra("phone", phone);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        initViews();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering stops SMSSDK callbacks from reaching this activity's views after it is
        // destroyed.
        if (smsHandlerRegistered) {
            SMSSDK.unregisterAllEventHandler();
        }
    }
}
