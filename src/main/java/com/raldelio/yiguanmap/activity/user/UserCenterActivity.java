/*
 * Shows the stored avatar and user name and routes taps to other screens, an update check, an exit
 * dialog, or a bottom sheet of share targets. The share sheet maps a button label to a ShareSDK
 * platform name, and showShare fills a OnekeyShare with a fixed title, text, links and a local
 * image path before showing it. loadUserInfo runs in onCreate and again in onResume, so the view
 * picks up values saved while another screen was in front. The activity registers itself with
 * MyApplication when created and removes itself when destroyed.
 */
package com.raldelio.yiguanmap.activity.user;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.dalrario.baselib.widget.RoundImageView;
import com.raldelio.yiguanmap.MyApplication;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.activity.BaseActivity;
import com.raldelio.yiguanmap.activity.about.AboutAppActivity;
import com.raldelio.yiguanmap.activity.about.UserHelpActivity;
import com.raldelio.yiguanmap.activity.resource.ResourceManageActivity;
import com.raldelio.yiguanmap.config.ServerUrls;
import com.raldelio.yiguanmap.util.GeneralUtils;
import com.raldelio.yiguanmap.util.UpdateChecker;
import com.raldelio.yiguanmap.util.UserPrefs;

/**
 * 用户中心
 */
public class UserCenterActivity extends BaseActivity {

    private RoundImageView avatarImage; // 用户头像
    private TextView userNameText; // 用户名称文本框

    // 分享处理
    private void shareToPlatform(String name) {
        // Maps the four labels sent by showShareDialog to ShareSDK platform constants; any other
        // label leaves the name empty.
        String platformName = "";
        if (name.equals("QQ"))
            platformName = QQ.NAME;
        else if (name.equals("SinaWeibo"))
            platformName = SinaWeibo.NAME;
        else if (name.equals("Wechat"))
            platformName = Wechat.NAME;
        else if (name.equals("WechatMoments"))
            platformName = WechatMoments.NAME;
        Platform platform = ShareSDK.getPlatform(platformName);
        // Passes the platform's own name on, so showShare targets that single platform directly.
        showShare(platform.getName());
    }

    private void showShare(String platform) {
        final OnekeyShare oks = new OnekeyShare();
        // A fixed platform is set only when one is given.
        if (platform != null) {
            oks.setPlatform(platform);
        }
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setTitle("e观地图");
        // When the platform name equals "WechatMoments", the short title is replaced by one that
        // also carries the promotional sentence.
        if ("WechatMoments".equals(platform)) {
            oks.setTitle("e观地图" + "——" + "想让你的地图动起来？马上下载e观地图app~");
        }
        oks.setTitleUrl(ServerUrls.tuyaUrl);
        oks.setText("想让你的地图动起来？马上下载e观地图app~");
        // The same local file path under the data root is used both as the image URL and as the
        // image path.
        oks.setImageUrl(GeneralUtils.getDataRootPath(UserCenterActivity.this) + "basic/image_share.png");
        oks.setImagePath(GeneralUtils.getDataRootPath(UserCenterActivity.this) + "basic/image_share.png");
        oks.setUrl(ServerUrls.tuyaUrl);
        // 启动分享GUI
        oks.show(this);
    }

    // 加载用户信息
    private void loadUserInfo() {
        // 用户头像的加载
        Bitmap bitmap = UserPrefs.getAvatar(this);
        // A null avatar leaves whatever image the layout already shows.
        if (bitmap != null) {
            avatarImage.setImageBitmap(bitmap);
        }

        // 用户名称文本框
        String userName = UserPrefs.getUserName(this);
        // An empty stored name leaves the layout's existing text in place.
        if (!userName.equals(""))
            userNameText.setText(userName);
    }

    // 绑定按钮事件
    private void bindListeners() {
        // 绑定返回按钮事件监听器
        initBackButton();
        // 点击头像的处理
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile editor; onResume reloads the avatar and name when the user
                // comes back.
                startActivity(new Intent(UserCenterActivity.this, ModifyUserInfoActivity.class));
            }
        });
        // 资源管理
        findViewById(R.id.panel_resource).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(UserCenterActivity.this, ResourceManageActivity.class));
            }
        });
        // 投诉与反馈
        findViewById(R.id.panel_feedback).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(UserCenterActivity.this, UserFeedbackActivity.class));
            }
        });
        // 分享地图
        findViewById(R.id.panel_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showShareDialog();
            }
        });
        // 应用更新
        findViewById(R.id.panel_update).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hands the update check to UpdateChecker with the app manifest URL.
                UpdateChecker.checkUpdate(UserCenterActivity.this, ServerUrls.appJsonUrl);
            }
        });
        // 使用帮助
        findViewById(R.id.panel_help).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(UserCenterActivity.this, UserHelpActivity.class));
            }
        });
        // 关于我们
        findViewById(R.id.panel_about).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(UserCenterActivity.this, AboutAppActivity.class));
            }
        });
        // 退出事件
        findViewById(R.id.panel_exit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 处理退出事件
                GeneralUtils.showExitDialog(UserCenterActivity.this);
            }
        });
    }

    // 显示分享对话框
    private void showShareDialog() {
        // Same full-width bottom dialog setup as the photo picker in RegisterDetailActivity, with
        // one button per share platform.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_share, null);
        final Dialog dialog = new Dialog(this, R.style.customDlg);
        dialog.setContentView(view);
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
        view.findViewById(R.id.btnShareQQ).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each share button starts the share first, then closes this sheet.
                shareToPlatform("QQ");
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.btnShareSinaWeibo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareToPlatform("SinaWeibo");
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btnShareWechat).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareToPlatform("Wechat");
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btnShareWechatMoments).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareToPlatform("WechatMoments");
                dialog.dismiss();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled: code 0 shows a camera thumbnail from the "data"
        // extra and code 1 lets the view load the returned URI.
        if (resultCode == RESULT_OK)
            if (requestCode == 0) // 相机
            {
                if (data != null && data.hasExtra("data")) {
                    Bitmap bitmap = data.getParcelableExtra("data");
                    avatarImage.setImageBitmap(bitmap);
                }

            } else if (requestCode == 1) {
                Uri uri = data.getData();
                avatarImage.setImageURI(uri);
            }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        // 透明状态栏
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = this.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        avatarImage = (RoundImageView) findViewById(R.id.iv_head);
        userNameText = (TextView) findViewById(R.id.tv_user_name);
        loadUserInfo();
        bindListeners();
        // ShareSDK is initialised here in onCreate, before the user can open the share sheet and
        // reach ShareSDK.getPlatform.
        ShareSDK.initSDK(this);
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        MyApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the avatar and name after returning from another
        // screen.
        loadUserInfo();
    }
}
