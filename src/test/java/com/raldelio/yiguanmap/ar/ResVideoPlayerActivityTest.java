/*
 * Robolectric test that the video screen plays its object's clip. It writes placeholder files
 * under b2/clip/ and opens the screen for an object of type mp4. It then checks that the VideoView
 * got the absolute path of video/clip.mp4 and was started.
 */
package com.raldelio.yiguanmap.ar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;


import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.util.GeneralUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResVideoPlayerActivityTest {

    @Test
    public void playsTheObjectsVideo() throws Exception {
        File dir = new File(GeneralUtils.getDataRootPath(RuntimeEnvironment.getApplication()) + "b2/clip/");
        // A few bytes stand in for the cover; only the video path matters here.
        ResDetailActivityTest.write(new File(dir, "cover.jpg"), "x");
        File mp4 = ResDetailActivityTest.write(new File(dir, "video/clip.mp4"), "");
        ResVideoPlayerActivity a = Robolectric.buildActivity(ResVideoPlayerActivity.class,
                ResDetailActivityTest.objectIntent(ResVideoPlayerActivity.class, "b2_1", "Clip", "mp4", "b2/clip/"))
                .setup().get();
        ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.vv_video));
        assertEquals(mp4.getAbsolutePath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
