/*
 * Robolectric tests for the AR scan screen: opening it from the home screen, the init error shown
 * when the engine has no licence key, and what happens when targets stay in view. openFromHome
 * sets the shared controller and scan fields. startScanning then runs the screen's tracker and
 * data-set steps directly, skipping the licence result. hold feeds two tracking frames with looper
 * time advanced between them and returns whatever activity the screen started. The folders written
 * under the data root decide whether a target opens its screen or asks to go to downloads.
 */
package com.raldelio.yiguanmap.ar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.activity.MainActivity;
import com.raldelio.yiguanmap.activity.resource.ResourceManageActivity;
import com.raldelio.yiguanmap.util.GeneralUtils;
import com.vuforia.CameraDevice;
import com.vuforia.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

/** The scan's 2 s rule reads System.currentTimeMillis: instrumenting ar/util puts it on the test clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.raldelio.yiguanmap.ar", "com.raldelio.yiguanmap.util"})
public class ObjectScanActivityTest {
    // Set only by openFromHome; tearDown reads scan unguarded, so each test must reach
    // openFromHome, which all four do, directly or through startScanning.
    private ActivityController<ObjectScanActivity> controller;
    private ObjectScanActivity scan;

    @After
    public void tearDown() {
        // scanWithoutLicenceKeyShowsInitErrorThatCloses destroys the screen itself to check that
        // the listener is removed, so it is destroyed here only if still alive.
        if (!scan.isDestroyed()) controller.destroy();
    }

    /** Opens the scan screen from the home screen and waits for the engine's init result (off the UI thread). */
    private AlertDialog openFromHome() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_scan).performClick();
        // The intent MainActivity started on the click is replayed, so the screen gets the same
        // extras a real launch would; setup drives it to resumed.
        controller = Robolectric.buildActivity(ObjectScanActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        scan = controller.get();
        // Checked before the looper runs, while the engine's init result is still pending.
        assertEquals(View.VISIBLE, scan.findViewById(R.id.loading_layout).getVisibility());
        // Polls for up to 500 × 10 ms of real time, running the main looper each round so the
        // result posted from the worker thread can show its dialog; gives null if none appears.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            idle(0);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Behind the licence check: the screen's own tracker and data-set steps. */
    private void startScanning() throws InterruptedException {
        openFromHome();
        // Each step must report success, in this order: tracker, data set, then start.
        assertTrue(scan.initTracker());
        assertTrue(scan.loadDataSet());
        assertTrue(scan.startTracker());
    }

    // Advances the main looper clock by ms and runs every task that falls due; with the
    // instrumented packages, the screen's System.currentTimeMillis follows this clock. With 0,
    // only tasks already due run.
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Holds the targets in front of the camera for ms, with a frame at the start and at the end. */
    private Intent hold(long ms, String... targets) {
        CameraDevice.showTargets(targets);
        // The first frame marks when the targets came into view and the second sees ms elapsed.
        // hold(2100) passes the 2 s rule and hold(1900) does not; the trailing idle(0) runs work
        // posted by the second frame. Null means nothing was started.
        scan.onTrackingUpdate(new State());
        idle(ms);
        scan.onTrackingUpdate(new State());
        idle(0);
        return shadowOf(scan).getNextStartedActivity();
    }

    @Test
    public void scanWithoutLicenceKeyShowsInitErrorThatCloses() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Gives the screen an accelerometer to register on, so exactly one listener is expected
        // once it opens.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        AlertDialog dialog = openFromHome();
        assertEquals(1, shadowOf(sensors).getListeners().size()); // the orientation listener
        assertEquals(scan.getString(R.string.INIT_ERROR), shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("授权密钥"));
        // The positive button is the only way out of the error; it must finish the screen, and
        // destroying it must unregister the sensor listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(scan.isFinishing());
        controller.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void targetHeldOverTwoSecondsOpensTheScreenForItsType() throws Exception {
        startScanning();
        // Entry i pairs a target folder with the screen for the type the bundled category data
        // gives book1_(i+1): info, video, map, flags.
        String[] srcs = {"book1/info/", "book1/video/", "book1/map/", "book1/flags/"};
        Class<?>[] screens = {ResDetailActivity.class, ResVideoPlayerActivity.class, MapActivity.class, FlagActivity.class};
        for (int i = 0; i < 4; i++) {
            // The folder must exist, otherwise the screen asks to go to downloads instead, as
            // missingResourceAsksToGoToDownloads shows for book1_3.
            new File(GeneralUtils.getDataRootPath(scan) + srcs[i]).mkdirs();
            Intent next = hold(2100, "book1_" + (i + 1));
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("book1_" + (i + 1), ((ArObjectInfo) next.getSerializableExtra("Object")).getId());
            // Simulates coming back from the opened screen before the next target is shown.
            controller.pause().resume();
        }
        assertNull(hold(0, "book1_4")); // back from its screen, still in view: two seconds again
        assertNull(hold(1900, "book1_1"));
        // Two targets in view at once open nothing, even after 2100 ms.
        assertNull(hold(2100, "book1_1", "book1_2"));
    }

    @Test
    public void unknownTypeOpensNothingAndScanningGoesOn() throws Exception {
        startScanning();
        String root = GeneralUtils.getDataRootPath(scan);
        Path category = Paths.get(root + "basic/category.xml");
        // Turns book1_1's type into one the screen has no screen for; both folders exist, so only
        // the type decides what happens.
        Files.write(category, new String(Files.readAllBytes(category), UTF_8).replace("type=\"info\"", "type=\"pdf\"").getBytes(UTF_8));
        new File(root + "book1/info/").mkdirs();
        new File(root + "book1/video/").mkdirs();
        assertNull(hold(2100, "book1_1"));
        // book1_2 still opens video right after, so the unknown type did not stop scanning.
        assertEquals(ResVideoPlayerActivity.class.getName(), hold(2100, "book1_2").getComponent().getClassName());
    }

    @Test
    public void missingResourceAsksToGoToDownloads() throws Exception {
        startScanning();
        // No book1/map/ folder was made, so the hold ends in a dialog rather than a started
        // screen.
        assertNull(hold(2100, "book1_3"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(ask).getTitle());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // cancel resumes scanning: the next hold asks again
        assertNull(hold(2100, "book1_3"));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(ask, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(ResourceManageActivity.class.getName(), next.getComponent().getClassName());
        // The book id passed on is the part of the target id before the underscore, book1 for
        // book1_3.
        assertEquals("book1", next.getStringExtra("BookID"));
    }
}
