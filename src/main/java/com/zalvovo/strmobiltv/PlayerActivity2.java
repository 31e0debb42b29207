/*
 * Plays the channel in PlayerActivity.SelectedChannel with ExoPlayer on a TextureView. It asks
 * ClientMgr.StartSession for a stream url, optionally inserts the stored quality prefix, and
 * chooses HLS or DASH by the path ending. onDestroy releases the player and nulls it, and the
 * callback checks for null, so a response arriving after destroy is ignored.
 */
package com.zalvovo.strmobiltv;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.TextureView;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zalvovo.strmobiltv.networking.OnReceiveData;
import com.zalvovo.strmobiltv.networking.StartSessionResponse;

public class PlayerActivity2 extends Activity {

    SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player2);
        player = ExoPlayerFactory.newSimpleInstance(this);
        TextureView view = findViewById(R.id.tvVideo);
        PlayerView playerView = findViewById(R.id.pvView);
        player.setVideoTextureView(view);
        // PlayerActivity.SelectedChannel must be set before this activity starts.
        Integer channelId = PlayerActivity.SelectedChannel.id;
        ClientMgr.StartSession(new OnReceiveData<StartSessionResponse>() {
            @Override
            public void onReceive(StartSessionResponse response) {
                if(response == null || player == null)
                    return;
                try {
                    String url = response.url;
                    // Quality prefix goes before the last path segment
                    if (ClientMgr.StreamQuality != null)
                        url = new StringBuilder(url).insert(url
                                .lastIndexOf('/') + 1, ClientMgr.StreamQuality).toString();

                    Uri uri = Uri.parse(url);
                    DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(PlayerActivity2.this,
                            Util.getUserAgent(PlayerActivity2.this, "yourApplicationName"));
                    BaseMediaSource mediaSource = null;
                    // getPath excludes the query string, so a query after the file name does not
                    // affect this choice.
                    if(uri.getPath().endsWith("m3u8"))
                        mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(uri);
                    else
                        if(uri.getPath().endsWith("mpd"))
                            mediaSource = new DashMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(uri);
                    player.prepare(mediaSource);
                    player.setPlayWhenReady(true);
                }
                catch (Exception e) {
                    // Any failure while parsing or preparing is only printed, and the player stays
                    // idle.
                    e.printStackTrace();
                }
            }
        }, channelId, null, null);
    }

    @Override
    protected void onDestroy() {
        if(player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
