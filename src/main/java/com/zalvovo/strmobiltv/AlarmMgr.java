/*
 * Keeps the user's showtime reminders in a static map keyed by showtime id, schedules one exact
 * wake-up alarm per showtime through AlarmManager, and mirrors the map to the private file
 * alarm.dat after each change. add and remove update the map, the system alarm and the file
 * together. loadAlarms restores the map from the file, and clearExpiredAlarms drops reminders
 * whose showtime has already started. Every method reaches the system through
 * ClientMgr.CurrentActivity, so it must be set before any of them runs.
 */
package com.zalvovo.strmobiltv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalvovo.strmobiltv.networking.Showtime;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AlarmMgr {
    /**
     * Keyed by showtime id, so adding the same showtime twice replaces the earlier entry.
     */
    public static HashMap<Integer, AlarmItem> alarms = new HashMap<>();

    /**
     * Started showtimes are pruned first; the returned list is a new ArrayList, so callers can
     * change it without touching the map.
     */
    public static ArrayList<AlarmItem> getAlarms() {
        clearExpiredAlarms();
        return new ArrayList<>(alarms.values());
    }

    public static void add(int channelId, String channelLogoHiRes, Showtime showtime) {
        AlarmItem alarmItem = new AlarmItem();
        alarmItem.channelId = channelId;
        alarmItem.logoHiRes = channelLogoHiRes;
        alarmItem.showtime = showtime;

        alarms.put(showtime.id, alarmItem);

        AlarmManager alarmManager = (AlarmManager)ClientMgr.CurrentActivity.getSystemService(Context.ALARM_SERVICE);

        // Fire five minutes before the showtime starts
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTime(showtime.getStartDate());
        // Example: a showtime starting at 20:00 triggers at 19:55.
        alarmTime.add(Calendar.MINUTE, -5);

        Intent intent = new Intent(ClientMgr.CurrentActivity, AlarmReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("showtime", showtime);

        intent.putExtra("bundle", bundle);

        // The showtime id is the request code, so a second add for the same showtime updates the
        // existing PendingIntent instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ClientMgr.CurrentActivity, showtime.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pendingIntent);
        saveAlarms();
    }

    public static void remove(int showtimeId) {
        alarms.remove(showtimeId);

        AlarmManager alarmManager = (AlarmManager)ClientMgr.CurrentActivity.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(ClientMgr.CurrentActivity, AlarmReceiver.class);
        // PendingIntent matching ignores extras, so this intent without the bundle still matches
        // the one made in add through its component and the showtime id request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ClientMgr.CurrentActivity, showtimeId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(pendingIntent);

        saveAlarms();
    }

    public static void saveAlarms() {
        try {
            FileOutputStream fos = ClientMgr.CurrentActivity.openFileOutput("alarm.dat", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(alarms);
            oos.close();
            fos.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadAlarms() {
        try {
            FileInputStream fis = ClientMgr.CurrentActivity.openFileInput("alarm.dat");
            ObjectInputStream ois = new ObjectInputStream(fis);
            // A missing or unreadable file lands in the empty catch and leaves the current map as
            // it was.
            alarms = (HashMap)ois.readObject();
            clearExpiredAlarms();
            ois.close();
            fis.close();
        }
        catch (Exception ex) { }
    }

    public static void clearExpiredAlarms() {
        Date now = new Date();

        // The size is compared afterwards so the file is rewritten only when something was
        // removed; e.g. three reminders with one already started leave two and trigger a save.
        int oldSize = alarms.size();

        Iterator it = alarms.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            AlarmItem alarmItem = (AlarmItem)pair.getValue();

            if (alarmItem.showtime.getStartDate().before(now)) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the map.
                it.remove();
            }
        }

        if (oldSize != alarms.size()) {
            saveAlarms();
        }
    }

    public static class AlarmItem implements Serializable {
        public int channelId;
        public String logoHiRes;
        public Showtime showtime;
    }
}
