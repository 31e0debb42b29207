/*
 * Checks the main screen after login: the tabs that swap fragments in the main frame, back
 * navigation, the test reminder and notification buttons, the limits of the basic account, and
 * logout followed by a fresh login. The helpers find the fragment shown in the main frame and
 * click top bar buttons by their translated label, idling the main looper so that posted work has
 * run.
 */
package com.zalvovo.strmobiltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;

public class MainScreenTest extends AppTest {
    /** Clicks the first view showing the text (the top bar's buttons have no ids). */
    static void clickText(Activity activity, int text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(views.get(0).performClick());
        // The effects of the click are posted to the main thread, so the looper is drained before
        // the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flMain);
    }

    @Test
    public void tabsOpenTheirScreensBackGoesHomeAndTestButtonsRemind() {
        MainActivity main = openMain("demo", "demo123");
        assertTrue(shown(main) instanceof HomeFragment);
        int[] tabs = {R.id.btnChannel, R.id.btnEPG, R.id.btnVOD, R.id.btnRadioChannel, R.id.btnReminder, R.id.btnSettings};
        Class<?>[] screens = {ChannelFragment.class, EPGFragment.class, VODFragment.class, RadioChannelFragment.class,
                ReminderFragment.class, SettingsFragment.class};
        // The tabs and screens arrays are paired by index, so they must stay in the same order.
        // After each tab click, exactly that tab is selected and every other tab is not.
        for (int i = 0; i < tabs.length; i++) {
            ChannelTest.tab(main, tabs[i]);
            assertEquals(screens[i], shown(main).getClass());
            for (int tab : tabs)
                assertEquals(tab == tabs[i], main.findViewById(tab).isSelected());
        }
        // Back from Settings returns to HomeFragment and clears the selection of the last tab.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof HomeFragment);
        assertFalse(main.findViewById(R.id.btnSettings).isSelected());

        long now = System.currentTimeMillis();
        clickText(main, R.string.test_reminder);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The test reminder schedules AlarmReceiver about 5000 ms after the click, and the 1000 ms
        // tolerance absorbs the time spent between reading now and scheduling.
        assertEquals(5000, alarm.getTriggerAtMs() - now, 1000);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        clickText(main, R.string.test_notification);
        assertEquals(1, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void basicUserHasNoVodTabNorMobileData() {
        MainActivity main = openMain("basic", "basic123");
        // The basic account hides the VOD tab and the mobile data setting, and on a mobile network
        // tapping a channel yields the server's not-enabled message.
        assertEquals(View.GONE, main.findViewById(R.id.btnVOD).getVisibility());
        ChannelTest.tab(main, R.id.btnSettings);
        assertEquals(View.GONE, main.findViewById(R.id.rlMobileData).getVisibility());
        ChannelTest.mobileNetwork();
        assertEquals(main.getString(R.string.servermobiledatanotenabled), ChannelTest.tapFirst(main));
    }

    @Test
    public void logoutForgetsTheUserAndLoggingInAgainListsTheChannelsAgain() {
        MainActivity main = openMain("demo", "demo123");
        ChannelTest.open(main);
        clickText(main, R.string.logout);
        LoginActivity login = follow(LoginActivity.class);
        assertEquals("", login.etUsername.getText().toString());
        // After logout, a new launch must not move on from the login screen, which proves the
        // stored user was forgotten. stopLogin is cleared so that nothing but a missing user holds
        // the login screen in place.
        LoginActivity.stopLogin = false;
        launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        type(login, R.id.etUsername, "demo");
        type(login, R.id.etPassword, "demo123");
        click(login, R.id.btnLogin);
        ChannelTest.open(waitForActivity(MainActivity.class));
    }
}
