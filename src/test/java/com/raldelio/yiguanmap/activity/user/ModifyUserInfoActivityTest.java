/*
 * Checks the profile editing screen, which loads the signed-in user's record from the server,
 * shows date, password and sex, and sends changes back. user_name and user_id in the default
 * preferences pick the account, so they are committed before the activity is built. After saving,
 * the record is read back from AppServer, and a reopened screen must show the new values. Finally
 * the save URL is pointed at the endpoint serving appJson, emptied, to check that an empty reply
 * becomes the toast text.
 */
package com.raldelio.yiguanmap.activity.user;

import static com.raldelio.yiguanmap.ServerRule.*;
import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.raldelio.stubserver.AppServer;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.ServerRule;
import com.raldelio.yiguanmap.config.ServerUrls;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModifyUserInfoActivityTest {
    @Rule public ServerRule server = new ServerRule();

    /**
     * The record arrives asynchronously, so the helper waits until the password field holds the
     * expected value instead of asserting right after setup.
     */
    private ModifyUserInfoActivity openLoaded(String pass) {
        ModifyUserInfoActivity m = Robolectric.buildActivity(ModifyUserInfoActivity.class).setup().get();
        waitFor(() -> text(m, R.id.edit_pass).equals(pass));
        return m;
    }

    @Test
    public void showsStoredInfoAndSavesChange() {
        int id = AppServer.addUser("13500000005", "pass1");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_name", "13500000005").putInt("user_id", id).commit();
        ModifyUserInfoActivity m = openLoaded("pass1");
        assertEquals("2000-01-01", text(m, R.id.tv_date));
        assertTrue(m.findViewById(R.id.iv_sex_male).isSelected());
        type(m, R.id.edit_pass, "pa&ss=2");
        click(m, R.id.iv_sex_female);
        click(m, R.id.btn_modify);
        waitForToast("修改成功！");
        AppServer.User u = AppServer.findUser("13500000005");
        // The server keeps sex as a string, "0" after choosing the female icon.
        assertEquals("0", u.isMale);
        // profile holds the avatar in Base64; a non-null decoded bitmap shows the upload was a
        // complete image.
        byte[] avatar = java.util.Base64.getDecoder().decode(u.profile);
        assertNotNull(BitmapFactory.decodeByteArray(avatar, 0, avatar.length));

        m = openLoaded("pa&ss=2");
        assertTrue(m.findViewById(R.id.iv_sex_female).isSelected());

        // an empty reply is shown as it came
        String json = AppServer.appJson;
        AppServer.appJson = "";
        // Sends the save request to the URL that serves appJson, so its reply body is the empty
        // string set just above.
        ServerUrls.regUserHandlerUrl = ServerUrls.appJsonUrl;
        try {
            click(m, R.id.btn_modify);
            waitForToast("");
        } finally {
            // Restores the shared appJson in finally, so it is put back even when the toast wait
            // fails.
            AppServer.appJson = json;
        }
    }
}
