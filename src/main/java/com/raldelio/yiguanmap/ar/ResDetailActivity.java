/*
 * Shows the content stored for one object under the app's data root: a 3D model loaded on a
 * background thread, a gallery of JPG images, the first listed TXT file rendered in a WebView, and
 * the first listed MP3 played by AudioService. onCreate reads the object from the intent, lets
 * readIntentExtras narrow its path to a sub-folder, then bindViews loads every section and starts
 * playback before bindListeners wires the controls. Playback is driven by intents to AudioService
 * with the actions action_start, action_pause, action_resume and action_time_position, and
 * progress returns through the action_send_progress broadcast that progressReceiver applies to the
 * seek bar, time label and play button. onDestroy unregisters the receiver and stops the service
 * only when onCreate finished.
 */
package com.raldelio.yiguanmap.ar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.render.ModelLoader;
import com.raldelio.yiguanmap.util.AppUtils;
import com.raldelio.map.mobile.mapengine.projection.DisplayUtil;
import com.raldelio.yiguanmap.util.GeneralUtils;
import com.raldelio.yiguanmap.download.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ResDetailActivity extends ResourceDownloadActivity {
    private ArObjectInfo resObject;

    /**
     * Created on the loader thread; modelReady becomes true only on the UI thread after the model
     * view has been added.
     */
    public ModelLoader modelLoader = null;
    public boolean modelReady = false;

    private FrameLayout modelContainer;
    private TextView modelLoadingText;
    private ModelView modelView;
    private TextView audioTextView;
    /**
     * Alternates between 4 and Integer.MAX_VALUE when the text title is tapped; it starts
     * unlimited.
     */
    private int maxLines = Integer.MAX_VALUE;
    private TextView audioDurationText;
    private ImageView playButton;
    private SeekBar audioSeekBar;

    private View fullscreenPanel;
    private FrameLayout fullscreenContainer;

    /**
     * Flipped by the button handlers as soon as an intent is sent, and cleared by the
     * end-of-playback broadcast.
     */
    private boolean isPlaying = false;

    /**
     * Track length in milliseconds read in loadAudio; stays 0 when no MP3 is found or MediaPlayer
     * cannot open it.
     */
    private int audioDuration = 0;
    private String audioPath;

    /**
     * True only when the intent carried a Code, which also enables the cover image in loadImages.
     */
    private boolean hasCover = false;
    /**
     * Set at the end of onCreate so onDestroy unregisters the receiver and stops the service only
     * after setup completed.
     */
    private boolean created = false;

    // 播放进度的广播接收器
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A progress of -1 marks the end of playback: the bar returns to 0 and the button
            // shows play; any other value is a position in milliseconds, and a missing extra reads
            // as 0.
            if (intent.getAction().equals("action_send_progress")) {
                int progress = intent.getIntExtra("AudioProgress", 0);
                if (progress != -1) {
                    audioSeekBar.setProgress(progress);
                    audioDurationText.setText(formatTime(progress, audioDuration));
                } else {
                    audioSeekBar.setProgress(0);
                    playButton.setImageResource(R.drawable.ic_mp3_play);
                    isPlaying = false;
                }
            }
        }
    };

    /**
     * Formats as MM:SS/MM:SS with truncating division; for 75500 ms of 200000 ms it gives
     * 01:15/03:20. Minutes are not wrapped into hours, so 3700000 ms prints 61:40.
     */
    private String formatTime(int playPosition, int duration) {
        int theMinute = playPosition / 1000 / 60;
        int theSecond = (playPosition / 1000) % 60;
        int totalMinute = duration / 1000 / 60;
        int totalSecond = (duration / 1000) % 60;
        return String.format("%02d", theMinute) +
                ":" + String.format("%02d", theSecond) + "/" +
                String.format("%02d", totalMinute) +
                ":" + String.format("%02d", totalSecond);
    }

    /**
     * With a Code extra the path gains that code as a sub-folder, so objects/ with code 12 becomes
     * objects/12/, and the name is replaced by the Name extra; this must run before bindViews,
     * which builds every file path from them.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        String code = intent.getStringExtra("Code");
        if (code != null) {
            String name = intent.getStringExtra("Name");
            resObject.setPath(resObject.getPath() + code + "/");
            resObject.setName(name);
            this.hasCover = true;
        }
    }

    private void bindViews() {
        modelContainer = (FrameLayout) findViewById(R.id.container_model);
        modelLoadingText = (TextView) findViewById(R.id.tv_model_loading);
        audioTextView = (TextView) findViewById(R.id.tv_audio_text);
        audioTextView.setMaxLines(maxLines);
        audioDurationText = (TextView) findViewById(R.id.tv_autio_duration);
        playButton = (ImageView) findViewById(R.id.btn_play);
        audioSeekBar = (SeekBar) findViewById(R.id.seekbar_audio);
        audioSeekBar.setProgress(70);

        fullscreenPanel = findViewById(R.id.panel_model_fullsrc);
        fullscreenContainer = (FrameLayout) findViewById(R.id.container_model_fullsrc);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(resObject.getName());
        TextView tvObjectName = (TextView) findViewById(R.id.tv_object_name);
        tvObjectName.setText(resObject.getName());

        // loadAudio must run before startAudio because it sets the audioPath that startAudio
        // sends.
        loadModel();
        loadImages();
        loadText();
        loadAudio();

        startAudio();

        // The receiver stays registered until onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_send_progress");
        registerReceiver(progressReceiver, filter);
    }

    private void bindListeners() {
        initBackButton();
        findViewById(R.id.tv_autio_text_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the transcript between four lines and unlimited, then applies the limit
                // and requests layout.
                if (maxLines == 4) {
                    maxLines = Integer.MAX_VALUE;
                } else {
                    maxLines = 4;
                }
                audioTextView.setMaxLines(maxLines);
                audioTextView.requestLayout();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and isPlaying flip immediately, without waiting for the service.
                if (isPlaying) {
                    pauseAudio();
                } else {
                    resumeAudio();
                }
            }
        });

        findViewById(R.id.iv_close_model_fullsrc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the model view back from the full-screen container to index 0 of the
                // inline container, keeping it under the full-screen button added after it.
                fullscreenPanel.setVisibility(View.GONE);
                fullscreenContainer.removeView(modelView);
                modelContainer.addView(modelView, 0);
            }
        });

        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the final position is sent, when the drag ends; the bar's range is the
                // track length in milliseconds, so its progress is a time in milliseconds for the
                // service.
                Intent intent = new Intent(ResDetailActivity.this, AudioService.class);
                intent.setAction("action_time_position");
                intent.putExtra("TimePosition", seekBar.getProgress());
                startService(intent);
            }
        });
    }

    private void loadModel() {
        // The model loads only if model/<name>.dat exists; the loader is then given the model
        // folder path plus the name, without the extension.
        String modelPath = GeneralUtils.getDataRootPath(this) +
                resObject.getPath() + "model/" + resObject.getName() + ".dat";
        if (new File(modelPath).exists()) {
            modelContainer.setVisibility(View.VISIBLE);
            // Cleared before the thread starts so the flag stays false throughout loading.
            modelReady = false;

            new Thread () {
                @Override
                public void run() {
                    try {
                        String modelDirPath = GeneralUtils.getDataRootPath(ResDetailActivity.this) +
                                resObject.getPath() + "/model/" + resObject.getName();
                        // Loading runs off the UI thread, views are created back on it, and any
                        // exception finishes the activity.
                        modelLoader = new ModelLoader();
                        modelLoader.load(ResDetailActivity.this, modelDirPath);
                        modelLoader.setScale(15f);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                modelLoadingText.setVisibility(View.GONE);
                                modelView = new ModelView(ResDetailActivity.this);
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT);
                                // Added at index 0 so the full-screen button added below is drawn
                                // on top.
                                modelContainer.addView(modelView, 0, params);

                                ImageView fullscreenView = new ImageView(ResDetailActivity.this);
                                FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                llp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                                int margin = DisplayUtil.dpToPx(ResDetailActivity.this, 10f);
                                llp.setMargins(margin, margin, margin, margin);
                                fullscreenView.setLayoutParams(llp);
                                fullscreenView.setImageResource(R.drawable.ic_fullsrc);
                                fullscreenView.setScaleType(ImageView.ScaleType.MATRIX);
                                // Moves the model view into the full-screen panel; the close
                                // button moves it back.
                                fullscreenView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        fullscreenPanel.setVisibility(View.VISIBLE);
                                        modelContainer.removeView(modelView);
                                        fullscreenContainer.addView(modelView);
                                    }
                                });

                                modelContainer.addView(fullscreenView);

                                modelReady = true;
                            }
                        });
                    } catch (Exception ex) {
                        Logger.verbose(ex.toString());
                        ex.printStackTrace();

                        finish();
                    }
                }
            }.start();

        }
    }

    private void loadImages() {
        String imageList = "";
        // The cover image in cover/, when present and the activity was opened with a Code, becomes
        // the first gallery entry.
        if (hasCover) {
            File file = new File(GeneralUtils.getDataRootPath(this) +
                    resObject.getPath() + "cover/轮廓图.jpg");
            if (file.exists()) {
                imageList = GeneralUtils.getDataRootPath(this) +
                        resObject.getPath() + "cover/轮廓图.jpg,";
            }
        }

        String imagesPath = GeneralUtils.getDataRootPath(this) +
                resObject.getPath() + "images/";
        String strFileType = "";
        File listFile = new File(imagesPath);
        if (listFile.exists()) {
            // Each file whose text after the last dot is jpg in any case is appended with a
            // trailing comma, and a name without a dot is compared whole; order follows listFiles,
            // which guarantees none.
            File[] lstFiles = listFile.listFiles();
            for (File lstFile : lstFiles) {
                strFileType = lstFile.getName().substring(
                        lstFile.getName().lastIndexOf(".") + 1);
                if (strFileType.toLowerCase().equals("jpg")) {
                    imageList += imagesPath + lstFile.getName() + ",";
                }
            }
        }

        // The last comma is dropped, and the gallery panel is shown only when at least one image
        // was found.
        if (!imageList.equals("")) {
            imageList = imageList.substring(0, imageList.length() - 1);
            LinearLayout panelImages = (LinearLayout) findViewById(R.id.panel_images);
            panelImages.setVisibility(View.VISIBLE);
            PicsLinearLayout scrollHorizontalView = (PicsLinearLayout) findViewById(R.id.container_images);
            scrollHorizontalView.loadImages(imageList, 0);
        }
    }

    private void loadText() {
        String txtFile = "";
        String textPath = GeneralUtils.getDataRootPath(this) +
                resObject.getPath() + "text/";
        File listFile = new File(textPath);
        if (listFile.exists()) {
            File[] lstFiles = listFile.listFiles();
            // Only the first listed file ending in txt is used.
            for (File lstFile : lstFiles) {
                String strFileType = lstFile.getName().substring(
                        lstFile.getName().lastIndexOf(".") + 1);
                if (strFileType.toLowerCase().equals("txt")) {
                    txtFile = lstFile.getAbsolutePath();
                    break;
                }
            }
        }
        if (!txtFile.equals("")) {
            LinearLayout panelAudioText = (LinearLayout) findViewById(R.id.panel_audio_text);
            if (panelAudioText != null) {
                panelAudioText.setVisibility(View.VISIBLE);
            }
            try {
                BufferedReader reader = new BufferedReader(new FileReader(txtFile));
                StringBuilder contentBuilder = new StringBuilder();
                String strLine;
                // Lines are joined without separators, so a literal backslash followed by n in the
                // text, not a real line break, is what becomes a <br/>.
                while ((strLine = reader.readLine()) != null) {
                    contentBuilder.append(strLine);
                }
                reader.close();

                String allText = contentBuilder.toString().replace("\\n", "<br/>");
                WebView webView = (WebView) findViewById(R.id.webView);
                // Consuming long clicks stops the WebView's own long-press handling.
                webView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });
                AppUtils.loadHtml(webView, allText, 14, "#666666", "#FFFFFF");
            } catch (Exception ex) {
                Logger.verbose(ex.toString());
            }
        }
    }

    private void loadAudio() {
        // This local shadows the field, which is assigned only when an MP3 is found.
        String audioPath = "";
        String mp3Path = GeneralUtils.getDataRootPath(this) +
                resObject.getPath() + "mp3/";
        File listFile = new File(mp3Path);
        if (listFile.exists()) {
            File[] lstFiles = listFile.listFiles();
            for (File lstFile : lstFiles) {
                String strFileType = lstFile.getName().substring(
                        lstFile.getName().lastIndexOf(".") + 1);
                if (strFileType.toLowerCase().equals("mp3")) {
                    audioPath = lstFile.getAbsolutePath();
                    break;
                }
            }
        }

        if (!audioPath.equals("")) {
            this.audioPath = audioPath;
            // This MediaPlayer is used only to read the duration, which sets the seek bar's range
            // in milliseconds; a file that cannot be prepared gives no player and a zero range.
            MediaPlayer mediaPlayer = MediaPlayer.create(this, Uri.fromFile(new File(audioPath)));
            if (mediaPlayer != null) {
                audioDuration = mediaPlayer.getDuration();
                mediaPlayer.release();
            }
            audioSeekBar.setMax(audioDuration);
            audioDurationText.setText(formatTime(0, audioDuration));
        }
    }

    /**
     * Sends the path kept by loadAudio and marks playback as running without waiting for the
     * service.
     */
    private void startAudio() {
        Intent intent = new Intent(this, AudioService.class);
        intent.setAction("action_start");
        intent.putExtra("AudioPath", audioPath);
        startService(intent);

        playButton.setImageResource(R.drawable.ic_mp3_panse);
        isPlaying = true;
    }

    private void pauseAudio() {
        Intent intent = new Intent(this, AudioService.class);
        intent.setAction("action_pause");
        startService(intent);

        playButton.setImageResource(R.drawable.ic_mp3_play);
        isPlaying = false;
    }

    private void resumeAudio() {
        Intent intent = new Intent(this, AudioService.class);
        intent.setAction("action_resume");
        startService(intent);

        playButton.setImageResource(R.drawable.ic_mp3_panse);
        isPlaying = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_res_detail);

        resObject = (ArObjectInfo) getIntent().getSerializableExtra("Object");

        readIntentExtras();
        bindViews();
        bindListeners();

        created = true;
    }

    @Override
    protected void onDestroy() {
        // Stops the audio service when the screen goes away, so playback does not outlive it.
        if (created) {
            unregisterReceiver(progressReceiver);

            Intent intent = new Intent(this, AudioService.class);
            stopService(intent);
        }
        super.onDestroy();
    }
}
