/*
 * Exercises the playback screen, opened from the channel list or the VOD detail, by checking which
 * stream URL the player receives and how the on-screen controls react. Helpers log in, optionally
 * pick a stream quality in Settings, open a channel by its list position, and wait until the URL
 * of the player's current item contains an expected path. Time passes only by idling the main
 * looper for whole seconds. The tests cover quality and subtitle streams, catch-up, seeking,
 * pausing, aspect ratio under both players, the guide and channel sliders, VOD playback and the
 * second player activity.
 */
package com.zalvovo.strmobiltv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.zalvovo.strmobiltv.networking.Showtime;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

public class PlayerTest extends AppTest {
    /**
     * Spinner position 2 in Settings sets ClientMgr.StreamQuality to "01-", which later streams
     * carry as a file name prefix, as in "01-index.m3u8".
     */
    static MainActivity main(boolean quality01) {
        MainActivity main = openMain("demo", "demo123");
        if (quality01) {
            click(main, R.id.btnSettings);
            ((Spinner) main.findViewById(R.id.sStreamQuality)).setSelection(2);
            // The selection takes effect through the main looper, so a second of idling comes
            // before the check.
            idle(1);
            assertEquals("01-", ClientMgr.StreamQuality);
        }
        return main;
    }

    static PlayerActivity channel(MainActivity main, int position) {
        click(main, R.id.btnChannel);
        ListView lv = main.findViewById(R.id.lvChannels);
        waitFor(() -> lv.getCount() > 0);
        lv.performItemClick(null, position, 0);
        // List positions start at 0 and channel paths at 1, so position 0 expects "/stream/ch1/"
        // and position 1 expects "/stream/ch2/".
        return played(follow(PlayerActivity.class), "/stream/ch" + (position + 1) + "/");
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits until the player was given a stream whose URL contains the text. */
    static PlayerActivity played(PlayerActivity p, String text) {
        // The media item stays null until the player is given a stream, so it is checked before
        // the URL is read.
        waitFor(() -> p.exoPlayer.getCurrentMediaItem() != null && url(p).contains(text));
        return p;
    }

    static String url(PlayerActivity p) {
        return p.exoPlayer.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    /** Drags a slider's handle by dx pixels. */
    static void drag(View handle, float dx) {
        // All three events share one time. x starts at 500, and both move and up land at 500 + dx,
        // so dx 1000 ends at 1500 and dx -1000 ends at -500, while y stays at 10.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}})
            handle.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 500 + e[1] * dx, 10, 0));
        idle(1);
    }

    @Test
    public void liveChannelPlaysQualityStreamAndInfoPanelHides() {
        PlayerActivity p = channel(main(true), 0);
        assertTrue(url(p), url(p).endsWith("/stream/ch1/01-index.m3u8"));
        waitFor(() -> p.exoPlayer.getCurrentManifest() instanceof HlsManifest);
        Showtime now = PlayerActivity.SelectedChannel.showtimes[0];
        assertEquals(now.title, p.tvTitle.getText().toString());
        idle(1);
        // The bar is compared to the value computed from the current showtime's start and end,
        // with a difference of 1 allowed for time passed. During live play the bar is also
        // disabled.
        int progress = Utils.CalcProgressBar(now.getStartDate(), now.getEndDate());
        assertTrue(Math.abs(p.sbProgress.getProgress() - progress) <= 1 && !p.sbProgress.isEnabled());
        assertTrue(p.isInfoOpened);
        // After about six seconds in all, the info panel closes and sits translated down by its
        // own height, and a tap on the root reopens it.
        idle(5);
        assertFalse(p.isInfoOpened);
        assertEquals(p.llInfo.getHeight(), p.llInfo.getTranslationY(), 0.5);
        p.findViewById(R.id.rlRoot).performClick();
        idle(1);
        assertTrue(p.isInfoOpened);
        assertTrue(p.llInfo.getTranslationY() < p.llInfo.getHeight());
    }

