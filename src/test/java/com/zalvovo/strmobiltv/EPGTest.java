/*
 * Tests the programme guide: ticking channels in the EPG tab, the A-Z order that puts ticked
 * channels first, and the compare screen with one column per ticked channel. The compare tests
 * switch day tabs, expand a past showtime and play it as catch-up, and play a channel live. They
 * also set an alarm on a future showtime and narrow the columns with a search.
 */
package com.zalvovo.strmobiltv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.Channel;
import com.zalvovo.strmobiltv.networking.Showtime;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;

public class EPGTest extends AppTest {
    @Before
    public void clearSelection() {
        // Ticks and alarms are held in static collections, which would otherwise carry over from
        // the previous test.
        EPGFragment.selectedChannels.clear();
        AlarmMgr.alarms.clear();
    }

    static ListView guide(MainActivity main) {
        click(main, R.id.btnEPG);
        ListView lv = main.findViewById(R.id.lvChannels);
        waitFor(() -> lv.getCount() == 5);
        return lv;
    }

    static View tap(ListView lv, int pos) {
        // A fresh row is built and handed to the click, so the caller can read its checkbox
        // afterwards.
        View row = lv.getAdapter().getView(pos, null, lv);
        lv.performItemClick(row, pos, 0);
        return row;
    }

    /** Ticks Beta Sport and Delta Movies and compares them. */
    static EPGCompareActivity compare() {
        MainActivity main = openMain("demo", "demo123");
        ListView lv = guide(main);
        tap(lv, 1);
        tap(lv, 3);
        click(main, R.id.btnCompare);
        return follow(EPGCompareActivity.class);
    }

    static RecyclerView column(EPGCompareActivity cmp, int i) {
        // rvEPG of the i-th channel holder is that channel's list of showtimes.
        return cmp.epgChannelViewHolders.get(i).rvEPG;
    }

    /** Clicks a day tab (0 = two days ago) and waits for the columns to fill. */
    static void day(EPGCompareActivity cmp, int pos) {
        RecyclerView rvDays = cmp.findViewById(R.id.rvDays);
        rvDays.findViewHolderForAdapterPosition(pos).itemView.performClick();
        waitFor(() -> column(cmp, 0).getAdapter().getItemCount() > 0);
    }

    static EPGCompareActivity.EPGViewHolder row(EPGCompareActivity cmp, int col, int pos) {
        // Holders exist only for laid-out rows, which appear after the reply arrives.
        waitFor(() -> column(cmp, col).findViewHolderForAdapterPosition(pos) != null);
        return (EPGCompareActivity.EPGViewHolder) column(cmp, col).findViewHolderForAdapterPosition(pos);
    }

    static String name(ListView lv, int pos) {
        Channel c = (Channel) lv.getItemAtPosition(pos);
        // Null marks the divider row between ticked and other channels.
        return c == null ? null : c.name;
    }

    @Test
    public void guideTicksChannelsAndSortsTickedFirst() {
        MainActivity main = openMain("demo", "demo123");
        ListView lv = guide(main);
        View clear = main.findViewById(R.id.btnClearAll), compare = main.findViewById(R.id.btnCompare);
        // With nothing ticked both buttons are off; one tick enables Clear all, and Compare needs
        // two.
        assertFalse(clear.isEnabled() || compare.isEnabled());
        View row = tap(lv, 3);
        assertTrue(((CheckBox) row.findViewById(R.id.cbSelected)).isChecked());
        assertTrue(clear.isEnabled());
        assertFalse(compare.isEnabled());
        tap(lv, 1);
        assertTrue(compare.isEnabled());

        click(main, R.id.tvAZ);
        // Ticked channels come first in A-Z order, then a divider row (null) and then the rest, so
        // five channels give six rows.
        String[] sorted = {"Beta Sport", "Delta Movies", null, "Alpha TV", "Epsilon News", "Gamma Kids"};
        assertEquals(sorted.length, lv.getCount());
        for (int i = 0; i < sorted.length; i++)
            assertEquals(sorted[i], name(lv, i));
        assertFalse(lv.getAdapter().isEnabled(2));
        assertNull(lv.getAdapter().getView(2, null, lv).findViewById(R.id.cbSelected));
        assertTrue(((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.cbSelected)).isChecked());

        click(main, R.id.btnClearAll);
        assertFalse(clear.isEnabled() || compare.isEnabled());
        assertFalse(((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.cbSelected)).isChecked());
    }

    @Test
    public void tickedChannelsStayFirstUnderASearchTerm() {
        MainActivity main = openMain("demo", "demo123");
        ListView lv = guide(main);
        tap(lv, 0);
        tap(lv, 1);
        ((ChannelAdapter) lv.getAdapter()).getFilter().filter("ta");
        click(main, R.id.tvAZ);
        // Alpha TV and Beta Sport are ticked, but "ta" drops Alpha TV, leaving Beta Sport, the
        // divider and Delta Movies.
        waitFor(() -> lv.getCount() == 3 && name(lv, 2) != null);
        assertEquals("Beta Sport", name(lv, 0));
        assertNull(name(lv, 1));
    }

