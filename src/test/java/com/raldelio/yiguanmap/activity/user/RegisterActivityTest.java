/*
 * Walks the sign-up path from the login screen: the register link opens phone verification, a
 * correct SMS code opens the detail form, and submitting a password creates the account and
 * returns to login. Each screen is built from the intent the previous one started, so the test
 * follows the app's real navigation. SMSSDK.getLastCode exposes the code that was sent, letting
 * the test type both a wrong code and the right one. The second test starts the detail form
 * directly to check its local length rule and the server's refusal of a phone number that already
 * exists.
 */
package com.raldelio.yiguanmap.activity.user;

import static com.raldelio.yiguanmap.ServerRule.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.BitmapFactory;

import cn.smssdk.SMSSDK;

import com.raldelio.stubserver.AppServer;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.ServerRule;
import com.raldelio.yiguanmap.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void registerWithSmsCodeThenLogIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_register);
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, nextStarted(login)).setup().get();
        type(reg, R.id.edit_phone, "13900000002");
        click(reg, R.id.tv_send_vcode);
        String code = SMSSDK.getLastCode("13900000002");
        // Picks a code certain to differ from the one sent, so the mismatch branch is taken
        // whatever code was generated.
        type(reg, R.id.edit_vcode, code.equals("1111") ? "2222" : "1111");
        click(reg, R.id.btn_ok);
        waitForToast("验证码错误");
        type(reg, R.id.edit_vcode, code);
        click(reg, R.id.btn_ok);
        // Only the right code moves on, and the phone number travels to the detail screen as the
        // phone extra.
        Intent detail = nextStarted(reg);
        assertEquals("13900000002", detail.getStringExtra("phone"));

        RegisterDetailActivity d = Robolectric.buildActivity(RegisterDetailActivity.class, detail).setup().get();
        type(d, R.id.edit_pass, "se&cret=1");
        click(d, R.id.btn_register);
        waitForToast("注册成功！");
        assertEquals(LoginActivity.class.getName(), nextStarted(d).getComponent().getClassName());
        // No avatar was chosen on the form, so the profile stored here is whatever the screen
        // sends by default.
        AppServer.User u = AppServer.findUser("13900000002");
        byte[] avatar = java.util.Base64.getDecoder().decode(u.profile); // the default avatar, whole
        assertNotNull(BitmapFactory.decodeByteArray(avatar, 0, avatar.length));
        // Logging in with the new password shows the account works and that & and = survived
        // registration.
        assertEquals(MainActivity.class.getName(), login("13900000002", "se&cret=1").getComponent().getClassName());
    }

    @Test
    public void detailFormErrors() {
        AppServer.addUser("13900000002", "pass1");
        RegisterDetailActivity d = Robolectric.buildActivity(RegisterDetailActivity.class,
                new Intent().putExtra("phone", "13900000002")).setup().get();
        type(d, R.id.edit_pass, "abc");
        click(d, R.id.btn_register);
        waitForToast("密码最少为4位！");
        type(d, R.id.edit_pass, "abcd");
        click(d, R.id.btn_register);
        // A four-character password passes the local check, so this refusal comes from the server,
        // where addUser already created the number.
        waitForToast("该手机号已注册");
        // A failed registration must not navigate back to login.
        assertEquals(null, org.robolectric.Shadows.shadowOf(d).getNextStartedActivity());
    }
}
