/*
 * Lets a signed-in user view and change their avatar, phone, password, birthday and gender, then
 * posts the changes to the server. onCreate looks up the views and sets the birthday parts to
 * today. It then calls initViews, which wires every control and loads the current profile on a
 * worker thread; handleUserInfo fills the form from that reply on the UI thread. submitModify
 * validates the form and posts it from another thread, and its outcome goes through showMessage to
 * MessageHandler, which shows a toast and on success stores the avatar and user name. The avatar
 * bitmap is shared state, read at submit time.
 */
package com.raldelio.yiguanmap.activity.user;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.text.Selection;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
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
import com.raldelio.yiguanmap.util.GeneralUtils;
import com.raldelio.yiguanmap.download.Logger;
import com.raldelio.yiguanmap.util.NetUtils;
import com.raldelio.yiguanmap.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * 修改用户信息
 */
public class ModifyUserInfoActivity extends BaseActivity {
    private RoundImageView avatarView;
    private EditText phoneEdit;
    private EditText passwordEdit;
    private TextView birthdayView;
    private ImageView maleIcon;
    private ImageView femaleIcon;

    /**
     * Starts as the avatar from UserPrefs and is replaced by setAvatar after a camera or gallery
     * pick. submitModify saves, encodes and uploads it, and MessageHandler stores it on success.
     */
    private Bitmap avatar = null;

    /**
     * Server id taken from the fetched profile; it stays 0 until handleUserInfo reads it and is
     * sent as ID in the modify request.
     */
    private int userId = 0;
    /**
     * Birth date parts in Calendar form, so the month is zero-based; they seed the date picker and
     * are updated by it.
     */
    private int birthYear;
    private int birthMonth;
    private int birthDay;

    /**
     * Created with the activity on the main thread, so its messages are handled there; worker
     * threads use it to reach the UI.
     */
    private final MessageHandler handler = new MessageHandler(this);

    private void setAvatar(Bitmap bitmap) {
        // The picked bitmap goes through BitmapUtils.sample with 400, and only that result is kept
        // and shown, so saving and upload use it rather than the original.
        avatar = BitmapUtils.sample(bitmap, 400);
        avatarView.setImageBitmap(avatar);
    }

