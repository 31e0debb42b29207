/*
 * Exercises the channel tab of the main screen after logging in to the local test server. Each row
 * must show the channel's current and next showtime, the A-Z control must step through three
 * orders, a search must narrow the list and a tap must open the player. A second test puts the
 * device on a mobile network and checks that playback is refused once the settings checkbox turns
 * mobile data off.
 */
package com.zalvovo.strmobiltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.Channel;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.time.LocalTime;

public class ChannelTest extends AppTest {
    @After
    public void defaults() {
        // ClientMgr.MobileData is static and outlives the test, and
        // mobileDataPlaysOnlyWhenUserAllows turns it off through the checkbox.
        ClientMgr.MobileData = true;
    }

    /** Clicks a tab and lets the last screen's fade-out end. */
    static void tab(MainActivity main, int id) {
        assertTrue(main.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static ListView open(MainActivity main) {
        tab(main, R.id.btnChannel);
        ListView list = main.findViewById(R.id.lvChannels);
        // Both the adapter's five channels and at least two laid-out rows are needed, because the
        // list fills from a reply on another thread.
        waitFor(() -> list.getCount() == 5 && list.getChildCount() > 1);
        return list;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String names(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            s.append(((Channel) list.getItemAtPosition(i)).name).append(',');
        return s.toString();
    }

    static int minutes(String hhmm) {
        return LocalTime.parse(hhmm).toSecondOfDay() / 60;
    }

    @Test
    public void listShowsNowAndNextSortsSearchesAndOpensPlayer() {
        MainActivity main = openMain("demo", "demo123");
        ListView list = open(main);
        int now = LocalTime.now().toSecondOfDay() / 60;
        for (int i = 0; i < 5; i++) {
            Channel channel = ClientMgr.GlobalChannels[i];
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(channel.name + channel.showtimes[0].title + channel.showtimes[1].title, text(row, R.id.tvChannelName)
                    + text(row, R.id.tvFirstShowtimeTitle) + text(row, R.id.tvSecoundShowtimeTitle));
            String first = text(row, R.id.tvFirstShowtimeDate);
            // The first date reads "HH:mm - HH:mm", so substring(8) is its end time, and the next
            // showtime's date must begin with it.
            assertTrue(first.matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d") && text(row, R.id.tvSecoundShowtimeDate).startsWith(first.substring(8)));
            int start = minutes(first.substring(0, 5));
            // Minutes are compared modulo a day so shows over midnight work: start 23:30 (1410),
            // end 00:30 (30) and now 23:45 (1425) give 15 < 60.
            assertTrue((now - start + 1440) % 1440 < (minutes(first.substring(8)) - start + 1440) % 1440);
        }
        // The third entry is built before any click, so it holds the unsorted order: a third click
        // goes back to it while the label reads A-Z again.
        String[] orders = {"A-Z Alpha TV,Beta Sport,Delta Movies,Epsilon News,Gamma Kids,",
                "Z-A Gamma Kids,Epsilon News,Delta Movies,Beta Sport,Alpha TV,", "A-Z " + names(list)};
        for (String order : orders) {
            click(main, R.id.tvAZ);
            assertEquals(order, text(main.getWindow().getDecorView(), R.id.tvAZ) + " " + names(list));
        }
        click(main, R.id.btnSearch);
        EditText search = main.findViewById(R.id.etSearch);
        search.setText("TA");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // "TA" matching Beta Sport and Delta Movies means the search ignores case; the second
        // visible row must also be rebound before it is clicked.
        waitFor(() -> "Beta Sport,Delta Movies,".equals(names(list)) && "Delta Movies".equals(text(list.getChildAt(1), R.id.tvChannelName)));
        assertTrue(list.performItemClick(list.getChildAt(1), 1, 0));
        HomeTest.player(4);
    }

    static void mobileNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Taps the first channel: the player opens, or the dialog's text is returned. */
    static String tapFirst(MainActivity main) {
        ListView list = open(main);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // peekNextStartedActivity leaves the intent in place for HomeTest.player to take.
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
            HomeTest.player(1);
            return null;
        }
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvContent);
    }

    @Test
    public void mobileDataPlaysOnlyWhenUserAllows() {
        MainActivity main = openMain("demo", "demo123");
        mobileNetwork();
        // Mobile data is allowed by default, so the player opens.
        assertNull(tapFirst(main));
        tab(main, R.id.btnSettings);
        main.findViewById(R.id.cbMobileData).performClick();
        assertEquals(main.getString(R.string.mobiledatanotenabled), tapFirst(main));
    }
}
