/*
 * Collects a password, birth date, sex and optional avatar for the phone number passed in by the
 * launching intent, then posts them to the registration URL on a background thread. onCreate
 * finishes at once when the "phone" extra is missing; otherwise it runs initViews before initDate
 * and bindListeners, because both use the views initViews looks up. avatarBitmap starts as the
 * value of UserPrefs.loadDefaultAvatar, is replaced by camera or gallery results through
 * onActivityResult and setAvatar, and is Base64-encoded into the request. The worker thread
 * reports back through ActivityHandler, which toasts for code 0 and, for code 1, saves the avatar,
 * opens LoginActivity and closes this screen.
 */
package com.raldelio.yiguanmap.activity.user;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrario.baselib.widget.RoundImageView;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.activity.BaseActivity;
import com.raldelio.yiguanmap.config.ServerUrls;
import com.raldelio.yiguanmap.util.AppUtils;
import com.raldelio.yiguanmap.util.BitmapUtils;
import com.raldelio.yiguanmap.download.Logger;
import com.raldelio.yiguanmap.util.NetUtils;
import com.raldelio.yiguanmap.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * 用户注册后的信息完善页
 */
public class RegisterDetailActivity extends BaseActivity {

    private RoundImageView profileImage;  // 头像视图
    private EditText passwordInput;  // 密码输入框
    private TextView birthDateText; // 生日文本框
    private ImageView maleIcon; // 男性按钮
    private ImageView femaleIcon; // 女性按钮
    /**
     * Date shown in birthDateText; month is zero-based as Calendar returns it, so updateDateText
     * adds one before printing.
     */
    private int year, month, day;  // 年月日

    /**
     * Set only from the "phone" intent extra in onCreate and sent as the userName parameter.
     */
    private String phone = null; // 电话号码
    /**
     * The bitmap that register encodes into the request and that the success branch of
     * ActivityHandler saves.
     */
    private Bitmap avatarBitmap = null; // 当前头像

    /**
     * Created with this activity, so messages posted from the registration thread are handled by
     * ActivityHandler on the thread that built the activity.
     */
    @SuppressWarnings("all")
    private final ActivityHandler handler = new ActivityHandler(this);

    // 缩放并显示新的头像
    private void setAvatar(Bitmap bitmap) {
        // Stores the sampled copy rather than the original, so the image shown is the same one
        // later encoded and saved.
        avatarBitmap = BitmapUtils.sample(bitmap, 400);
        profileImage.setImageBitmap(avatarBitmap);
    }

    /**
     * 发送相应的消息到所在的Activity。
     *
     * @param msg     消息
     * @param msgCode 消息类型
     */
    private void sendMessage(String msg, int msgCode) {
        // obtainMessage takes a pooled Message; the text goes into a Bundle under "msg", the key
        // handleMessage reads back, and what selects the branch there.
        Message message = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        message.setData(bundle);
        message.what = msgCode;
        handler.sendMessage(message);
    }

    /**
     * 发送消息到所在的Activity
     *
     * @param msg 消息
     */
    private void showMessage(String msg) {
        // Code 0 is the plain-toast branch of ActivityHandler.
        sendMessage(msg, 0);
    }

    // 注册Activity消息处理器
    static class ActivityHandler extends Handler {
        // 弱化对托管Activity的引用，以参数的形式让Activity传递进来，这样，当Activity被系统销毁时，Activity就不会泄露了。
        final WeakReference<RegisterDetailActivity> activityRef;

        ActivityHandler(RegisterDetailActivity activity) {
            // Only a weak reference is kept, so a queued message cannot keep a destroyed activity
            // alive.
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RegisterDetailActivity activity = activityRef.get();
            // When the activity has already been collected the message is dropped without any
            // action.
            if (activity != null) {
                switch (msg.what) {
                    case 0: { // 简单消息
                        AppUtils.showToast(activity, msg.getData().getString("msg"));
                        break;
                    }
                    case 1: { // 注册成功消息，此时应该保存当前头像
                        // Saves whatever avatarBitmap holds when the success message arrives,
                        // which may be the default avatar if no photo was picked.
                        UserPrefs.saveAvatar(activity, activity.avatarBitmap);
                        AppUtils.showToast(activity, msg.getData().getString("msg"));
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                        // Finishing after starting LoginActivity removes this screen, so Back from
                        // the login screen does not return to the filled-in form.
                        activity.finish();
                        break;
                    }
                }
            }
        }
    }

