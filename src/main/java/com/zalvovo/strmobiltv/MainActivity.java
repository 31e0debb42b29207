/*
 * Hosts the main screens as fragments in flMain, switched by the side buttons. On first creation
 * it adds a HomeFragment tagged with its class name. Each section button highlights itself through
 * SelectButton and calls Navigate. Navigate queues a pop of the whole back stack, then either
 * keeps a fragment of the same class that is already showing or replaces flMain with the new one.
 * Only the radio station and device list screens go on the back stack. Back from a non-home screen
 * with an empty stack returns home. Two test handlers schedule a sample alarm and post a sample
 * notification.
 */
package com.zalvovo.strmobiltv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.zalvovo.strmobiltv.networking.Showtime;

import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

    Button btnSettings;
    Button btnRadioChannel;
    Button btnChannel;
    Button btnReminder;
    Button btnEPG;
    Button btnVOD;

    Button selectedButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ClientMgr.CurrentActivity = this;
        btnSettings = findViewById(R.id.btnSettings);
        btnRadioChannel = findViewById(R.id.btnRadioChannel);
        btnChannel = findViewById(R.id.btnChannel);
        btnReminder = findViewById(R.id.btnReminder);
        btnEPG = findViewById(R.id.btnEPG);
        btnVOD = findViewById(R.id.btnVOD);
        // Reads ClientMgr.GlobalLoginResponse, so it must be set before this activity starts. VOD
        // stays hidden unless the login granted it.
        btnVOD.setVisibility(ClientMgr.GlobalLoginResponse.vodRights ? View.VISIBLE : View.GONE);
        if(findViewById(R.id.flMain) != null) {
            // On recreation the fragment manager restores the fragments it had, so adding another
            // HomeFragment would duplicate it.
            if(savedInstanceState != null)
                return;
            HomeFragment homeFragment = new HomeFragment();
            homeFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.flMain, homeFragment,
                    homeFragment.getClass().getName()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClientMgr.CurrentActivity = this;
    }

    @Override
    public void onBackPressed() {
        // For example, on ChannelFragment the stack is empty and no home fragment exists, so Back
        // goes home. On RadioStationFragment the stack has an entry, so the default pop runs.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0 &&
                getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName()) == null) {
            Home_Click(null);
            return;
        }
        super.onBackPressed();
    }

    public void Back_Click(View view) {
        onBackPressed();
    }

    public void Home_Click(View view) {
        SelectButton(null);
        Navigate(new HomeFragment());
    }

    public void Reminder_Click(View view) {
        SelectButton(view);
        Navigate(new ReminderFragment());
    }

    public void Settings_Click(View view) {
        SelectButton(view);
        Navigate(new SettingsFragment());
    }

    /**
     * Returns false and shows a dialog only on a mobile network when the server or the user
     * disallows mobile data. The server is checked first, so only its message appears when both
     * are off. Wi-Fi or no network returns true.
     */
    public static boolean CheckMobileDataEnabled(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager)activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            if(!ClientMgr.ServerMobileData) {
                Utils.CreateAlertDialog(activity, activity.getString(R.string.error),
                        activity.getString(R.string.servermobiledatanotenabled), null).show();
                return false;
            }
            else
                if(!ClientMgr.MobileData) {
                    Utils.CreateAlertDialog(activity, activity.getString(R.string.error),
                            activity.getString(R.string.mobiledatanotenabled), null).show();
                    return false;
                }
        }
        return true;
    }

    public void RadioChannel_Click(View view) {
        SelectButton(view);
        Navigate(new RadioChannelFragment());
    }

    public void RadioStation_Click(View view) {
        Navigate(new RadioStationFragment(), true);
    }

    public void Channel_Click(View view) {
        SelectButton(view);
        Navigate(new ChannelFragment());
    }

    public void EPG_Click(View view) {
        SelectButton(view);
        Navigate(new EPGFragment());
    }

    public void VOD_Click(View view) {
        SelectButton(view);
        Navigate(new VODFragment());
    }

    public void Logout_Click(View view) {
        SelectButton(null);
        // The stored credentials go, so neither the login screen nor the next start logs in again.
        getSharedPreferences("DEFAULT", Context.MODE_PRIVATE).edit().remove("un").remove("pw").remove("ln").commit();
        Intent intent = new Intent(this, LoginActivity.class);
        // If a LoginActivity sits beneath in the task, CLEAR_TOP finishes this activity and
        // everything above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void DeviceList_Click(View view) {
        Navigate(new DeviceListFragment(), true);
    }

    public void Navigate(Fragment fragment) {
        Navigate(fragment, false);
    }

    public void Navigate(Fragment fragment, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack only queues the pop, so the entry count and entries stay the same while
        // this loop runs.
        for(int i = 0; i < fm.getBackStackEntryCount(); i++) {
            // By id, so that the VOD detail's own back stack (its episode list) takes none of the pops.
            fm.popBackStack(fm.getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        String backStateName = fragment.getClass().getName();
        // A fragment of the same class already present, found by its class-name tag, is kept and
        // the new instance is dropped, so tapping the current section again does nothing.
        if(!fm.popBackStackImmediate(backStateName, 0) &&
                fm.findFragmentByTag(backStateName) == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            if(addToBackStack)
                ft.addToBackStack(backStateName);
            ft.replace(R.id.flMain, fragment, backStateName);
            ft.commit();
        }
    }

    public void SelectButton(View button) {
        // Radio keeps playing only when the radio channel button is selected. Any other selection
        // stops it, including null from Home and Logout.
        if(button != btnRadioChannel)
            RadioMgr.Stop();
        if(selectedButton != null)
            selectedButton.setSelected(false);
        // A null button leaves nothing highlighted.
        selectedButton = (Button)button;
        if(selectedButton != null)
            selectedButton.setSelected(true);
    }


    public void Test_Click(View view) {
        Showtime showtime = new Showtime();
        showtime.id = 100;
        showtime.title = "TESZT";
        // Alarm fires 5 seconds from now
        AlarmManager alarmManager = (AlarmManager)ClientMgr.CurrentActivity.getSystemService(Context.ALARM_SERVICE);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, 5);
        Intent intent = new Intent(ClientMgr.CurrentActivity, AlarmReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("showtime", showtime);
        intent.putExtra("bundle", bundle);
        // The request code is the showtime id. With FLAG_UPDATE_CURRENT, repeated taps reuse the
        // same pending broadcast, so the alarm is replaced rather than added.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ClientMgr.CurrentActivity, showtime.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
    }

    public void Test_Click2(View view) {
        String channel_id = "CHANNEL_ID";
        Notification notif =  new NotificationCompat.Builder(this, channel_id)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle("TESZT")
                .setContentText(getResources().getString(R.string.beginssoon))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channel_id, "ST TV",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        // Fixed id 1, so each call replaces the previous notification.
        notificationManager.notify(1, notif);
    }
}
