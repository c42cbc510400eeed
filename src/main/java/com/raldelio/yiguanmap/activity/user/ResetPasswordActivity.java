/*
 * Resets a password after the user proves ownership of a phone number with an SMS code through
 * SMSSDK. requestCode asks the SDK to send a code, submitReset validates the inputs and submits
 * the typed code, and the event handler registered in bindListeners calls resetPassword when the
 * SDK reports that submission complete. resetPassword sends the phone number and new password as
 * query parameters to the reset URL and reports the outcome on the UI thread, closing the screen
 * only on "1". onDestroy removes the SDK handlers, guarded by smsRegistered.
 */
package com.raldelio.yiguanmap.activity.user;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.activity.BaseActivity;
import com.raldelio.yiguanmap.config.ServerUrls;
import com.raldelio.yiguanmap.util.AppUtils;
import com.raldelio.yiguanmap.util.NetUtils;

import org.json.JSONObject;

/**
 * 重置密码界面
 */
public class ResetPasswordActivity extends BaseActivity {

    private EditText phoneInput; // 手机号输入框
    private EditText codeInput;     // 验证码输入框
    private EditText passwordInput; // 密码输入框
    /**
     * Set once the SDK handler is registered, so onDestroy only unregisters after bindListeners
     * ran.
     */
    private boolean smsRegistered;  // 是否注册为短信消息接收器

    // 获取视图
    private void initViews() {
        phoneInput = (EditText) findViewById(R.id.edit_phone);
        codeInput = (EditText) findViewById(R.id.edit_vcode);
        passwordInput = (EditText) findViewById(R.id.edit_pass);
    }

    // 绑定事件监听器
    private void bindListeners() {
        // 绑定返回按钮事件监听器
        initBackButton();
        // 发送验证码事件
        findViewById(R.id.tv_send_vcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
        // 绑定用密码重置的事件监听器
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReset();
            }
        });
        // 密码查看处理
        final View eyeIcon = findViewById(R.id.iv_eye);
        eyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eyeIcon.isSelected()) {
                    eyeIcon.setSelected(false);
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    eyeIcon.setSelected(true);
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // 切换输入法字符输入后需要重新设置编辑焦点位置，否则光标会自动跳到最前
                Editable editable = passwordInput.getText();
                Selection.setSelection(editable, editable.length());
            }
        });
        // resetPassword does its network request on the thread that delivers this callback and
        // uses runOnUiThread for every UI update, both there and below.
        SMSSDK.registerEventHandler(new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // Only a completed code submission triggers the reset; completion of the send-code
                // request does nothing here.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    // 处理验证成功的结果
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        resetPassword();// 验证通过后重置密码
                    }
                } else {    // 操作未成功
                    ((Throwable) data).printStackTrace();
                }
                // On error the exception message is parsed as JSON; the "detail" text is toasted
                // only when "status" is positive and detail is non-empty, and any parse failure is
                // swallowed, so the user sees nothing.
                if (result == SMSSDK.RESULT_ERROR) {
                    try {
                        // 错误信息以JSON格式保存在异常消息中
                        Throwable throwable = (Throwable) data;
                        throwable.printStackTrace();
                        JSONObject object = new JSONObject(throwable.getMessage());
                        final String des = object.optString("detail");//错误描述
                        int status = object.optInt("status");//错误代码
                        if (status > 0 && !TextUtils.isEmpty(des)) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AppUtils.showToast(ResetPasswordActivity.this, des);
                                }
                            });
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });

        // 注册为消息接收器
        smsRegistered = true;
    }

    /**
     * 请求发送重置所需的验证码
     */
    private void requestCode() {
        // 获取电话号码并检查是否为空
        String phone = phoneInput.getText().toString();
        if (phone.equals("")) {
            AppUtils.showToast(this, "手机号不能为空！");
            return;
        }

        // 提示消息
        AppUtils.showToast(this, "正在获取验证码……");
        // "86" is passed to the SDK together with the number; the reply arrives later through the
        // registered event handler.
        SMSSDK.getVerificationCode("86", phone);
    }

    /**
     * 提交用户的重置请求。
     */
    private void submitReset() {
        // 检查手机号
        String phone = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            AppUtils.showToast(this, "手机号不能为空！");
            return;
        }

        // 检验密码
        String userPassword = passwordInput.getText().toString();
        if (TextUtils.isEmpty(userPassword)) {
            AppUtils.showToast(this, "密码不能为空！");
            return;
        }
        // Same minimum length as registration: at least four characters.
        if (userPassword.length() < 4) {
            AppUtils.showToast(this, "密码至少4位！");
            return;
        }

        // 提交验证
        String code = codeInput.getText().toString();
        // The code itself is not checked locally; the SDK decides, and only its completion event
        // leads to resetPassword.
        SMSSDK.submitVerificationCode("86", phone, code);
    }

    // 重置密码
    private void resetPassword() {
        // 获取电话号码信息
        final String userName = phoneInput.getText().toString().trim();
        // 获取密码
        final String userPassword = passwordInput.getText().toString().trim();
        // 提交数据
        String url = ServerUrls.resetPasswordUrl + "&UserName=" + Uri.encode(userName) + "&Password=" + Uri.encode(userPassword);
        // Blocking request, so resetPassword must not run on the UI thread; a null result is
        // treated as a network error below.
        final String result = NetUtils.get(url);//请求Url,获取结果
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    if (result.equals("1")) {
                        AppUtils.showToast(ResetPasswordActivity.this, "重置成功！");
                        finish();
                    } else {
                        AppUtils.showToast(ResetPasswordActivity.this, "重置失败！");
                    }
                } else {
                    AppUtils.showToast(ResetPasswordActivity.this, "网络错误！");
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);
        initViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        if (smsRegistered) SMSSDK.unregisterAllEventHandler();
        super.onDestroy();
    }
}
