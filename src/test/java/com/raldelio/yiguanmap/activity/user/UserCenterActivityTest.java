/*
 * Covers the account hub, which shows the stored user name and avatar and lets each panel open its
 * own screen or dialog. The @Before method writes user_name and builds the activity, so every test
 * starts signed in. The open helper clicks a view, checks the class of the started intent and
 * returns it, so the help and about screens can be built from it. Share and exit are driven
 * through their dialogs. The update test replaces AppServer.appJson to make the served version
 * newer than, then equal to, the app's.
 */
package com.raldelio.yiguanmap.activity.user;

import static com.raldelio.yiguanmap.ServerRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.raldelio.stubserver.AppServer;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.ServerRule;
import com.raldelio.yiguanmap.activity.MainActivity;
import com.raldelio.yiguanmap.activity.about.AboutAppActivity;
import com.raldelio.yiguanmap.activity.about.UserHelpActivity;
import com.raldelio.yiguanmap.activity.resource.ResourceManageActivity;
import com.raldelio.yiguanmap.config.ServerUrls;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserCenterActivityTest {
    @Rule public ServerRule server = new ServerRule();
    /**
     * Rebuilt for each test by open(), after the user name has been stored.
     */
    private UserCenterActivity a;

    @Before
    public void open() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_name", "13600000004").commit();
        // The first assertion reads the name straight after setup with no wait, so the name must
        // be in preferences before the build.
        a = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
    }

    private Intent open(int id, Class<?> screen) {
        click(a, id);
        // getNextStartedActivity removes the intent from Robolectric's queue, so each click is
        // checked only against the screen it started.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void showsUserAndOpensPanels() throws Exception {
        assertEquals("13600000004", text(a, R.id.tv_user_name));
        assertNotNull(((ImageView) a.findViewById(R.id.iv_head)).getDrawable());
        open(R.id.iv_head, ModifyUserInfoActivity.class);
        open(R.id.panel_resource, ResourceManageActivity.class);
        open(R.id.panel_feedback, UserFeedbackActivity.class);

        // Help loads a bundled HTML asset into its WebView, and the shadow records the last loaded
        // URL.
        UserHelpActivity help = Robolectric.buildActivity(UserHelpActivity.class, open(R.id.panel_help, UserHelpActivity.class)).setup().get();
        assertEquals("file:///android_asset/help/Help.html", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class, open(R.id.panel_about, AboutAppActivity.class)).setup().get();
        assertEquals("版本 1.0", text(about, R.id.tv_version));

        click(a, R.id.panel_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnShareWechatMoments).performClick();
        // The share button starts a chooser, and the real send intent is carried inside its
        // EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("e观地图——想让你的地图动起来？马上下载e观地图app~", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text must end with the download page URL from ServerUrls.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(ServerUrls.tuyaUrl));

        // A MainActivity is built first, so the test can see exit close it as well as this screen.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(a, R.id.panel_exit);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit_app).performClick();
        assertTrue(a.isFinishing() && home.isFinishing());
    }

    @Test
    public void updateCheck() {
        // The first reply gives version_code as a string and the second gives it as a number, so
        // both JSON forms reach the version comparison.
        AppServer.appJson = "{\"version_name\":\"2.0\",\"version_code\":\"2\",\"download_url\":\"resource/app.apk\"}";
        click(a, R.id.panel_update);
        Dialog[] d = new Dialog[1];
        // A ProgressDialog, itself an AlertDialog, shows while the check runs; waiting until the
        // latest dialog is some other kind catches the result dialog. The one-element array lets
        // the lambda hand that dialog out.
        waitFor(() -> !((d[0] = ShadowAlertDialog.getLatestAlertDialog()) instanceof ProgressDialog));
        assertTrue(shadowOf((AlertDialog) d[0]).getMessage().toString().contains("2.0"));
        ((AlertDialog) d[0]).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download path is relative, so the started intent must carry it joined to baseUrl.
        assertEquals(ServerUrls.baseUrl + "resource/app.apk", nextStarted(a).getDataString());

        AppServer.appJson = "{\"version_name\":\"1.0\",\"version_code\":1,\"download_url\":\"x\"}";
        click(a, R.id.panel_update);
        // Version 1.0 matches what the about screen shows, so the result is a toast and no dialog.
        waitForToast("已是最新版本");
    }
}
