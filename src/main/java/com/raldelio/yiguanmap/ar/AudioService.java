/*
 * Plays one audio file at a time in a started service, driven by the intent actions start, pause,
 * resume and seek. It reports progress by broadcasting action_send_progress with an AudioProgress
 * extra. run() sends those broadcasts on a new thread started each time playback starts, resumes
 * or finishes a seek. The shared progressing flag ends the current loop, and running ends loops
 * once the service is destroyed.
 */
package com.raldelio.yiguanmap.ar;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;

public class AudioService extends Service implements Runnable {

	/**
	 * Replaced on each start and set to null by the error listener, which is why the pause, resume
	 * and seek branches check for null.
	 */
	public MediaPlayer mediaPlayer;
	private boolean running = true;
	private boolean progressing = true;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		running = false;
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (intent.getAction().equals("action_start")) {
				try {
					String audioPath = intent.getStringExtra("AudioPath");
					// The previous player is released before a new one is created, so a second
					// start replaces the first file rather than mixing them.
					if (mediaPlayer != null) {
						mediaPlayer.release();
					}
					mediaPlayer = MediaPlayer.create(AudioService.this,
							Uri.fromFile(new File(audioPath)));
					mediaPlayer.setLooping(false);
					mediaPlayer.start();
					// On error the player is released and the field cleared, so the progress
					// loop's null check ends it. Returning false makes MediaPlayer also call the
					// completion listener.
					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer player, int what,
								int extra) {
							player.release();
							mediaPlayer = null;
							return false;
						}
					});
					mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						@Override
						public void onSeekComplete(MediaPlayer player) {
							// 播放位置设置完成时
							Intent ii = new Intent("action_send_progress");
							int position = player.getCurrentPosition();// 获得当前audio播放的位置
							ii.putExtra("AudioProgress", position);
							sendBroadcast(ii);
							// After a seek the old progress loop has already stopped through
							// progressing being false, so a new one is started while playing.
							if (player.isPlaying()) {
								progressing = true;
								Thread thread = new Thread(AudioService.this);
								thread.start();
							}
						}
					});
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							// 播放完成：停止进度线程，并发送结束信号 -1
							progressing = false;
							Intent ii = new Intent("action_send_progress");
							ii.putExtra("AudioProgress", -1);
							sendBroadcast(ii);
						}
					});
					// 启动线程，每隔一段时间向主界面发送进度
					Thread thread = new Thread(this);
					thread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equals("action_pause")) {
				if (mediaPlayer != null) {
					mediaPlayer.pause();
					// Clearing the flag ends the running progress loop; resume starts a fresh one.
					progressing = false;
				}
			} else if (intent.getAction().equals("action_resume")) {
				if (mediaPlayer != null) {
					mediaPlayer.start();
					progressing = true;
					Thread thread = new Thread(this);
					thread.start();
				}
			} else if (intent.getAction().equals("action_time_position")) {
				// The loop is stopped before seeking; onSeekComplete restarts it if the player is
				// still playing.
				progressing = false;
				int timePosition = intent.getIntExtra("TimePosition", 0);
				// Like pause and resume, a seek without a player (none started, or lost to an
				// error) does nothing.
				if (mediaPlayer != null) {
					mediaPlayer.seekTo(timePosition);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void run() {
		int currentPosition = 0;
		// The duration is read once, so the loop compares each reading against a fixed end.
		int totalTime = mediaPlayer.getDuration();
		while (running && progressing && mediaPlayer != null
				&& currentPosition < totalTime) {
			try {
				Thread.sleep(300);
				if (mediaPlayer != null)
					currentPosition = mediaPlayer.getCurrentPosition();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent("action_send_progress");
			intent.putExtra("AudioProgress", currentPosition);
			// The broadcast is also sent after an interrupted sleep, repeating the last reading.
			sendBroadcast(intent);
		}
		// -1 is sent as the progress value to signal the end when the last reading equals the
		// duration; onCompletion sends it as well, whatever the last reading was.
		if (currentPosition == totalTime) { // 播放完成
			Intent ii = new Intent("action_send_progress");
			ii.putExtra("AudioProgress", -1);
			sendBroadcast(ii);
		}
	}
}
