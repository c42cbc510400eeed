/*
 * Tests the feedback screen, a JazzyViewPager with one text page per feedback kind and a shared
 * submit button. The current page decides the type sent, and user_name from preferences goes with
 * the content. Submitted maps land in AppServer.feedback in arrival order, so the first test
 * checks both entries once two have arrived. The second test shows that an empty text and an
 * over-long text are handled locally, with no request made.
 */
package com.raldelio.yiguanmap.activity.user;

import static com.raldelio.yiguanmap.ServerRule.*;
import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.raldelio.stubserver.AppServer;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.ServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserFeedbackActivityTest {
    @Rule public ServerRule server = new ServerRule();
    private UserFeedbackActivity a;

    @Before
    public void open() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_name", "13400000006").commit();
        a = Robolectric.buildActivity(UserFeedbackActivity.class).setup().get();
        // Runs the tasks posted during setup, so the page views exist before tests look them up.
        ShadowLooper.idleMainLooper();
    }

    private void submit(int edit, String text) {
        ((EditText) a.findViewById(edit)).setText(text);
        click(a, R.id.btn_ok);
    }

    @Test
    public void feedbackFromEachTabReachesServer() {
        submit(R.id.edit_suggestion, "希望=更多&地图");
        waitForToast("提交成功！");
        ((JazzyViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        submit(R.id.edit_error, "第3页有错");
        // Both submissions are asynchronous, so the test waits for the second entry before reading
        // either.
        waitFor(() -> AppServer.feedback.size() == 2);
        Map<String, String> f0 = AppServer.feedback.get(0), f1 = AppServer.feedback.get(1);
        // Joining the fields gives one assertion; content containing = and & must arrive
        // unchanged.
        assertEquals("0|希望=更多&地图|13400000006", f0.get("type") + "|" + f0.get("content") + "|" + f0.get("userName"));
        assertEquals("1|第3页有错", f1.get("type") + "|" + f1.get("content"));
    }

    @Test
    public void emptyIsRefusedAndLongTextIsCut() {
        submit(R.id.edit_suggestion, "");
        waitForToast("反馈内容不能为空！");
        EditText edit = a.findViewById(R.id.edit_suggestion);
        // The counter is found through the field's parent, since each page holds its own
        // tv_char_info and a search of the whole activity could return another page's.
        TextView count = ((android.view.View) edit.getParent()).findViewById(R.id.tv_char_info);
        edit.setText("abc");
        assertEquals("3/500", count.getText().toString());
        // new char[501] holds 501 '\0' characters, each replaced by 'x', giving one character over
        // the limit.
        edit.setText(new String(new char[501]).replace('\0', 'x'));
        waitForToast("不能超过500个字符！");
        // The field is cut back to exactly 500 characters, and the warning is shown.
        assertEquals(500, edit.length());
        // Neither the empty submit nor the over-long text reached the server.
        assertEquals(0, AppServer.requests.get());
    }
}
