/*
 * Wraps one MediaPlayer so that each completion is reported to native code on the GL thread and
 * the clip is replayed from the start while loops remain. The constructor registers the wrapper as
 * the player's completion listener.
 */
package com.drarovex.media;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.util.Log;

import com.drarovex.utils.ThreadUtils;

class MediaPlayerItem implements OnCompletionListener {
	private static String TAG = "MediaPlayerItem";

	MediaPlayer player;
	int loops;
	int id;

	int delegate = 0;

	boolean suspended = false;

	public MediaPlayerItem(int audioID, MediaPlayer mp, int loops, int delegate) {
		this.player = mp;
		this.loops = loops;
		this.id = audioID;
		this.delegate = delegate;
		player.setOnCompletionListener(this);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.v(TAG, "Verde MediaPlayerItem got onCompletion for id:" + id
				+ " loop:" + loops);
		if (delegate != 0) {
			ThreadUtils.runOnGlThread(new Runnable() {
				@Override
				public void run() {
					nativeOnComplete(delegate);
				}
			});
		}
		// Example: loops 2 plays the clip three times. Two completions restart it, and the third
		// finds loops at 0 and stops.
		if (loops > 0) {
			Log.v(TAG, "Looping id:" + id + " back to start.");
			--loops;
			player.seekTo(0);
			player.start();
		}
	}

	public native void nativeOnComplete(int delegate);
}
