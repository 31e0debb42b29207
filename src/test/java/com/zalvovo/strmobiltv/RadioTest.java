/*
 * Tests the radio tab, where stations start through the MediaPlayer that RadioMgr holds in static
 * state. It covers the station list and its sort toggle, the station screen with its elapsed-time
 * label and carousel, stopping when another tab opens, resuming from the station button, the
 * mobile data rule, and two quick selections. Stream and logo URLs are checked against the test
 * server's root, built by removing "/clientconnector/rest" from its base URL. Shadow MediaPlayers
 * get an hour-long duration so that they reach the started state. The tests that start playback
 * end on Settings, which leaves the radio stopped.
 */
package com.zalvovo.strmobiltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.Channel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class RadioTest extends AppTest {
    /**
     * Joins the adapter's channel names, each followed by ';', so a whole order can be compared at
     * once. It reads the adapter rather than the views, so rows off screen count too.
     */
    static String names(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            s.append(((Channel) list.getAdapter().getItem(i)).name).append(';');
        return s.toString();
    }

    @Test
    public void radioListSortsPlaysShowsStationAndStopsOnOtherTab() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3600000, 0));
        String files = server.baseUrl().replace("/clientconnector/rest", "");
        MainActivity main = openMain("demo", "demo123");
        click(main, R.id.btnRadioChannel);
        assertFalse(main.findViewById(R.id.btnRadioStation).isShown());
        ListView list = main.findViewById(R.id.lvRadioChannels);
        // The server offers three stations, listed first as Radio One, Jazz FM, Classic Radio.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Radio One;Jazz FM;Classic Radio;", names(list));
        TextView az = main.findViewById(R.id.tvAZ);
        // The toggle cycles: the first click sorts A to Z, the second restores the first order
        // with the label "Z-A", and the third shows "A-Z" again.
        az.performClick();
        assertEquals("Classic Radio;Jazz FM;Radio One;", names(list));
        az.performClick();
        assertEquals("Z-A", az.getText().toString());
        assertEquals("Radio One;Jazz FM;Classic Radio;", names(list));
        az.performClick();
        assertEquals("A-Z", az.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // Jazz FM is the middle item in both orders, so the row at index 1 is Jazz FM whichever
        // order the third click left.
        View row = list.getChildAt(1);
        assertEquals("Jazz FM", ((TextView) row.findViewById(R.id.tvRadioChannelTitle)).getText().toString());
        // The list row uses the "_simple" logo, while the station screen below uses the "_blur"
        // one. Logos are checked through the tag that holds their URL.
        assertEquals(files + "/files/ra2_simple.png", row.findViewById(R.id.ivChannelLogo).getTag());

        // Jazz FM plays the "radio12" stream, and Radio One below plays "radio11".
        list.performItemClick(row, 1, 0);
        waitFor(() -> RadioMgr.mediaPlayer != null);
        MediaPlayer player = RadioMgr.mediaPlayer;
        assertEquals(toDataSource(files + "/stream/radio12/index.m3u8"), shadowOf(player).getDataSource());
        waitFor(() -> shadowOf(player).getState() == State.STARTED);
        RadioStationFragment station = (RadioStationFragment) main.getSupportFragmentManager().findFragmentById(R.id.flMain);
        assertEquals("Jazz FM", ((TextView) main.findViewById(R.id.tvChannelName)).getText().toString());
        assertEquals(files + "/files/ra2_blur.png", main.findViewById(R.id.ivChannelLogo).getTag());
        // Idling 65 seconds, which is one minute and five seconds, must show "01:05" as the
        // elapsed position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        waitFor(() -> "01:05".equals(station.tvCurrentPosition.getText().toString()));

        RecyclerView carousel = main.findViewById(R.id.rvPopularsList);
        String radioOne = files + "/files/ra1_simple.png";
        // The carousel fills in later, so the search repeats until a child tagged with Radio One's
        // logo exists. Returning the result of performClick ends the wait only once the click was
        // handled.
        waitFor(() -> {
            for (int i = 0; i < carousel.getChildCount(); i++)
                if (radioOne.equals(carousel.getChildAt(i).getTag()))
                    return carousel.getChildAt(i).performClick();
            return false;
        });
        // Choosing another station ends the old player before a new one is made for the new
        // stream.
        assertEquals(State.END, shadowOf(player).getState());
        assertEquals("Radio One", ((TextView) main.findViewById(R.id.tvChannelName)).getText().toString());
        waitFor(() -> RadioMgr.mediaPlayer != null);
        MediaPlayer second = RadioMgr.mediaPlayer;
        assertEquals(toDataSource(files + "/stream/radio11/index.m3u8"), shadowOf(second).getDataSource());

        click(main, R.id.btnChannel);
        // Leaving the tab ends the player, clears RadioMgr.mediaPlayer and resets isStarted.
        assertNull(RadioMgr.mediaPlayer);
        assertEquals(State.END, shadowOf(second).getState());
        assertFalse(RadioMgr.isStarted);

        // back on the radio tab, the station button resumes the chosen station
        click(main, R.id.btnRadioChannel);
        assertTrue(main.findViewById(R.id.btnRadioStation).isShown());
        click(main, R.id.btnRadioStation);
        assertEquals("Radio One", ((TextView) main.findViewById(R.id.tvChannelName)).getText().toString());
        waitFor(() -> RadioMgr.mediaPlayer != null && shadowOf(RadioMgr.mediaPlayer).getState() == State.STARTED);
        assertEquals(toDataSource(files + "/stream/radio11/index.m3u8"), shadowOf(RadioMgr.mediaPlayer).getDataSource());
        click(main, R.id.btnSettings); // leaves the radio stopped
    }

    @Test
    public void mobileDataRuleKeepsRadioOff() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is made mobile. The basic account is not allowed mobile data, so
        // tapping a station starts nothing, keeps the channel list shown, and shows the server's
        // not-enabled message in a dialog.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = openMain("basic", "basic123");
        click(main, R.id.btnRadioChannel);
        ListView list = main.findViewById(R.id.lvRadioChannels);
        waitFor(() -> list.getChildCount() == 3);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RadioMgr.isStarted);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flMain) instanceof RadioChannelFragment);
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tvContent);
        assertEquals(main.getString(R.string.servermobiledatanotenabled), content.getText().toString());
    }

    @Test
    public void secondStationBeforeFirstReplyPlaysAlone() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3600000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, so the check below can prove that all of them except
        // the current one were ended.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity main = openMain("demo", "demo123");
        click(main, R.id.btnRadioChannel);
        ListView list = main.findViewById(R.id.lvRadioChannels);
        waitFor(() -> list.getChildCount() == 3);
        // The second click comes before the first station's reply, and only the second station's
        // "radio12" stream may end up playing.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 0);
        waitFor(() -> RadioMgr.mediaPlayer != null && shadowOf(RadioMgr.mediaPlayer).getState() == State.STARTED);
        assertEquals(toDataSource(server.baseUrl().replace("/clientconnector/rest", "/stream/radio12/index.m3u8")), shadowOf(RadioMgr.mediaPlayer).getDataSource());
        for (MediaPlayer player : players)
            assertTrue(player == RadioMgr.mediaPlayer || shadowOf(player).getState() == State.END);
        click(main, R.id.btnSettings); // leaves the radio stopped
    }
}
