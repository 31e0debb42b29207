/*
 * Plays a live channel, a catch-up showtime or a VOD show, using ExoPlayer or the platform
 * MediaPlayer as chosen by the static isExoPlayer flag. Callers pick what to play through the
 * startPlayerActivity overloads, which set static selection fields. onResume then calls play(),
 * which fills the info texts, asks ClientMgr.StartSession for a stream URL and hands that URL to
 * the active player. A bottom info panel (llInfo) is moved by taps, flings and a five-second
 * auto-close, and two SliderHelper side panels hold the EPG (left) and the channel list (right),
 * with only one open at a time. A 900 ms Timer drives update() on the UI thread to move the
 * progress bar while the panel is open; onPause stops the timer and the player, and onDestroy
 * releases the player.
 */
package com.zalvovo.strmobiltv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zalvovo.strmobiltv.networking.Channel;
import com.zalvovo.strmobiltv.networking.ChannelListResponse;
import com.zalvovo.strmobiltv.networking.EPGListResponse;
import com.zalvovo.strmobiltv.networking.ImageAsyncTask;
import com.zalvovo.strmobiltv.networking.OnReceiveData;
import com.zalvovo.strmobiltv.networking.Showtime;
import com.zalvovo.strmobiltv.networking.StartSessionResponse;
import com.zalvovo.strmobiltv.networking.VODShow;
import com.zalvovo.strmobiltv.widget.SliderHelper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends AppCompatActivity {
    /**
     * Chooses the playback backend. onCreate creates only the matching player, so this must not
     * change while an instance is alive: the seek, audio, pause and lifecycle code use whichever
     * player it currently names.
     */
    public static boolean isExoPlayer = true;
    /**
     * When set, the next back press only clears this flag; otherwise the back press also requests
     * portrait orientation and clears the image file cache.
     */
    static boolean DontChangeOrientation = false;

    /**
     * play() checks these in a fixed order: SelectedShowtime, then SelectedChannel, then
     * SelectedVODShow. Whichever is set first in that order decides what is streamed.
     */
    static Channel SelectedChannel = null;
    /**
     * A catch-up showtime picked from the EPG. While it is set, play() requests it by
     * catchupShowId, and update() drives the progress bar from the player's own position and
     * duration.
     */
    static Showtime SelectedShowtime = null;
    /**
     * When true together with a channel, play() sends catchupID -1 along with the channel id, and
     * update() treats playback like a showtime: progress comes from the player and seeking is
     * allowed.
     */
    static boolean IsCatchupPlay = false;
    /**
     * A VOD show. onCreate also hides both side panels when it is set, since a VOD show has no EPG
     * or channel list.
     */
    static VODShow SelectedVODShow = null;

    /**
     * Exists only when isExoPlayer is false. It is created in onCreate, reset before each new
     * session in play(), and stopped, released and nulled in onDestroy.
     */
    MediaPlayer mediaPlayer;

    ChannelAdapter channelAdapter;
    TextureView tvVideo;
    TextView tvDate;
    ListView lvChannels;
    RecyclerView rvEPG;
    LinearLayout llDescription;
    LinearLayout llInfo;
    LinearLayout llInfoFirstPart;
    TextView tvTitle;
    TextView tvShortDescription;
    TextView tvDescription;
    SeekBar sbProgress;
    Switch sAudio;
    Switch s43169;
    SliderHelper shLeft;
    SliderHelper shRight;
    Button btnSubtitle;
    Button btnLive;
    Button btnCatchupPlay;
    Button btnPlayPause;
    Timer timer;
    View vVideo;
    /**
     * Index of the ExoPlayer audio renderer that has exactly two track groups. It is found in the
     * STATE_READY listener and used when the audio switch flips.
     */
    int rendererIndex = 0;
    /**
     * Becomes true once the user touches the aspect switch. After that, automatic aspect detection
     * from the video size no longer applies.
     */
    boolean isUserChangedS43169 = false;
    /**
     * With ExoPlayer these are track-group indices within renderer rendererIndex; with MediaPlayer
     * they are indices into getTrackInfo(). Switch off selects track 1 and switch on selects track
     * 2; both stay -1 until tracks are found.
     */
    int  audioTrackId1 = -1;
    int  audioTrackId2 = -1;
    /**
     * The panel starts on screen, so this starts true. A root click toggles it, and closeInfo
     * clears it.
     */
    boolean isInfoOpened = true;
    /**
     * True when llInfo is raised to translation 0, showing the full description rather than only
     * its top part.
     */
    boolean isDetailOpened = false;
    boolean infoInited = false;
    /**
     * -1 plays the channel's main stream; any other value indexes SelectedChannel.subs, and play()
     * then requests that entry's id instead of the channel id.
     */
    int subTitleIndex = -1;
    /**
     * Last height seen for llDescription. The layout listener repositions llInfo only when this
     * value changes.
     */
    int llDescriptionHeight = 0;
    /**
     * Day offset from today for the EPG list. The arrow buttons shift it, and play() resets it to
     * 0.
     */
    int epgDay = 0;

    DefaultTrackSelector trackSelector;
    SimpleExoPlayer exoPlayer;
    /**
     * The pending auto-close task posted on llInfo. It is kept so postClose can cancel it before
     * posting a new one.
     */
    Runnable closeRunnable;

    /**
     * Does nothing when MainActivity.CheckMobileDataEnabled returns false. Otherwise it clears the
     * showtime, VOD and catch-up selection so play() takes the live-channel branch. The selection
     * travels in static fields, not intent extras, and the new instance reads them in play().
     */
    public static void startPlayerActivity(Activity activity, Channel channel) {
        if (MainActivity.CheckMobileDataEnabled(activity) == false) {
            return;
        }

        PlayerActivity.SelectedChannel = channel;
        PlayerActivity.SelectedShowtime = null;
        PlayerActivity.SelectedVODShow = null;
        PlayerActivity.IsCatchupPlay = false;
        activity.startActivity(new Intent(activity, PlayerActivity.class));
    }

    /**
     * Sets both channel and showtime. play() checks the showtime first, so the showtime's catch-up
     * stream is played, while the channel still supplies the EPG list.
     */
    public static void startPlayerActivity(Activity activity, Channel channel, Showtime showtime) {
        if (MainActivity.CheckMobileDataEnabled(activity) == false) {
            return;
        }

        PlayerActivity.SelectedChannel = channel;
        PlayerActivity.SelectedShowtime = showtime;
        PlayerActivity.SelectedVODShow = null;
        PlayerActivity.IsCatchupPlay = false;
        activity.startActivity(new Intent(activity, PlayerActivity.class));
    }

    /**
     * Clears the channel so play() takes the VOD branch.
     */
    public static void startPlayerActivity(Activity activity, VODShow vodshow)
    {
        if (MainActivity.CheckMobileDataEnabled(activity) == false) {
            return;
        }
        PlayerActivity.SelectedChannel = null;
        PlayerActivity.SelectedShowtime = null;
        PlayerActivity.SelectedVODShow = vodshow;
        PlayerActivity.IsCatchupPlay = false;
        activity.startActivity(new Intent(activity, PlayerActivity.class));
    }

    @Override
    public void onBackPressed() {
        // The base call finishes the activity before the orientation request and the cache clear
        // run.
        super.onBackPressed();
        if (DontChangeOrientation) {
            DontChangeOrientation = false;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ImageAsyncTask.ClearFileCache();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        ClientMgr.CurrentActivity = this;

        tvVideo = findViewById(R.id.tvVideo);

        // The track selector is kept in a field because the audio switch later overrides the audio
        // selection through it. Video renders into the tvVideo TextureView.
        if (isExoPlayer) {
            trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory());
            DefaultTrackSelector.Parameters params = new DefaultTrackSelector.ParametersBuilder().build();
            trackSelector.setParameters(params);

            exoPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
            exoPlayer.setVideoTextureView(tvVideo);

            exoPlayer.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // The scan runs again on every STATE_READY, including the one after
                    // rebuffering, and rewrites the switch labels each time. Example: if audio
                    // renderer 1 has groups [A, B], then rendererIndex=1, audioTrackId1=0 with off
                    // text from A's first format, and audioTrackId2=1 with on text from B's first
                    // format. Because every group is counted, trackCount is always index+1.
                    if (playbackState == Player.STATE_READY) {
                        // Find an audio renderer with exactly two track groups and offer them on the audio switch
                        for (int r = 0; r < trackSelector.getCurrentMappedTrackInfo().getRendererCount(); r++) {
                            if (exoPlayer.getRendererType(r) == C.TRACK_TYPE_AUDIO && trackSelector.getCurrentMappedTrackInfo().getTrackGroups(r).length == 2) {
                                rendererIndex = r;
                                int trackCount = 0;
                                for (int index = 0; index < trackSelector.getCurrentMappedTrackInfo().getTrackGroups(r).length; index++) {
                                    TrackGroup trackGroup = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(r).get(index);
                                    trackCount++;
                                    if (trackCount == 1) {
                                        audioTrackId1 = index;
                                        sAudio.setTextOff(trackGroup.getFormat(0).language);
                                    } else if (trackCount == 2) {
                                        audioTrackId2 = index;
                                        sAudio.setTextOn(trackGroup.getFormat(0).language);
                                    }
                                    // The switch only becomes visible here, once such a renderer
                                    // is found; play() hides it again at each start.
                                    sAudio.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            });
        } else {
            // MediaPlayer path: the video surface is attached when the TextureView's
            // SurfaceTexture becomes available and detached when it is destroyed. Both callbacks
            // skip the player once onDestroy has nulled it.
            mediaPlayer = new MediaPlayer();

            tvVideo.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    if (mediaPlayer != null) {
                        mediaPlayer.setSurface(new Surface(surface));
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    if (mediaPlayer != null) {
                        mediaPlayer.setSurface(null);
                    }
                    // Returning false tells the TextureView not to release the SurfaceTexture
                    // itself after this callback.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });
        }

        tvDate = findViewById(R.id.tvDate);

        lvChannels = findViewById(R.id.lvChannels);
        // A short-form channel list for the right panel. A click maps the row position straight
        // into ClientMgr.GlobalChannels, so the rows must follow that array's order.
        channelAdapter = new ChannelAdapter(this, false);
        channelAdapter.isShort = true;
        lvChannels.setAdapter(channelAdapter);
        lvChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a channel drops any showtime, subtitle choice and catch-up, so play()
                // streams the new channel live; the panel is then closed.
                PlayerActivity.SelectedChannel = ClientMgr.GlobalChannels[position];
                PlayerActivity.SelectedShowtime = null;
                subTitleIndex = -1;
                PlayerActivity.IsCatchupPlay = false;
                play();
                closeInfo();
            }
        });

        rvEPG = findViewById(R.id.rvEPG);
        rvEPG.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        rvEPG.addItemDecoration(new DividerItemDecoration(getApplicationContext(), LinearLayoutManager.VERTICAL));

        llInfo = findViewById(R.id.llInfo);

        llDescription = findViewById(R.id.llDescription);
        // Keeps llInfo's offset in step with the description height. When open and not in detail
        // mode, the panel is pushed down by that height so only its top part shows; when closed,
        // it is pushed down by its own height so it leaves the screen. The listener runs on every
        // layout pass but acts only when the height has changed.
        llDescription.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (llDescriptionHeight != llDescription.getHeight()) {
                    llDescriptionHeight = llDescription.getHeight();
                    if (isInfoOpened && !isDetailOpened) {
                        llInfo.setTranslationY(llDescription.getHeight());
                    } else if (!isDetailOpened) {
                        llInfo.setTranslationY(llInfo.getHeight());
                    }
                }
            }
        });

        llInfoFirstPart = findViewById(R.id.llInfo);
        tvTitle = findViewById(R.id.tvTitle);
        tvShortDescription = findViewById(R.id.tvShortDescription);
        tvDescription = findViewById(R.id.tvDescription);

        sbProgress = findViewById(R.id.sbProgress);
        sbProgress.setPadding(0, 0, 0, 0);
        // Progress is a percentage. A user drag seeks to that share of the duration: 25 on a
        // 3,600,000 ms stream seeks to 900,000 ms. Changes made by update() are not from the user
        // and are ignored, so they never trigger seeks. A duration that is not positive, such as
        // an unknown ExoPlayer duration, skips seeking.
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser == false) {
                    return;
                }
                if (isExoPlayer) {
                    long total = exoPlayer.getDuration();
                    if (total > 0) {
                        exoPlayer.seekTo((long) (progress * 0.01 * total));
                    }
                } else {
                    int total = mediaPlayer.getDuration();
                    if (total > 0) {
                        mediaPlayer.seekTo((int) (progress * 0.01f * total));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sAudio = findViewById(R.id.sAudio);
        sAudio.setVisibility(View.GONE);
        // On selects group 2 and off selects group 1. ExoPlayer gets a selection override on
        // rendererIndex that forces track 0 of the chosen group; MediaPlayer selects the
        // track-info index directly.
        sAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isExoPlayer) {
                    TrackGroupArray trackGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(rendererIndex);
                    DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
                    int audioTrackId = isChecked ? audioTrackId2 : audioTrackId1;
                    DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(audioTrackId, 0);
                    builder.setSelectionOverride(rendererIndex, trackGroups, override);
                    trackSelector.setParameters(builder);
                } else {
                    int audioTrackId = isChecked ? audioTrackId2 : audioTrackId1;
                    mediaPlayer.selectTrack(audioTrackId);
                }
            }
        });

        s43169 = findViewById(R.id.s43169);
        // Checked means 16:9 and unchecked means 4:3, applied to the TextureView size through
        // setAspectRatio.
        s43169.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // After a user change, onVideoSizeChanged no longer changes the aspect ratio.
                isUserChangedS43169 = true;
                setAspectRatio(b);
            }
        });

        btnSubtitle = findViewById(R.id.btnSubtitle);
        // Cycles -1 → 0 → 1 … → last → -1. The first tap only activates the button, because play()
        // has already labelled it with subs[0].code. Later taps show the new index's code;
        // stepping past the end returns to -1, restores the subs[0] label and deactivates the
        // button. With two subs: -1→0, 0→1, then 2 ≥ 2 gives -1. play() shows the button only when
        // subs is non-empty, which the wrap-around relies on.
        btnSubtitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subTitleIndex == -1) {
                    btnSubtitle.setActivated(true);
                    subTitleIndex = 0;
                } else {
                    subTitleIndex++;
                    if (subTitleIndex < SelectedChannel.subs.length) {
                        btnSubtitle.setText(SelectedChannel.subs[subTitleIndex].code);
                    } else {
                        subTitleIndex = -1;
                        btnSubtitle.setText(SelectedChannel.subs[0].code);
                        btnSubtitle.setActivated(false);
                    }
                }
                play();
            }
        });
        btnCatchupPlay = findViewById(R.id.btnCatchupPlay);
        btnCatchupPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles catch-up of the current channel. The button's activated look mirrors the
                // flag, and play() restarts the stream with catchupID -1 when it is on.
                IsCatchupPlay = !IsCatchupPlay;
                v.setActivated(IsCatchupPlay);
                play();
            }
        });
        btnLive = findViewById(R.id.btnLive);
        btnLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to live: drops the showtime, subtitle and catch-up but keeps
                // SelectedChannel, so play() runs the channel branch.
                PlayerActivity.SelectedShowtime = null;
                subTitleIndex = -1;
                PlayerActivity.IsCatchupPlay = false;
                play();
            }
        });

        vVideo = findViewById(R.id.vVideo);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means playing. play() sets it to true at every start, and MediaPlayer's
                // onPrepared starts playback only if it is still selected.
                v.setSelected( ! v.isSelected());
                if (isExoPlayer) {
                    if (v.isSelected()) {
                        exoPlayer.setPlayWhenReady(true);
                    } else {
                        exoPlayer.setPlayWhenReady(false);
                    }
                } else {
                    if (v.isSelected()) {
                        mediaPlayer.start();
                    } else {
                        mediaPlayer.pause();
                    }
                }
            }
        });

        llDescription.setVisibility(View.VISIBLE);

        // A root tap toggles the panel. Closing slides it off by its own height, closes both
        // sliders and their handles, and stops the progress timer. Opening slides it to the
        // description-height offset, shows the handles and restarts the timer. postClose then arms
        // the auto-close when the panel is open in its default position.
        findViewById(R.id.rlRoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInfoOpened) {
                    llInfo.animate().translationY(llInfo.getHeight());
                    isDetailOpened = false;
                    shLeft.close();
                    shLeft.closeHandle();
                    shRight.close();
                    shRight.closeHandle();
                    stopTimer();
                } else {
                    llInfo.animate().translationY(llDescription.getHeight());
                    shLeft.openHandle();
                    shRight.openHandle();
                    startTimer();
                }
                isInfoOpened = !isInfoOpened;
                postClose();
            }
        });

        final GestureDetector gd;
        // onDown returns true so the detector receives the rest of each gesture; without that, no
        // tap or fling would be reported.
        gd = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            // A tap switches between detail (translation 0) and the default offset that shows only
            // the top part.
            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                if (isDetailOpened) {
                    llInfo.animate().translationY(llDescription.getHeight());
                } else {
                    llInfo.animate().translationY(0);
                }
                isDetailOpened = !isDetailOpened;
                postClose();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {

                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A downward fling (positive velocityY) collapses detail mode, and an upward or
                // zero-velocity fling expands it.
                if (velocityY > 0) {
                    llInfo.animate().translationY(llDescription.getHeight());
                    isDetailOpened = false;
                } else {
                    llInfo.animate().translationY(0);
                    isDetailOpened = true;
                }
                postClose();
                return true;
            }
        });

        // Touches on the panel's top part go to the gesture detector, and its return value decides
        // whether the touch is consumed.
        llInfoFirstPart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gd.onTouchEvent(event);
            }
        });

        if (isExoPlayer == false) {
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Hides the loading overlay that play() shows, once the first video frame
                    // renders.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        vVideo.setVisibility(View.GONE);
                    }

                    // Counts audio entries across all tracks, and the first two become the switch
                    // options. This runs on every info event, so the values are rewritten each
                    // time.
                    int trackCount = 0;
                    MediaPlayer.TrackInfo[] trackInfo = mp.getTrackInfo();
                    for (int index = 0; index < trackInfo.length; index++) {
                        if (trackInfo[index].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                            trackCount++;
                            if (trackCount == 1) {
                                audioTrackId1 = index;
                                sAudio.setTextOff(trackInfo[index].getLanguage());
                            } else if (trackCount == 2) {
                                audioTrackId2 = index;
                                sAudio.setTextOn(trackInfo[index].getLanguage());
                            }
                        }
                    }

                    // The switch appears only when there are exactly two audio tracks. setChecked
                    // mirrors the current selection; if that changes the state, the switch
                    // listener re-selects the same track.
                    if (trackCount == 2) {
                        int selected = mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
                        if (selected != -1) {
                            sAudio.setChecked(selected == audioTrackId2);
                        }
                        sAudio.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // Automatic mode runs only until the user touches the switch. 1280x720 gives
                    // 1.778, within 0.1 of 16/9, so 16:9; 640x480 gives 1.333, so 4:3. A zero
                    // height gives a non-finite ratio, which fails the test and falls back to 4:3.
                    if (isUserChangedS43169) {
                        return;
                    }
                    boolean is169 = false;
                    float ratio = (float) width / height;
                    if (Math.abs(ratio - 16f / 9f) < 0.1) {
                        is169 = true;
                    }
                    s43169.setChecked(is169);
                    // setChecked ran the switch listener above, which is no user change.
                    isUserChangedS43169 = false;
                    setAspectRatio(is169);
                }
            });
        }

        LinearLayout llLeft = findViewById(R.id.llLeft);
        RelativeLayout rlLeftHandle = findViewById(R.id.rlLeftHandle);
        // The left slider holds the EPG. Opening it closes the right slider and reloads the EPG;
        // opening or closing either slider re-arms the auto-close check.
        shLeft = new SliderHelper(llLeft, rlLeftHandle, true);
        shLeft.onSliderOpenClose = new SliderHelper.OnSliderOpenClose() {
            @Override
            public void Opening() {
                shRight.close();
                refreshEPG();
                postClose();
            }

            @Override
            public void Closed() {
                postClose();
            }
        };
        LinearLayout llRight = findViewById(R.id.llRight);
        RelativeLayout rlRightHandle = findViewById(R.id.rlRightHandle);
        // The right slider holds the channel list, and opening it closes the left slider and
        // reloads the channels.
        shRight = new SliderHelper(llRight, rlRightHandle, false);
        shRight.onSliderOpenClose = new SliderHelper.OnSliderOpenClose() {
            @Override
            public void Opening() {
                shLeft.close();
                refreshChannel();
                postClose();
            }

            @Override
            public void Closed() {
                postClose();
            }
        };

        if (SelectedVODShow != null) { // vod play
            llLeft.setVisibility(View.GONE);
            llRight.setVisibility(View.GONE);
        }

        // The panel starts open, so the progress timer starts with it.
        startTimer();
    }

    /**
     * Cancels any pending auto-close, then schedules a new one five seconds later if the panel is
     * open in its default position and no slider is open. The condition is checked again when the
     * task runs, because state can change without another postClose call. Since each interaction
     * calls this, the five seconds count from the last interaction.
     */
    public void postClose() {
        if (closeRunnable != null) {
            llInfo.removeCallbacks(closeRunnable);
            closeRunnable = null;
        }
        if (isInfoOpened && isDetailOpened == false && shLeft.isOpened == false && shRight.isOpened == false) {
            closeRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isInfoOpened && isDetailOpened == false && shLeft.isOpened == false && shRight.isOpened == false) {
                        closeInfo();
                    }
                }
            };
            llInfo.postDelayed(closeRunnable, 5 * 1000);
        }
    }

    /**
     * Does nothing when the panel is already closed. It takes the same steps as closing by a root
     * tap but always ends closed; the auto-close and the channel pick use it.
     */
    public void closeInfo() {
        if (isInfoOpened) {
            llInfo.animate().translationY(llInfo.getHeight());
            isDetailOpened = false;
            shLeft.close();
            shLeft.closeHandle();
            shRight.close();
            shRight.closeHandle();
            stopTimer();
            isInfoOpened = false;
        }
    }

    /**
     * The null check keeps a single timer. The first tick runs at once and then every 900 ms.
     * TimerTask runs on the timer's own thread, so update() is posted to the UI thread, where
     * views and players may be touched.
     */
    public void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            update();
                        }
                    });
                }
            }, 0, 900);

        }
    }

    /**
     * Works in two modes. For a showtime or catch-up, progress is position*100/duration and the
     * bar is enabled for seeking: 1,200,000 of 4,800,000 ms gives 25. A duration that is not
     * positive leaves the bar unchanged. For live channels, progress is the first showtime's
     * elapsed share from Utils.CalcProgressBar, clamped to 0–100, and the bar is disabled.
     */
    public void update() {
        if (PlayerActivity.SelectedShowtime != null || PlayerActivity.IsCatchupPlay == true) {
            long total;
            if (isExoPlayer) {
                total = exoPlayer.getDuration();
            } else {
                total = mediaPlayer.getDuration();
            }
            if (total > 0) {
                int current;
                if (isExoPlayer) {
                    current = (int) exoPlayer.getCurrentPosition();
                } else {
                    current = mediaPlayer.getCurrentPosition();
                }
                sbProgress.setProgress((int) ((current * 100) / total));
                sbProgress.setEnabled(true);
            }
        } else {
            if (PlayerActivity.SelectedChannel != null && PlayerActivity.SelectedChannel.showtimes != null && PlayerActivity.SelectedChannel.showtimes.length > 0) {
                Showtime showtime = PlayerActivity.SelectedChannel.showtimes[0];
                int progressPercent = Utils.CalcProgressBar(showtime.getStartDate(), showtime.getEndDate());
                if (progressPercent > 100) {
                    progressPercent = 100;
                }
                if (progressPercent < 0) {
                    progressPercent = 0;
                }
                sbProgress.setProgress(progressPercent);
                sbProgress.setEnabled(false);
            }
        }
    }

    /**
     * cancel stops future ticks, purge drops the cancelled tasks, and clearing the field lets
     * startTimer create a new timer.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    class EPGViewHolder extends RecyclerView.ViewHolder {
        TextView tvShowtimeDate;
        TextView tvShowtimeTitle;
        TextView tvShowtimeSubTitle;
        TextView tvDescription;
        Button btnPlay;
        Button btnAlarm;
        ImageView ivMoviePicture;

        public EPGViewHolder(View itemView) {
            super(itemView);
            this.tvShowtimeDate = itemView.findViewById(R.id.tvShowtimeDate);
            this.tvShowtimeTitle = itemView.findViewById(R.id.tvShowtimeTitle);
            this.tvShowtimeSubTitle = itemView.findViewById(R.id.tvShowtimeSubTitle);
            this.tvDescription = itemView.findViewById(R.id.tvDescription);
            this.btnPlay = itemView.findViewById(R.id.btnPlay);
            this.btnAlarm = itemView.findViewById(R.id.btnAlarm);
            ivMoviePicture = itemView.findViewById(R.id.ivMoviePicture);
        }

        /**
         * Chooses the row's action. A catch-up showtime gets a play button unless it is the
         * current one. A non-catch-up showtime that can take an alarm gets an alarm toggle,
         * selected when AlarmMgr.alarms holds its id. Any other showtime gets neither. Listeners
         * are set again at each bind because holders are recycled across rows.
         */
        public void BindShowtime(Channel channel, Showtime showtime) {
            tvShowtimeDate.setText(showtime.getTimeRange());
            tvShowtimeTitle.setText(showtime.title);
            tvShowtimeSubTitle.setText("");
            tvDescription.setText(showtime.filmHighlight);

            if (showtime.hasCatchup()) {
                if (showtime.isCurrent()) {
                    btnPlay.setVisibility(View.GONE);
                } else {
                    btnPlay.setVisibility(View.VISIBLE);
                    btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Plays this showtime's catch-up stream; clearing subtitle and
                            // catch-up state keeps play() on the showtime branch.
                            PlayerActivity.SelectedShowtime = showtime;
                            subTitleIndex = -1;
                            PlayerActivity.IsCatchupPlay = false;
                            play();
                        }
                    });
                }
                btnAlarm.setVisibility(View.GONE);
            } else {
                if (showtime.canAlarm()) { // EPG
                    btnPlay.setVisibility(View.GONE);
                    btnAlarm.setVisibility(View.VISIBLE);
                    btnAlarm.setSelected(AlarmMgr.alarms.containsKey(showtime.id));
                    btnAlarm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The selected look is flipped locally, and the next bind reads it
                            // again from AlarmMgr.alarms.
                            view.setSelected( ! view.isSelected());
                            AlarmMgr.add(channel.id, channel.logoHiRes, showtime);
                        }
                    });
                } else { // other
                    btnPlay.setVisibility(View.GONE);
                    btnAlarm.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * expandedItem is keyed by adapter position, and a present key means expanded. refreshEPG
     * builds a new adapter for each load, so expansion resets with every day change.
     */
    class EPGAdapter extends RecyclerView.Adapter<EPGViewHolder> {
        public Channel channel;
        public Showtime[] showtimes = new Showtime[0];
        HashMap<Integer, Boolean> expandedItem = new HashMap<Integer, Boolean>();
        public EPGAdapter(Channel channel, Showtime[] showtimes) {
            this.channel = channel;
            this.showtimes = showtimes;
        }

        @Override
        public EPGViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.item_epg, parent, false);
            return new EPGViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(EPGViewHolder holder, final int position) {
            holder.BindShowtime(channel, showtimes[position]);

            // Expanded rows show the description and, when a picture exists, download it into the
            // row's image; collapsed rows hide both.
            if (expandedItem.containsKey(position)) {
                holder.tvDescription.setVisibility(View.VISIBLE);
                if (showtimes[position].picture != null) {
                    ImageAsyncTask.DownloadImage(holder.ivMoviePicture, showtimes[position].picture.link, true);
                    holder.ivMoviePicture.setVisibility(View.VISIBLE);
                }
            } else {
                holder.tvDescription.setVisibility(View.GONE);
                holder.ivMoviePicture.setVisibility(View.GONE);
            }
            // The position is captured at bind time. Toggling its key and calling
            // notifyDataSetChanged rebinds every row, so the new state shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (expandedItem.containsKey(position)) {
                        expandedItem.remove(position);
                    } else {
                        expandedItem.put(position, true);
                    }
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return showtimes.length;
        }
    }

    /**
     * Each arrow shifts the EPG day by one and reloads it, for example -1 for yesterday.
     */
    public void EPGLeft_Click(View view) {
        epgDay--;
        refreshEPG();
    }

    public void EPGRight_Click(View view) {
        epgDay++;
        refreshEPG();
    }

    /**
     * Clears the image cache and shows the date today+epgDay in medium format. An empty adapter
     * goes in at once so the old day's rows disappear while loading. A reply that is null or not
     * status 200 is ignored; otherwise the first channel of the reply fills the list. For today
     * only, the list scrolls to the row whose id matches the channel's first showtime.
     */
    void refreshEPG() {
        ImageAsyncTask.ClearFileCache();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, epgDay);
        tvDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime()));

        rvEPG.setAdapter(new EPGAdapter(SelectedChannel, new Showtime[0]));

        if (SelectedChannel != null) {
            ClientMgr.EPGList("" + SelectedChannel.id, epgDay, null, new OnReceiveData<EPGListResponse>() {
                @Override
                public void onReceive(EPGListResponse res) {
                    if (res == null || res.status.code != 200) {
                        return;
                    }
                    rvEPG.setAdapter(new EPGAdapter(SelectedChannel, res.channels[0].showtimes));
                    if (epgDay == 0 && SelectedChannel.showtimes != null && SelectedChannel.showtimes.length != 0) {
                        int index = 0;
                        for (Showtime showtime : res.channels[0].showtimes) {
                            if (showtime.id == SelectedChannel.showtimes[0].id) {
                                rvEPG.scrollToPosition(index);
                                break;
                            }
                            index++;
                        }
                    }
                }
            });
        }
    }

    /**
     * Empties the list, then requests channels. On status 200 the adapter is sorted with -1, and
     * the list selects the index at which SelectedChannel's id appears in the reply's order.
     */
    void refreshChannel() {
        channelAdapter.channels.clear();
        channelAdapter.notifyDataSetChanged();
        ClientMgr.ChannelList(false, true, new OnReceiveData<ChannelListResponse>() {
            @Override
            public void onReceive(ChannelListResponse res) {
                if (res == null || res.status.code != 200) {
                    return;
                }
                channelAdapter.sort(-1);
                int index = 0;
                for (Channel channel : res.channels) {
                    if (channel.id == SelectedChannel.id) {
                        lvChannels.setSelection(index);
                        break;
                    }
                    index++;
                }
            }
        });
    }

    /**
     * Fits the chosen ratio inside the screen. On 1920x1080 with 4:3, 1.778 > 1.333, so the size
     * is 1440x1080 with side bars. On 1080x1920 with 16:9, 0.5625 < 1.778, so the size is
     * 1080x607.
     */
    public void setAspectRatio(boolean is169) {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        float sw = size.x;
        float sh = size.y;
        float vw = 16f / 9f;
        if (is169 == false) {
            vw = 4f / 3f;
        }
        float sr = sw / sh;
        ViewGroup.LayoutParams layoutParams = tvVideo.getLayoutParams();
        if (sr > vw) {
            layoutParams.width = (int)(vw * sh);
            layoutParams.height = (int)sh;
        } else {
            layoutParams.width = (int)sw;
            layoutParams.height = (int)(sw / vw);
        }
        tvVideo.setLayoutParams(layoutParams);
    }

    /**
     * Fills the screen width for landscape video and the screen height otherwise. A 1280x720 video
     * on a 1920-wide screen gets height 1920*720/1280 = 1080.
     */
    public void setFitToFillAspectRatio(int vw, int vh)
    {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        float sw = size.x;
        float sh = size.y;
        ViewGroup.LayoutParams layoutParams = tvVideo.getLayoutParams();
        if (vw > vh) {
            layoutParams.width = (int)sw;
            layoutParams.height = (int)(sw * vh / vw);
        } else {
            layoutParams.width = (int)(vw * sh / vh);
            layoutParams.height = (int)sh;
        }
        tvVideo.setLayoutParams(layoutParams);
    }

    /**
     * Resets the UI to a loading state: optional controls hidden, overlay shown, play/pause
     * selected. It then picks the ids by priority showtime, then channel, then VOD, fills the
     * title texts and starts a session. Ids that do not apply stay null, and catch-up of a channel
     * sends both the channel id and -1.
     */
    public void play() {
        ImageAsyncTask.ClearFileCache();
        epgDay = 0;
        sAudio.setVisibility(View.GONE);
        btnSubtitle.setVisibility(View.GONE);
        btnCatchupPlay.setVisibility(View.GONE);
        btnLive.setVisibility(View.GONE);

        btnPlayPause.setVisibility(View.GONE);
        btnPlayPause.setSelected(true);
        vVideo.setVisibility(View.VISIBLE);

        Integer channelID = null;
        Integer catchupID = null;
        Integer vodShowID = null;

        if (PlayerActivity.SelectedShowtime != null) { // EPG_View
            catchupID = PlayerActivity.SelectedShowtime.catchupShowId;
            tvTitle.setText(PlayerActivity.SelectedShowtime.title);
            tvShortDescription.setText(PlayerActivity.SelectedShowtime.description);
            tvDescription.setText(PlayerActivity.SelectedShowtime.filmHighlight);
            btnLive.setVisibility(View.VISIBLE);
            btnPlayPause.setVisibility(View.VISIBLE);
        } else if (PlayerActivity.SelectedChannel != null) { // CHANNEL_VIEW
            channelID = PlayerActivity.SelectedChannel.id;
            // The subtitle button shows only when subs exist. With a chosen index, that sub's id
            // replaces the channel id, so each subtitle variant is requested as its own stream.
            if (PlayerActivity.SelectedChannel.subs != null && PlayerActivity.SelectedChannel.subs.length > 0) {
                btnSubtitle.setVisibility(View.VISIBLE);
                if (subTitleIndex == -1) {
                    btnSubtitle.setText(PlayerActivity.SelectedChannel.subs[0].code);
                } else {
                    channelID = PlayerActivity.SelectedChannel.subs[subTitleIndex].id;
                }
            }
            if (PlayerActivity.SelectedChannel.showtimes != null && PlayerActivity.SelectedChannel.showtimes.length > 0) {
                Showtime showtime = PlayerActivity.SelectedChannel.showtimes[0];
                // The catch-up button needs both showtime info and a catchUp value above zero.
                if (PlayerActivity.SelectedChannel.catchUp > 0) {
                    btnCatchupPlay.setVisibility(View.VISIBLE);
                    btnCatchupPlay.setActivated(IsCatchupPlay);
                }
                tvTitle.setText(showtime.title);
                tvShortDescription.setText(showtime.description);
                tvDescription.setText(showtime.filmHighlight);
            } else {
                tvTitle.setText(R.string.noinformation);
                tvShortDescription.setText("");
                tvDescription.setText("");
            }
            // Catch-up of the current channel allows pausing, so the play/pause button is shown.
            if (PlayerActivity.IsCatchupPlay) {
                catchupID = -1;
                btnPlayPause.setVisibility(View.VISIBLE);
            }
        } else if (PlayerActivity.SelectedVODShow != null) { // VOD_VIEW
            vodShowID = PlayerActivity.SelectedVODShow.id;
            tvTitle.setText(PlayerActivity.SelectedVODShow.title);
            tvShortDescription.setText(PlayerActivity.SelectedVODShow.originalTitle);
            tvDescription.setText(PlayerActivity.SelectedVODShow.shortHighlight);
        }

        // reset returns MediaPlayer to its idle state, so setDataSource can be called again when
        // the session reply arrives.
        if (isExoPlayer == false) {
            mediaPlayer.reset();
        }
        ClientMgr.StartSession(new OnReceiveData<StartSessionResponse>() {
            @Override
            public void onReceive(StartSessionResponse res) {
                // The reply may arrive after the activity is destroyed and its players released;
                // isDestroyed skips that case. Exceptions, such as a failing setDataSource, are
                // printed and playback does not start.
                if (res != null && !isDestroyed()) {
                    try {
                        String url = res.url;
                        if (ClientMgr.StreamQuality != null) {
                            // Insert the quality prefix in front of the last path segment
                            url = new StringBuilder(url).insert(url.lastIndexOf("/") + 1, ClientMgr.StreamQuality).toString();
                        }
                        if (isExoPlayer) {
                            Uri uri = Uri.parse(url);
                            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(PlayerActivity.this, Util.getUserAgent(PlayerActivity.this, "yourApplicationName"));
                            BaseMediaSource mediaSource = null;
                            // The source type comes from the path suffix: m3u8 gives HLS and mpd
                            // gives DASH. ExoPlayer hides the overlay at once, while MediaPlayer
                            // waits for rendering to start.
                            if (uri.getPath().endsWith("m3u8")) {
                                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                            } else if (uri.getPath().endsWith("mpd")) {
                                mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                            }
                            exoPlayer.prepare(mediaSource);
                            exoPlayer.setPlayWhenReady(true);
                            vVideo.setVisibility(View.GONE);
                        } else {
                            // A partial wake lock and the music stream apply to this session.
                            // Preparation is asynchronous, and onPrepared starts playback only if
                            // play/pause is still selected.
                            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setDataSource(PlayerActivity.this, Uri.parse(url));
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer player) {
                                    if (btnPlayPause.isSelected()) {
                                        mediaPlayer.start();
                                    }
                                }
                            });
                            mediaPlayer.prepareAsync();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, channelID, catchupID, vodShowID);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate does not start playback, so this covers the first start and also the restart
        // after onPause stopped the player and the progress timer.
        play();
        if (isInfoOpened) {
            startTimer();
        }
    }

    @Override
    protected void onDestroy() {
        // Both players are nulled after release so the surface callbacks see no player.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops the timer so no tick queries a stopped player. The player is stopped, not
        // released; onResume runs play() to build a new session and restarts the timer only if the
        // panel is open.
        stopTimer();

        if (isExoPlayer) {
            exoPlayer.stop();
        } else {
            mediaPlayer.stop();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Adds hardware acceleration when ClientMgr.HardwareAccelerated is set, and keeps the
        // screen on while the window is attached.
        if (ClientMgr.HardwareAccelerated) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(params);
    }

    @Override
    public void onDetachedFromWindow() {
        // Reverses the attach step: drops the acceleration flag when it was set and lets the
        // screen turn off again.
        if (ClientMgr.HardwareAccelerated) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(params);
        super.onDetachedFromWindow();
    }
}
