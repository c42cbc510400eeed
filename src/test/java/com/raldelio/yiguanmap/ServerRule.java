package com.raldelio.yiguanmap;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.raldelio.stubserver.AppServer;
import com.raldelio.yiguanmap.activity.user.LoginActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The server stand-in on 127.0.0.1:18080 (empty) for each test, and small UI helpers. */
public class ServerRule extends ExternalResource {
    @Override
    protected void before() throws Exception {
        AppServer.start();
        // Restart state after start so every test begins with no users and a zero request count,
        // whatever an earlier test left behind.
        AppServer.reset();
    }

    @Override
    protected void after() {
        // Drops SMS event handlers registered by this test's activities so they cannot receive
        // events raised in the next test.
        SMSSDK.unregisterAllEventHandler();
        AppServer.stop();
    }

    /** Runs the main looper until the condition holds (worker threads post to it). */
    public static void waitFor(BooleanSupplier condition) {
        // Ten second deadline. The looper is idled before each check so results posted by worker
        // threads are delivered before the condition is read.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The short sleep gives worker threads time to progress between looper runs.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the next screen the activity starts. */
    public static Intent nextStarted(Activity a) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one seen is kept in a
        // one-element array the lambda can write to.
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in through the login screen; returns the screen it leads to (null if it stays). */
    public static Intent login(String phone, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.edit_phone, phone);
        type(a, R.id.edit_pass, password);
        // Clears earlier toasts so the wait below ends only on a toast raised by this login.
        ShadowToast.reset();
        click(a, R.id.btn_login);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Null when the login did not open a screen, such as after a refused password.
        return shadowOf(a).getNextStartedActivity();
    }
}