    @Test
    public void controlsSwitchSubtitlesCatchupPauseSeekAndAspect() {
        PlayerActivity p = channel(main(false), 0);
        assertEquals(View.GONE, p.sAudio.getVisibility());
        assertEquals("HU", p.btnSubtitle.getText().toString());
        p.btnSubtitle.performClick();
        // Each subtitle press switches the stream: first to "/ch101/", then to "/ch102/" with the
        // label "EN", then back to "/ch1/" with the button no longer activated.
        played(p, "/ch101/");
        p.btnSubtitle.performClick();
        played(p, "/ch102/");
        assertEquals("EN", p.btnSubtitle.getText().toString());
        p.btnSubtitle.performClick();
        played(p, "/ch1/");
        assertFalse(p.btnSubtitle.isActivated());

        p.btnCatchupPlay.performClick();
        played(p, "/ch1-timeshift/");
        assertTrue(p.btnCatchupPlay.isActivated());
        waitFor(() -> p.exoPlayer.getDuration() > 0);
        // The listener is called directly with progress 50, flagged as coming from the user, and
        // this must seek to exactly half of the duration.
        shadowOf(p.sbProgress).getOnSeekBarChangeListener().onProgressChanged(p.sbProgress, 50, true);
        assertEquals(p.exoPlayer.getDuration() / 2, p.exoPlayer.getCurrentPosition());
        p.btnPlayPause.performClick();
        assertFalse(p.exoPlayer.getPlayWhenReady());
        p.btnPlayPause.performClick();
        assertTrue(p.exoPlayer.getPlayWhenReady());
        p.btnCatchupPlay.performClick();
        played(p, "/ch1/");

        // Each press of s43169 toggles the video frame between 16:9 (about 1.78) and 4:3 (about
        // 1.33), checked to within 0.02.
        p.s43169.performClick();
        assertEquals(16f / 9f, (float) p.tvVideo.getLayoutParams().width / p.tvVideo.getLayoutParams().height, 0.02);
        p.s43169.performClick();
        assertEquals(4f / 3f, (float) p.tvVideo.getLayoutParams().width / p.tvVideo.getLayoutParams().height, 0.02);
    }

    @Test
    public void mediaPlayerAspectFollowsEachStreamsVideoSize() {
        // Every source gets a duration of 3600000 ms (one hour) and no preparation delay, so the
        // shadow player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3600000, 0));
        // Switches the activity to MediaPlayer. The finally block sets the flag back because it is
        // static and would otherwise affect later tests.
        PlayerActivity.isExoPlayer = false;
        try {
            MainActivity main = main(false);
            click(main, R.id.btnChannel);
            ListView lv = main.findViewById(R.id.lvChannels);
            waitFor(() -> lv.getCount() > 0);
            lv.performItemClick(null, 0, 0);
            PlayerActivity p = follow(PlayerActivity.class);
            // The size listener is read from the MediaPlayer's private field and called by hand:
            // 1920x1080 turns s43169 on, and 720x576 turns it off and gives a 4:3 frame.
            MediaPlayer.OnVideoSizeChangedListener sizes = ReflectionHelpers.getField(p.mediaPlayer, "mOnVideoSizeChangedListener");
            sizes.onVideoSizeChanged(p.mediaPlayer, 1920, 1080);
            assertTrue(p.s43169.isChecked());
            sizes.onVideoSizeChanged(p.mediaPlayer, 720, 576);
            assertFalse(p.s43169.isChecked());
            assertEquals(4f / 3f, (float) p.tvVideo.getLayoutParams().width / p.tvVideo.getLayoutParams().height, 0.02);
        } finally {
            PlayerActivity.isExoPlayer = true;
        }
    }

