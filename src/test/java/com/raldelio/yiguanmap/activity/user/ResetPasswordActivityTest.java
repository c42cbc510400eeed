/*
 * Exercises password reset, reached from the login screen's forgot-password link. The reset helper
 * fills in the phone, the SMS code from SMSSDK.getLastCode and a new password, then submits, and
 * each test waits for the outcome toast. On success the screen must finish, the old password must
 * fail and the new one work. An unknown number must leave the screen open.
 */
package com.raldelio.yiguanmap.activity.user;

import static com.raldelio.yiguanmap.ServerRule.*;
import static org.junit.Assert.*;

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
public class ResetPasswordActivityTest {
    @Rule public ServerRule server = new ServerRule();

    /**
     * Returns the reset screen so callers can check whether it finished; the reply is
     * asynchronous, so callers wait for a toast before that check.
     */
    private ResetPasswordActivity reset(LoginActivity login, String phone, String pass) {
        click(login, R.id.tv_forget_pass);
        ResetPasswordActivity r = Robolectric.buildActivity(ResetPasswordActivity.class, nextStarted(login)).setup().get();
        type(r, R.id.edit_phone, phone);
        click(r, R.id.tv_send_vcode);
        type(r, R.id.edit_vcode, SMSSDK.getLastCode(phone));
        type(r, R.id.edit_pass, pass);
        click(r, R.id.btn_ok);
        return r;
    }

    @Test
    public void resetPasswordWorksAtNextLogin() {
        AppServer.addUser("13700000003", "oldpass");
        ResetPasswordActivity r = reset(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13700000003", "new&pass=1");
        waitForToast("重置成功！");
        assertTrue(r.isFinishing());
        // After the reset, the old password starts no screen.
        assertNull(login("13700000003", "oldpass"));
        // The stored password is compared as typed, showing & and = arrived unchanged.
        assertEquals("new&pass=1", AppServer.findUser("13700000003").password);
        assertEquals(MainActivity.class.getName(), login("13700000003", "new&pass=1").getComponent().getClassName());
    }

    @Test
    public void unknownUserIsNotReset() {
        ResetPasswordActivity r = reset(Robolectric.buildActivity(LoginActivity.class).setup().get(), "13700000009", "newpass");
        waitForToast("重置失败！");
        // The number was never added to AppServer, so the server refuses and the screen stays open
        // for another try.
        assertFalse(r.isFinishing());
    }
}
