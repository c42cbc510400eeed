/*
 * Plays the video of an AR object passed in the "Object" extra. It searches the object's folder
 * under the data root for the first .mp4 file and starts it with standard media controls. If no
 * video is found, only the title is shown.
 */
package com.raldelio.yiguanmap.ar;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.util.GeneralUtils;

import java.io.File;

/**
 * Plays the video of an "mp4" object: the first .mp4 file found under the object's folder.
 */
public class ResVideoPlayerActivity extends ResourceDownloadActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        initBackButton();

        // The "Object" extra is required. Without it, getName fails.
        ArObjectInfo resource = (ArObjectInfo) getIntent().getSerializableExtra("Object");
        ((TextView) findViewById(R.id.tv_video_name)).setText(resource.getName());
        File video = findVideo(new File(GeneralUtils.getDataRootPath(this) + resource.getPath()));
        if (video != null) {
            VideoView videoView = (VideoView) findViewById(R.id.vv_video);
            videoView.setMediaController(new MediaController(this));
            videoView.setVideoPath(video.getAbsolutePath());
            videoView.start();
        }
    }

    /**
     * Looks for a video one folder level at a time. It first checks the files directly in dir,
     * then searches the subfolders in the order listFiles returns them, so a video at a shallower
     * level is found before a deeper one in an earlier subfolder.
     */
    private static File findVideo(File dir) {
        File[] files = dir.listFiles();
        // A folder that is missing or cannot be read gives null instead of failing.
        if (files == null) {
            return null;
        }
        for (File file : files) {
            // The extension check ignores case, so "Clip.MP4" matches.
            if (file.isFile() && file.getName().toLowerCase().endsWith(".mp4")) {
                return file;
            }
        }
        for (File file : files) {
            File found = file.isDirectory() ? findVideo(file) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