    @Test
    public void leftSliderShowsGuideByDayPlaysCatchupAndSetsReminders() {
        PlayerActivity p = channel(main(false), 0);
        idle(1);
        drag(p.findViewById(R.id.rlLeftHandle), 1000);
        assertTrue(p.shLeft.isOpened);
        waitFor(() -> p.rvEPG.getAdapter().getItemCount() > 0);
        idle(1);
        Showtime[] today = ((PlayerActivity.EPGAdapter) p.rvEPG.getAdapter()).showtimes;
        // Finds the index of the currently airing showtime in today's guide. The list must be
        // scrolled to start there, unless it has already reached its last item.
        int airing = 0;
        while (today[airing].id != PlayerActivity.SelectedChannel.showtimes[0].id)
            airing++;
        LinearLayoutManager lm = (LinearLayoutManager) p.rvEPG.getLayoutManager();
        assertTrue(lm.findFirstVisibleItemPosition() == airing || lm.findLastVisibleItemPosition() == today.length - 1);
        assertNotNull(p.rvEPG.findViewHolderForAdapterPosition(airing));

        ViewGroup bar = (ViewGroup) p.tvDate.getParent();
        bar.getChildAt(0).performClick();
        waitFor(() -> p.rvEPG.getAdapter().getItemCount() > 0);
        idle(1);
        // The first child of the date bar steps back one day (86400000 ms), and the date label
        // shows that day in medium format.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(System.currentTimeMillis() - 86400000)), p.tvDate.getText().toString());
        Showtime past = ((PlayerActivity.EPGAdapter) p.rvEPG.getAdapter()).showtimes[0];
        PlayerActivity.EPGViewHolder row = (PlayerActivity.EPGViewHolder) p.rvEPG.findViewHolderForAdapterPosition(0);
        // Past showtimes show a play button, which starts the catch-up stream named by the
        // showtime's catchupShowId. The live button then returns to "/ch1/".
        assertEquals(View.VISIBLE, row.btnPlay.getVisibility());
        row.btnPlay.performClick();
        played(p, "/catchup" + past.catchupShowId + "/");
        assertEquals(View.VISIBLE, p.btnLive.getVisibility());
        p.btnLive.performClick();
        played(p, "/ch1/");

        // The third child moves to a later day, where showtimes have no play button. There the
        // alarm button adds a reminder keyed by the showtime id, scheduled 300000 ms (five
        // minutes) before the start.
        bar.getChildAt(2).performClick();
        waitFor(() -> p.rvEPG.getAdapter().getItemCount() > 0);
        idle(1);
        Showtime future = ((PlayerActivity.EPGAdapter) p.rvEPG.getAdapter()).showtimes[0];
        row = (PlayerActivity.EPGViewHolder) p.rvEPG.findViewHolderForAdapterPosition(0);
        assertEquals(View.GONE, row.btnPlay.getVisibility());
        row.btnAlarm.performClick();
        assertTrue(AlarmMgr.alarms.containsKey(future.id));
        AlarmManager am = (AlarmManager) p.getSystemService(Context.ALARM_SERVICE);
        assertEquals(future.getStartDate().getTime() - 300000, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void rightSliderSwitchesChannel() {
        PlayerActivity p = channel(main(false), 0);
        idle(1);
        drag(p.findViewById(R.id.rlRightHandle), -1000);
        assertTrue(p.shRight.isOpened);
        // The slider's list is ready once it holds every channel. Position 3 is the fourth
        // channel, whose stream is a DASH manifest, and switching to it leaves the info panel
        // closed.
        waitFor(() -> p.lvChannels.getCount() == ClientMgr.GlobalChannels.length);
        p.lvChannels.performItemClick(null, 3, 0);
        played(p, "/stream/ch4/manifest.mpd");
        waitFor(() -> p.exoPlayer.getCurrentManifest() instanceof DashManifest);
        assertEquals(ClientMgr.GlobalChannels[3].showtimes[0].title, p.tvTitle.getText().toString());
        assertFalse(p.isInfoOpened);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a phone-sized screen leaves the detail's season list room
    public void vodShowPlaysByIdWithoutSliders() {
        MainActivity main = main(false);
        click(main, R.id.btnVOD);
        ListView categories = main.findViewById(R.id.lvCategories);
        waitFor(() -> categories.getCount() > 0);
        categories.performItemClick(null, 0, 0);
        waitFor(() -> main.findViewById(R.id.rvMovies) != null && ((RecyclerView) main.findViewById(R.id.rvMovies)).getAdapter() != null);
        idle(1);
        RecyclerView movies = main.findViewById(R.id.rvMovies);
        movies.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(1);
        // The first child of the season frame is the episode list, and the play button of its
        // first row opens the player on "/stream/vod201/index.m3u8".
        ListView season = (ListView) ((ViewGroup) main.findViewById(R.id.flSeason)).getChildAt(0);
        season.getChildAt(0).findViewById(R.id.btnPlay).performClick();
        PlayerActivity p = played(follow(PlayerActivity.class), "/stream/vod201/index.m3u8");
        assertEquals("The Long Road", p.tvTitle.getText().toString());
        assertEquals("A retired teacher walks across the country to see her son.", p.tvDescription.getText().toString());
        // VOD playback hides both side sliders.
        assertEquals(View.GONE, p.findViewById(R.id.llLeft).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.llRight).getVisibility());
    }

    @Test
    public void player2PlaysSelectedChannel() {
        MainActivity main = main(true);
        channel(main, 1);
        // PlayerActivity2 is started with a bare intent, so it plays the channel chosen just
        // before: position 1 with quality "01-" expects "/stream/ch2/01-index.m3u8".
        PlayerActivity2 p = Robolectric.buildActivity(PlayerActivity2.class, new Intent(main, PlayerActivity2.class)).setup().get();
        waitFor(() -> p.player.getCurrentMediaItem() != null);
        assertTrue(p.player.getCurrentMediaItem().playbackProperties.uri.toString().endsWith("/stream/ch2/01-index.m3u8"));
    }
}