    @Test
    public void compareFillsTheColumnOfAChannelWithNoCurrentShowtime() {
        MainActivity main = openMain("demo", "demo123");
        ListView lv = guide(main);
        tap(lv, 1);
        tap(lv, 3);
        // Removing the showtimes of the second global channel leaves column 0 with no current
        // showtime, so its header must read noinformation.
        ClientMgr.GlobalChannels[1].showtimes = null;
        click(main, R.id.btnCompare);
        EPGCompareActivity cmp = follow(EPGCompareActivity.class);
        waitFor(() -> column(cmp, 0).getAdapter().getItemCount() > 0 && column(cmp, 1).getAdapter().getItemCount() > 0);
        assertEquals(cmp.getString(R.string.noinformation), cmp.epgChannelViewHolders.get(0).tvShowtimeTitle.getText().toString());
    }

    @Test
    public void compareShowsColumnsByDayPlaysAndSearches() {
        EPGCompareActivity cmp = compare();
        assertEquals(2, cmp.epgChannelViewHolders.size());
        for (EPGCompareActivity.EPGChannelViewHolder h : cmp.epgChannelViewHolders) {
            assertEquals(h.channel.logoHiRes, h.ivChannelLogo.getTag());
            assertEquals(h.channel.showtimes[0].title, h.tvShowtimeTitle.getText().toString());
            assertTrue(h.sbProgress.getProgress() >= 0 && h.sbProgress.getProgress() <= 100);
        }
        RecyclerView rvDays = cmp.findViewById(R.id.rvDays);
        // There are fourteen day tabs and 0 is two days ago, so position 2 is today; today's tab
        // is white and yesterday's is not.
        assertEquals(14, rvDays.getAdapter().getItemCount());
        assertEquals(0xFFFFFFFF, ((TextView) rvDays.findViewHolderForAdapterPosition(2).itemView).getCurrentTextColor());
        assertNotEquals(0xFFFFFFFF, ((TextView) rvDays.findViewHolderForAdapterPosition(1).itemView).getCurrentTextColor());

        day(cmp, 1);
        // Showtime dates begin with the ISO date in Budapest time, so each of yesterday's shows
        // must start with that string.
        String yesterday = LocalDate.now(ZoneId.of("Europe/Budapest")).minusDays(1).toString();
        for (int i = 0; i < 2; i++)
            for (Showtime s : ((EPGCompareActivity.EPGAdapter) column(cmp, i).getAdapter()).showtimes)
                assertTrue(s.date.startsWith(yesterday));
        EPGCompareActivity.EPGViewHolder past = row(cmp, 0, 0);
        past.itemView.performClick();
        // The holder is looked up again after the click, as the expanded row may be rebound.
        past = row(cmp, 0, 0);
        assertEquals(View.VISIBLE, past.tvDescription.getVisibility());
        assertEquals("The best matches of the week again.", past.tvDescription.getText().toString());
        assertEquals(View.VISIBLE, past.ivMoviePicture.getVisibility());
        assertTrue(((String) past.ivMoviePicture.getTag()).endsWith("/g_sport.png"));

        past.btnPlay.performClick();
        assertPlayer();
        // A past showtime plays as catch-up: SelectedShowtime is set and its catchupShowId is its
        // own id.
        assertNotEquals(0, PlayerActivity.SelectedShowtime.catchupShowId);
        assertEquals(PlayerActivity.SelectedShowtime.id, PlayerActivity.SelectedShowtime.catchupShowId);
        // The header play button of the second column plays that channel live, with no showtime
        // selected.
        cmp.llChannels.getChildAt(1).findViewById(R.id.btnPlay).performClick();
        assertPlayer();
        assertNull(PlayerActivity.SelectedShowtime);
        assertEquals(4, PlayerActivity.SelectedChannel.id);

        // Tab 3 is tomorrow: its shows have no play button, and the alarm button stores the very
        // Showtime instance under its id.
        day(cmp, 3);
        EPGCompareActivity.EPGViewHolder future = row(cmp, 0, 0);
        assertEquals(View.GONE, future.btnPlay.getVisibility());
        future.btnAlarm.performClick();
        assertTrue(future.btnAlarm.isSelected());
        Showtime first = ((EPGCompareActivity.EPGAdapter) column(cmp, 0).getAdapter()).showtimes[0];
        assertSame(first, AlarmMgr.alarms.get(first.id).showtime);

        // "news" matches only Sport News in the first column and nothing in the second.
        cmp.etSearch.setText("news");
        cmp.etSearch.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> column(cmp, 0).getAdapter().getItemCount() > 0);
        for (Showtime s : ((EPGCompareActivity.EPGAdapter) column(cmp, 0).getAdapter()).showtimes)
            assertEquals("Sport News", s.title);
        assertEquals(0, column(cmp, 1).getAdapter().getItemCount());
    }

    static void assertPlayer() {
        // getNextStartedActivity takes the intent off the queue, so a second call sees the next
        // start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
    }
}
