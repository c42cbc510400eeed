/*
 * Drives the login screen under Robolectric against the AppServer that ServerRule runs in the same
 * JVM. One test logs in, then checks the toast, the next screen and the saved user_id. It then
 * builds a fresh LoginActivity to show that a stored id makes the screen forward to MainActivity
 * and finish. The other test feeds invalid fields and confirms each is refused before any server
 * request, then that a wrong password starts no screen.
 */
package com.raldelio.yiguanmap.activity.user;

import static com.raldelio.yiguanmap.ServerRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.raldelio.stubserver.AppServer;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.ServerRule;
import com.raldelio.yiguanmap.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void loginOpensHomeAndIsRemembered() {
        // The password holds & and =, so a successful login shows these characters reach the
        // server unaltered.
        int id = AppServer.addUser("13800000001", "p&ss=w+1");
        Intent next = login("13800000001", "p&ss=w+1");
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // -1 is returned only when user_id is absent, so equality with the id from addUser shows
        // the login stored it.
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("user_id", -1));

        // the next start skips the login
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        // The second activity sees the user_id the first one saved, because both read the same
        // default preferences within this test method.
        assertTrue(c.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badInputIsRefused() {
        AppServer.addUser("13800000001", "pass1");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String[][] cases = {{"", "pass1", "手机号不能为空！"}, {"13800000001", "", "密码不能为空！"}, {"13800000001", "abc", "密码至少4位！"}};
        for (String[] c : cases) {
            type(a, R.id.edit_phone, c[0]);
            type(a, R.id.edit_pass, c[1]);
            click(a, R.id.btn_login);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // requests counts calls the server received; zero means all three refusals happened
        // locally.
        assertEquals(0, AppServer.requests.get());
        // A wrong password does reach the server but starts no screen, so login yields null here.
        assertNull(login("13800000001", "wrong"));
        assertEquals("用户名或者密码错误！", ShadowToast.getTextOfLatestToast());
    }
}
