/*
 * Keeps one app-wide radio player in static fields and starts or stops streaming. Start either
 * switches to a new channel, stopping the current player first, or, given null, resumes
 * selectedChannel unless playback is already flagged as started. It then asks
 * ClientMgr.StartSession for a stream URL. On a 200 reply it builds a MediaPlayer that plays once
 * asynchronous preparation finishes.
 */
package com.zalvovo.strmobiltv;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.zalvovo.strmobiltv.networking.Channel;
import com.zalvovo.strmobiltv.networking.OnReceiveData;
import com.zalvovo.strmobiltv.networking.StartSessionResponse;

public class RadioMgr {

    static boolean isStarted = false;
    static MediaPlayer mediaPlayer;
    static Channel selectedChannel;
    /**
     * Raised by every Start, and each reply compares its own number with it. Example: Start(A)
     * takes 1 and Start(B) takes 2, so A's late reply carrying 1 is ignored.
     */
    static int session = 0;

    public static void Start(final Context context, Channel channel) {

        if (channel != null) {
            Stop();
            selectedChannel = channel;
        } else {
            if (isStarted) return;
            else channel = selectedChannel;
        }

        isStarted = true;
        final int requested = ++session;
        ClientMgr.StartSession(new OnReceiveData<StartSessionResponse>() {
            @Override
            public void onReceive(StartSessionResponse result) {
                // Stop or a later Start can run before the session reply arrives. The cleared flag
                // or the newer session then drops the reply, so no player is created.
                if (!isStarted || requested != session) return;
                if (result != null && result.status.code == 200) {
                    try {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(context, Uri.parse(result.url));
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer player) {
                                RadioMgr.mediaPlayer.start();
                            }
                        });
                        // Preparation runs in the background and the prepared listener calls
                        // start, so playback begins only once the stream is ready.
                        mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
            }
        }, channel.id, null, null);
    }
    public static void Stop() {
        // Set flag to false
        isStarted = false;
        // Check if media player initialized
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