    // 获取视图
    private void initViews() {
        profileImage = (RoundImageView) findViewById(R.id.iv_profile);
        // Seeds the avatar so a registration without a picked photo can still send an image, as
        // long as this call returns non-null.
        avatarBitmap = UserPrefs.loadDefaultAvatar(this);
        passwordInput = (EditText) findViewById(R.id.edit_pass);
        birthDateText = (TextView) findViewById(R.id.tv_date);
        birthDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the currently held date, which is today after initDate and
                // the last choice afterwards.
                new DatePickerDialog(RegisterDetailActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker dp, int myYear,
                                                  int monthOfYear, int dayOfMonth) {
                                year = myYear;
                                month = monthOfYear;
                                day = dayOfMonth;
                                // 更新日期
                                updateDateText();
                            }
                        }, year, month, day).show();
            }
        });
        maleIcon = (ImageView) findViewById(R.id.iv_sex_male);
        // Male is the default; the selected state of the two icons is the only record of sex, and
        // register reads only maleIcon.
        maleIcon.setSelected(true);
        femaleIcon = (ImageView) findViewById(R.id.iv_sex_female);
        femaleIcon.setSelected(false);
    }

    // 初始化日期
    private void initDate() {
        setTodayDate();
    }

    // 获取当前日期
    private void setTodayDate() {
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);  // 获取当前年份
        month = c.get(Calendar.MONTH);  // 获取当前月份，整型，从 0 到 11；
        day = c.get(Calendar.DAY_OF_MONTH); // 得到当前的日期，是一个月中的某一天
        // Fills the text immediately, so the birth date field is never blank even if the user
        // never opens the picker.
        updateDateText();
    }

    // 刷新日期文本
    private void updateDateText() {
        // Month and day are zero-padded to two digits; for example month 0 and day 5 print as
        // "-01-05" after the year.
        birthDateText.setText(new StringBuilder()
                .append(year).append("-")
                .append(String.format("%02d", (month + 1))).append("-")
                .append(String.format("%02d", day)).toString());
    }

    // 绑定事件监听器
    private void bindListeners() {
        // 绑定返回按钮事件监听器
        initBackButton();
        // 绑定注册按钮的事件监听器
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        // 男士选择处理
        maleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two icons act as a radio pair: selecting one always deselects the other.
                maleIcon.setSelected(true);
                femaleIcon.setSelected(false);
            }
        });
        // 女士选择处理
        femaleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maleIcon.setSelected(false);
                femaleIcon.setSelected(true);
            }
        });
        // 密码查看处理
        final View eyeIcon = findViewById(R.id.iv_eye);
        eyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The eye's selected state tracks whether the password is visible; each tap flips
                // both together.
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
        // 新增用户头像点击事件
        ImageView icon = (ImageView) findViewById(R.id.iv_profile);
        // This is the same view as profileImage, looked up again by id; tapping the avatar opens
        // the photo source dialog.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoDialog();
            }
        });
    }

    // 显示照片选择对话框
    private void showPhotoDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_select_profile, null);//窗口布局
        final Dialog dialog = new Dialog(this, R.style.customDlg);
        dialog.setContentView(view);
        // The window attributes are changed after show; the dialog is pinned to the bottom with a
        // transparent background and stretched to the display width.
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM); //此处可以设置dialog显示的位置
        window.setWindowAnimations(R.style.mypopwindow_anim_style); //添加动画
        Display d = window.getWindowManager().getDefaultDisplay(); //获取屏幕宽、高用
        WindowManager.LayoutParams p = window.getAttributes();  //获取对话框当前的参数值
        p.width = d.getWidth(); //宽度设置为屏幕
        window.setAttributes(p); //设置生效
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // 相机事件
        view.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Request code 0 selects the camera branch of onActivityResult.
                startActivityForResult(intent, 0);
            }
        });
        // 图库事件
        view.findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // Request code 1 selects the gallery branch of onActivityResult.
                startActivityForResult(intent, 1);
            }
        });
    }

    // 用户注册
    private void register() {
        // 检验密码
        final String userPassword = passwordInput.getText().toString();
        // Empty and too-short passwords stop here with a toast; for example "abc" has three
        // characters and is rejected by the next check.
        if (TextUtils.isEmpty(userPassword)) {
            AppUtils.showToast(this, "请输入密码！");
            return;
        }
        if (userPassword.length() < 4) {
            AppUtils.showToast(this, "密码最少为4位！");
            return;
        }
        // 检查网络是否可用
        if (!NetUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(this, "请检查网络！");
            return;
        }
        // 获取生日
        final String birthDate = birthDateText.getText().toString();
        // 获取性别
        final boolean isMale = maleIcon.isSelected();
        // 获取用户头像数据，并转换为Base64格式
        String profileData = "";
        // With no avatar the profile parameter is sent as an empty string.
        if (avatarBitmap != null) {
            byte[] imgBytes = BitmapUtils.toByteArray(avatarBitmap);
            profileData = BitmapUtils.encodeBase64(imgBytes);
        }
        // 用户注册的网址
        final String url = ServerUrls.regUserUrl;
        // 创建用于注册的Post参数
        final String params = "f=UserReg&userName=" + Uri.encode(phone)
                + "&pass=" + Uri.encode(userPassword)
                + "&birthDate=" + birthDate
                + "&isMale=" + (isMale ? "1" : "0")
                + "&profile=" + Uri.encode(profileData);
        // 启动线程进行账号注册
        new Thread() {
            @Override
            public void run() {
                String resMsg = NetUtils.post(url, params);//将Url和参数传入,获取结果
                // Response protocol: "1" means success; text starting with "0" carries an error
                // message after its first two characters; "-1" is a generic error; anything else
                // is shown verbatim.
                if (resMsg.equals("1")) {
                    sendMessage("注册成功！", 1);
                    return;
                }
                // 错误信息都以“0”为前缀
                if (resMsg.startsWith("0")) {
                    // substring(2) drops the "0" and the separator after it, so "0:msg" is shown
                    // as "msg".
                    showMessage(resMsg.substring(2));
                    return;
                }
                // 未定义错误
                if (resMsg.equals("-1")) {
                    showMessage("出现错误！");
                    return;
                }

                // 返回的是尚未预期的消息
                showMessage(resMsg);
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed pickers leave the current avatar unchanged.
        if (resultCode == RESULT_OK)
            if (requestCode == 0) // 相机
            {
                // ACTION_IMAGE_CAPTURE without an output URI returns only a small thumbnail bitmap
                // in the "data" extra.
                if (data != null && data.hasExtra("data")) {
                    Bitmap bitmap = data.getParcelableExtra("data");
                    setAvatar(bitmap);
                }

            } else if (requestCode == 1) {
                Uri uri = data.getData();
                ContentResolver cr = this.getContentResolver();
                try {
                    // Loads the full picked image; setAvatar then samples it down before display
                    // and upload.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
                    setAvatar(bitmap);
                } catch (Exception e) {
                    // A load failure is only logged, and the previous avatar stays.
                    Logger.verbose(e.toString());
                }
            }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_info);

        // 获取电话号码
        Intent intent = getIntent();
        // Registration needs the phone number from the previous step; without it the screen closes
        // before any view is set up.
        phone = intent.getStringExtra("phone");
        if (phone == null)
            finish();
        else {
            initViews();
            initDate();
            bindListeners();
        }
    }
}