    /**
     * Puts the text in a Bundle under "msg" and the outcome in what (0 error, 1 success) so
     * MessageHandler shows it on the main thread; it can be called from any thread.
     */
    private void showMessage(String message, int what) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("msg", message);
        msg.setData(b);
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the UI thread after the profile fetch. Fields are copied into the form in order, and
     * userId is also saved through UserPrefs.
     */
    private void handleUserInfo(String response) {
        if (response == null) {
            AppUtils.showToast(this, "获取用户信息失败，请检查网络。");
            return;
        }

        try {
            JSONObject object = new JSONObject(response);
            userId = object.getInt("ID");
            UserPrefs.setUserId(this, userId);
            phoneEdit.setText(object.getString("UserName"));
            passwordEdit.setText(object.getString("Password"));
            birthdayView.setText(object.getString("BirthDate"));
            // IsMale equal to 1 selects male; any other number selects female.
            setGender(object.getInt("IsMale") == 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showError(String err) {
        showMessage(err, 0);
    }

    /**
     * Gender exists only as the selected state of the two icons, with exactly one selected;
     * submitModify reads maleIcon to build isMale.
     */
    private void setGender(boolean isMale) {
        if (isMale) {
            maleIcon.setSelected(true);
            femaleIcon.setSelected(false);
        } else {
            maleIcon.setSelected(false);
            femaleIcon.setSelected(true);
        }
    }

    /**
     * Seeds the date picker with today; the birthday text itself is filled only by the server
     * reply or by the picker.
     */
    private void initDate() {
        final Calendar calendar = Calendar.getInstance();
        birthYear = calendar.get(Calendar.YEAR);
        birthMonth = calendar.get(Calendar.MONTH);
        birthDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Needs the views already looked up in onCreate. It also starts the profile fetch, whose reply
     * can overwrite the phone and gender set here.
     */
    private void initViews() {
        avatar = UserPrefs.getAvatar(this);
        avatarView.setImageBitmap(avatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarDialog();
            }
        });
        phoneEdit.setText(UserPrefs.getUserName(this));

        final View eyeButton = findViewById(R.id.iv_eye);
        eyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the password between hidden and visible input; changing the input type
                // resets the cursor, so it is moved back to the end of the text.
                if (eyeButton.isSelected()) {
                    eyeButton.setSelected(false);
                    passwordEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    eyeButton.setSelected(true);
                    passwordEdit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                Editable editable = passwordEdit.getText();
                Selection.setSelection(editable, editable.length());
            }
        });

        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(ModifyUserInfoActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                birthYear = year;
                                birthMonth = month;
                                birthDay = day;
                                updateBirthText();
                            }
                        }, birthYear, birthMonth, birthDay)
                        .show();
            }
        });

        // 缺省为男
        setGender(true);
        maleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGender(true);
            }
        });
        femaleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGender(false);
            }
        });

        findViewById(R.id.btn_modify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitModify();
            }
        });

        // Dismissed in the UI callback right after handleUserInfo, whether or not the fetch
        // returned data.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在获取用户信息，请稍候…");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        new Thread(){
            @Override
            public void run() {
                String url = ServerUrls.userInfoUrl + "&UserID=" + UserPrefs.getUserId(ModifyUserInfoActivity.this);
                final String response = NetUtils.get(url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleUserInfo(response);
                        progressDialog.dismiss();
                    }
                });
            }
        }.start();
    }

    private void updateBirthText() {
        // Month is zero-based, hence the +1; month and day are padded to two digits, so month 0
        // and day 5 give "-01-05" after the year.
        birthdayView.setText(birthYear + "-" + String.format("%02d", birthMonth + 1) + "-"
                + String.format("%02d", birthDay));
    }

    /**
     * Shows a sheet of avatar sources. Request code 0 is the camera and 1 is the gallery, and
     * onActivityResult matches the same codes.
     */
    private void showAvatarDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_select_profile, null);

        final Dialog dialog = new Dialog(this, R.style.customDlg);
        dialog.setContentView(dialogView);
        dialog.show();

        // Window attributes are changed after show(): the dialog sits at the bottom, spans the
        // full display width and has a transparent background.
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.mypopwindow_anim_style);
        Display display = window.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = display.getWidth();
        window.setAttributes(lp);

        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, 0);
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 1);
                dialog.dismiss();
            }
        });
    }

    /**
     * Phone and password are trimmed, so input of only spaces counts as empty; the birthday text
     * is empty until it is loaded or picked.
     */
    private void submitModify() {
        final String phone = phoneEdit.getText().toString().trim();
        if (phone.equals("")) {
            AppUtils.showToast(this, "手机号不能为空！");
            return;
        }

        final String password = passwordEdit.getText().toString().trim();
        if (password.equals("")) {
            AppUtils.showToast(this, "密码不能为空！");
            return;
        }

        String birth = birthdayView.getText().toString();
        if (birth.equals("")) {
            AppUtils.showToast(this, "生日不能为空！");
            return;
        }

        // The avatar is written to a fixed file name under the app data root, then turned into
        // Base64 and URI-encoded for the form body; the birthday is appended without encoding.
        BitmapUtils.saveToFile(avatar, GeneralUtils.getDataRootPath(this) + "aaa.png");

        String profileBase64 = BitmapUtils.toBase64(avatar);
        Logger.verbose(profileBase64);
        final String url = ServerUrls.regUserHandlerUrl;
        final String params = "f=UserModify&ID=" + userId + "&userName=" + Uri.encode(phone) + "&pass=" + Uri.encode(password)
                + "&birthDate=" + birth + "&isMale=" + (maleIcon.isSelected() ? "1" : "0")
                + "&profile=" + Uri.encode(profileBase64);
        new Thread() {
            @Override
            public void run() {
                // Exactly "1" is success. A reply starting with 0 carries its message from the
                // third character on, "-1" gives a generic error, and anything else is shown as
                // is. Results go through showMessage because this is not the UI thread.
                String response = NetUtils.post(url, params);
                if (response.equals("1")) {
                    showMessage("修改成功！", 1);
                } else if (response.startsWith("0")) {
                    showError(response.substring(2));
                } else if (response.equals("-1")) {
                    showError("出现错误！");
                } else {
                    showError(response);
                }
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 0) {
            // The camera returns its bitmap in the "data" extra; without that extra the avatar is
            // left unchanged.
            if (data != null && data.hasExtra("data")) {
                setAvatar((Bitmap) data.getParcelableExtra("data"));
            }
        } else if (requestCode == 1) {
            // The gallery returns a content URI, which is loaded into a full bitmap through the
            // ContentResolver; a failed load is only logged and the avatar stays as it was.
            Uri originalUri = data.getData();  //获得图片的uri
            ContentResolver resolver = getContentResolver();
            try {
                //先得到bitmap图片
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, originalUri);
                setAvatar(bitmap);
            } catch (Exception e) {
                Logger.verbose(e.toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_modify);

        // Looked up before initDate and initViews, which use these fields; initBackButton comes
        // from BaseActivity.
        avatarView = (RoundImageView) findViewById(R.id.iv_profile);
        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        passwordEdit = (EditText) findViewById(R.id.edit_pass);
        birthdayView = (TextView) findViewById(R.id.tv_date);
        maleIcon = (ImageView) findViewById(R.id.iv_sex_male);
        femaleIcon = (ImageView) findViewById(R.id.iv_sex_female);

        initDate();
        initViews();
        initBackButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a closed activity alive; once it
     * has been collected, messages are dropped.
     */
    static class MessageHandler extends Handler {
        final WeakReference<ModifyUserInfoActivity> activityRef;

        MessageHandler(ModifyUserInfoActivity activity) {
            this.activityRef = new WeakReference<ModifyUserInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ModifyUserInfoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    AppUtils.showToast(activity, msg.getData().getString("msg"));
                    break;
                // Success stores the avatar and the trimmed phone from the form in UserPrefs.
                case 1:
                    AppUtils.showToast(activity, msg.getData().getString("msg"));
                    UserPrefs.saveAvatar(activity, activity.avatar);
                    UserPrefs.setUserName(activity, activity.phoneEdit.getText().toString().trim());
                    break;
            }
        }
    }
}
