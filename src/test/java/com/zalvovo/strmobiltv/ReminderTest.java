/*
 * Tests reminders in two flows. In the first, an alarm set from the comparison guide fires a
 * notification and is restored on the next start. In the second, the reminder list is searched and
 * an entry deleted. EPGFragment.selectedChannels and AlarmMgr.alarms are static, so both are
 * emptied before each test. Test showtimes are built with a start time a given number of
 * milliseconds from now.
 */
package com.zalvovo.strmobiltv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.Showtime;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class ReminderTest extends AppTest {
    @Before
    public void clearReminders() {
        EPGFragment.selectedChannels.clear();
        AlarmMgr.alarms.clear();
    }

    /**
     * The date is formatted in the Europe/Budapest zone with no offset in the text. A negative
     * fromNow, such as -60000, gives a show that started a minute ago.
     */
    static Showtime show(int id, String title, long fromNow) {
        Showtime s = new Showtime();
        s.id = id;
        s.title = title;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("Europe/Budapest"));
        s.date = f.format(new Date(System.currentTimeMillis() + fromNow));
        return s;
    }

    @Test
    public void reminderAlarmNotifiesAndIsKeptAcrossStarts() throws Exception {
        EPGCompareActivity cmp = EPGTest.compare();
        EPGTest.day(cmp, 3);
        EPGCompareActivity.EPGViewHolder row = EPGTest.row(cmp, 0, 0);
        row.btnAlarm.performClick();
        Showtime show = AlarmMgr.alarms.values().iterator().next().showtime;
        assertEquals(row.tvShowtimeTitle.getText().toString(), show.title);

        AlarmManager am = (AlarmManager) cmp.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm wakes the device five minutes (5 * 60000 ms) before the show's start.
        assertEquals(show.getStartDate().getTime() - 5 * 60000, alarm.triggerAtTime);
        // Sending the alarm's PendingIntent acts as the alarm firing. The notification then
        // carries the show's title and the "begins soon" text.
        alarm.operation.send();
        waitFor(() -> true);
        NotificationManager nm = (NotificationManager) cmp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(show.title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(cmp.getString(R.string.beginssoon), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Adds a reminder for a show that started a minute ago, then empties the in-memory map.
        // After launch only the earlier show's id is back, so launching reloads the stored
        // reminders and leaves out past ones.
        AlarmMgr.add(1, null, show(7, "Gone", -60000));
        AlarmMgr.alarms = new HashMap<>();
        launch();
        assertEquals(Collections.singleton(show.id), AlarmMgr.alarms.keySet());
    }

    @Test
    public void reminderListSearchesAndDeletes() {
        MainActivity main = openMain("demo", "demo123");
        String logo = server.baseUrl().replace("/clientconnector/rest", "") + "/files/ch1.png";
        Showtime late = show(7, "Late Show", 3600000);
        AlarmMgr.add(1, logo, late);
        // Late Show starts in one hour and Early News in two, and the list puts Late Show first.
        AlarmMgr.add(2, logo, show(8, "Early News", 7200000));
        click(main, R.id.btnReminder);
        ListView lv = main.findViewById(R.id.lvReminder);
        waitFor(() -> lv.getCount() == 2);
        assertEquals("Late Show", title(lv, 0));
        assertEquals(logo, lv.getChildAt(0).findViewById(R.id.ivChannelLogo).getTag());
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(late.getStartDate()),
                ((TextView) lv.getChildAt(0).findViewById(R.id.tvShowtimeDate)).getText().toString());

        EditText search = main.findViewById(R.id.etSearch);
        // Pressing Done runs the search, and "news" matches "Early News" despite the difference in
        // case.
        search.setText("news");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> lv.getCount() == 1);
        assertEquals("Early News", title(lv, 0));

        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        lv.getChildAt(0).findViewById(R.id.btnAlarm).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.deletethisreminder), ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString());
        assertEquals(2, AlarmMgr.alarms.size());
        // The right button confirms the deletion. The reminder and its scheduled alarm are
        // removed, leaving only id 7 and one alarm, and the dialog closes.
        dialog.findViewById(R.id.btnRight).performClick();
        waitFor(() -> lv.getCount() == 0);
        assertEquals(Collections.singleton(7), AlarmMgr.alarms.keySet());
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        assertFalse(dialog.isShowing());
    }

    static String title(ListView lv, int i) {
        return ((TextView) lv.getChildAt(0).findViewById(R.id.tvShowtimeTitle)).getText().toString();
    }
}
