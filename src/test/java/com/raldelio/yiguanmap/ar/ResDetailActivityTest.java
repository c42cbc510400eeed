/*
 * Robolectric test for the detail screen of an info object. It builds the object's folder under
 * the data root with a model, two images, a text and an mp3, then checks each panel, the hand-off
 * to the image viewer, and audio control through AudioService. Started services are only recorded
 * here, so toService passes each one on to a single AudioService instance by hand, keeping its
 * MediaPlayer between commands. The static helpers write, image and objectIntent are also used by
 * ResVideoPlayerActivityTest.
 */
package com.raldelio.yiguanmap.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.util.GeneralUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Native graphics make Bitmap drawing and getPixel return real pixels, which the model checks
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResDetailActivityTest {

    /**
     * Creates parent folders and writes text as UTF-8; empty text gives a zero-length file, used
     * as a media placeholder whose playback data ShadowMediaPlayer supplies.
     */
    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /**
     * A 40×30 bitmap of one colour, saved as PNG for a .png name and otherwise as JPEG at quality
     * 90.
     */
    static void image(File f, int color) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * src names the object's folder under the data root, with a trailing slash, matching where the
     * tests write its files.
     */
    static Intent objectIntent(Class<?> cls, String id, String name, String type, String src) {
        ArObjectInfo o = new ArObjectInfo();
        o.setId(id);
        o.setName(name);
        o.setType(type);
        o.setSrc(src);
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("Object", o);
    }

    /**
     * Created lazily once per test, so successive commands reach the same mediaPlayer, as a
     * running service would.
     */
    private AudioService service;

    /** Hands the next intent the screen started to the audio service, as Android would. */
    private void toService() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioService.class.getName(), i.getComponent().getClassName());
        if (service == null) service = Robolectric.buildService(AudioService.class).create().get();
        // flags 0 and startId 1 for each command; asserting the component first ensures only audio
        // commands get here.
        service.onStartCommand(i, 0, 1);
    }

    @Test
    public void showsModelImagesTextAndPlaysAudio() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(GeneralUtils.getDataRootPath(app) + "b1/cube/");
        // A cube of 8 vertices from -1 to 1 on each axis with 6 quad faces, centred so it covers
        // the middle of the view.
        write(new File(dir, "model/Cube.dat"), "v -1 -1 -1\nv 1 -1 -1\nv 1 1 -1\nv -1 1 -1\n"
                + "v -1 -1 1\nv 1 -1 1\nv 1 1 1\nv -1 1 1\nf 1 2 3 4\nf 5 6 7 8\nf 1 2 6 5\n"
                + "f 2 3 7 6\nf 3 4 8 7\nf 4 1 5 8\n");
        image(new File(dir, "images/a.jpg"), Color.RED);
        image(new File(dir, "images/b.jpg"), Color.BLUE);
        // The Java literal holds a backslash followed by n, not a newline; the screen turns it
        // into <br/>, as checked below.
        write(new File(dir, "text/t.txt"), "立方体\\n六个面");
        File mp3 = write(new File(dir, "mp3/a.mp3"), "");
        // The empty mp3 is given a 200000 ms duration (03:20) and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(mp3)),
                new ShadowMediaPlayer.MediaInfo(200000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records every player made, so the one created only to read the duration can be checked
        // later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        ActivityController<ResDetailActivity> c = Robolectric.buildActivity(ResDetailActivity.class,
                objectIntent(ResDetailActivity.class, "b1_1", "Cube", "info", "b1/cube/")).setup();
        ResDetailActivity a = c.get();
        assertEquals("Cube", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());

        // model: loaded off the UI thread, then drawn in its container
        for (int i = 0; i < 100 && !a.modelReady; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(a.modelReady);
        FrameLayout box = a.findViewById(R.id.container_model);
        View model = box.getChildAt(0);
        assertTrue(model instanceof ModelView);
        assertEquals(View.GONE, a.findViewById(R.id.tv_model_loading).getVisibility());
        Bitmap shot = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        model.layout(0, 0, 200, 200);
        model.draw(new android.graphics.Canvas(shot));
        // The centre pixel falls inside the cube and must be drawn, while the corner at (2, 2)
        // must stay transparent.
        assertNotEquals(0, Color.alpha(shot.getPixel(100, 100)));
        assertEquals(0, Color.alpha(shot.getPixel(2, 2)));
        // full-screen panel and back
        box.getChildAt(box.getChildCount() - 1).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel_model_fullsrc).getVisibility());
        assertSame(model, ((FrameLayout) a.findViewById(R.id.container_model_fullsrc)).getChildAt(0));
        a.findViewById(R.id.iv_close_model_fullsrc).performClick();
        assertSame(model, box.getChildAt(0));

        // images: a tap opens the viewer at that image
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel_images).getVisibility());
        PicsLinearLayout pics = a.findViewById(R.id.container_images);
        assertEquals(2, pics.getChildCount());
        pics.getChildAt(1).performClick();
        // Tapping the second image must open the viewer at index 1; the URLs come comma-separated
        // and are file URIs of the saved images.
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowWebImageActivity.class.getName(), viewer.getComponent().getClassName());
        String[] urls = viewer.getStringExtra("image_urls").split(",");
        assertEquals(2, urls.length);
        assertTrue(new File(Uri.parse(urls[1]).getPath()).exists());
        ShowWebImageActivity v = Robolectric.buildActivity(ShowWebImageActivity.class, viewer).setup().get();
        assertEquals(1, ((android.support.v4.view.ViewPager) v.findViewById(R.id.vp_images)).getCurrentItem());
        assertEquals("2/2", ((TextView) v.findViewById(R.id.tv_image_index)).getText().toString());

        // text
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel_audio_text).getVisibility());
        assertTrue(shadowOf((android.webkit.WebView) a.findViewById(R.id.webView))
                .getLastLoadDataWithBaseURL().data.contains("立方体<br/>六个面"));

        // audio: started at once, progress, pause, resume, seek
        TextView time = a.findViewById(R.id.tv_autio_duration);
        assertEquals("00:00/03:20", time.getText().toString());
        // The first player only read the duration and must already be released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState()); // read for its duration only
        toService();
        assertTrue(service.mediaPlayer.isPlaying());
        // 75 s of looper time moves the clock, but the progress text arrives through posted work,
        // so real time is polled until it reads 01:15 (75 s).
        ShadowLooper.idleMainLooper(75, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && !time.getText().toString().startsWith("01:15"); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("01:15/03:20", time.getText().toString());
        ImageView play = a.findViewById(R.id.btn_play);
        // Each tap sends one command to the service; after a pause the button shows the play icon.
        play.performClick();
        toService();
        assertFalse(service.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_mp3_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        toService();
        assertTrue(service.mediaPlayer.isPlaying());
        SeekBar seek = a.findViewById(R.id.seekbar_audio);
        // The seek range equals the clip duration, so 150000 ms shows as 02:30.
        assertEquals(200000, seek.getMax());
        seek.setProgress(150000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        toService();
        ShadowLooper.idleMainLooper();
        assertEquals("02:30/03:20", time.getText().toString());

        // a second screen starts its audio: the first clip is released
        MediaPlayer first = service.mediaPlayer;
        Intent again = objectIntent(ResDetailActivity.class, "b1_1", "Cube", "info", "b1/cube/");
        Robolectric.buildActivity(ResDetailActivity.class, again).setup();
        toService();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // a playback error ends the playback: the screen shows play again, and a seek then does nothing
        shadowOf(service.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        shadowOf(service.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_mp3_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        seek.setProgress(10000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        toService();
        service.onDestroy();
        c.destroy();

        // an mp3 that cannot be prepared leaves an empty range
        File bad = write(new File(GeneralUtils.getDataRootPath(app) + "b1/bad/mp3/a.mp3"), "x");
        // setDataSource on this source throws, so the screen cannot prepare the clip and its seek
        // range stays at 0.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(bad)), new IOException("corrupt"));
        ResDetailActivity b = Robolectric.buildActivity(ResDetailActivity.class,
                objectIntent(ResDetailActivity.class, "b1_2", "Bad", "info", "b1/bad/")).setup().get();
        assertEquals(0, ((SeekBar) b.findViewById(R.id.seekbar_audio)).getMax());
    }
}
