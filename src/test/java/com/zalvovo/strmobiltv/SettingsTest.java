/*
 * Drives MainActivity's settings and devices screens through the UI. The first test reads the
 * profile fields and changes two checkboxes and the stream-quality spinner. It then relaunches and
 * checks that the ClientMgr statics and the widgets hold the stored choices. The second test
 * deletes another device from the list and checks the count after a reload. The @After method puts
 * the shared static flags back so no test sees another's changes.
 */
package com.zalvovo.strmobiltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

public class SettingsTest extends AppTest {
    /**
     * Also called partway through the first test, to give the statics the values a fresh process
     * would start with.
     */
    @After
    public void defaults() {
        ClientMgr.MobileData = true;
        ClientMgr.HardwareAccelerated = false;
    }

    /**
     * Searches the whole window's decor view, so it finds views in whichever fragment the activity
     * shows.
     */
    static String text(MainActivity main, int id) {
        return ChannelTest.text(main.getWindow().getDecorView(), id);
    }

    @Test
    public void settingsShowTheProfileAndChoicesAreReadBackAtNextStart() {
        MainActivity main = openMain("demo", "demo123");
        click(main, R.id.btnSettings);
        // The profile appears asynchronously, so the test polls until the limit reads 3/2; the
        // second test sees the same field fall to 3/1 after one deletion.
        waitFor(() -> "3/2".equals(text(main, R.id.tvDeviceLimit)));
        // Joining the four fields with | checks them in one assertion and shows all of them when
        // it fails.
        assertEquals("demo|android|" + ClientMgr.DUID + "|1.6 (7)", text(main, R.id.tvUsername) + "|" + text(main, R.id.tvDeviceName)
                + "|" + text(main, R.id.tvDeviceId) + "|" + text(main, R.id.tvVersion));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlMobileData).getVisibility());
        // Both boxes are flipped away from the values defaults() sets; the checks after the
        // relaunch expect mobile data off and hardware acceleration on.
        main.findViewById(R.id.cbMobileData).performClick();
        main.findViewById(R.id.cbHardwareAccelerated).performClick();
        ((Spinner) main.findViewById(R.id.sStreamQuality)).setSelection(2);
        // Runs the tasks queued on the main looper, such as the spinner's selection callback,
        // before the statics are reset below.
        shadowOf(Looper.getMainLooper()).idle();
        // The next start: a new process has the defaults; the stored login opens the main screen.
        defaults();
        // Emptied too, so the "01-" checked after the relaunch can only come from the stored
        // choice made at spinner position 2.
        ClientMgr.StreamQuality = "";
        launch();
        MainActivity next = waitForActivity(MainActivity.class);
        assertEquals("false true 01-", ClientMgr.MobileData + " " + ClientMgr.HardwareAccelerated + " " + ClientMgr.StreamQuality);
        click(next, R.id.btnSettings);
        assertEquals("false true 2", ((CheckBox) next.findViewById(R.id.cbMobileData)).isChecked() + " "
                + ((CheckBox) next.findViewById(R.id.cbHardwareAccelerated)).isChecked() + " "
                + ((Spinner) next.findViewById(R.id.sStreamQuality)).getSelectedItemPosition());
    }

    @Test
    public void deviceListDeletesAnotherDeviceButNotThisOne() {
        MainActivity main = openMain("demo", "demo123");
        MainScreenTest.clickText(main, R.string.devices);
        ListView list = main.findViewById(R.id.lvDevices);
        // Both rows and both logos must be loaded before the rows are compared.
        waitFor(() -> list.getChildCount() == 2 && HomeTest.loaded(list.getChildAt(0).findViewById(R.id.ivDeviceLogo))
                && HomeTest.loaded(list.getChildAt(1).findViewById(R.id.ivDeviceLogo)));
        // The other device is listed first and this device second.
        View other = list.getChildAt(0), self = list.getChildAt(1);
        // The registration time is fixed in the Budapest zone, then formatted in the JVM's default
        // zone and locale with a medium date and a short time.
        Date registered = Date.from(ZonedDateTime.of(2024, 11, 3, 19, 42, 0, 0, ZoneId.of("Europe/Budapest")).toInstant());
        assertEquals("Living room box " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(registered),
                ChannelTest.text(other, R.id.tvDeviceName) + " " + ChannelTest.text(other, R.id.tvRegistered));
        assertEquals("android", ChannelTest.text(self, R.id.tvDeviceName));
        // This device has no usable delete button; only the other row's can be clicked.
        assertEquals(View.INVISIBLE, self.findViewById(R.id.btnDelete).getVisibility());
        assertTrue(other.findViewById(R.id.btnDelete).performClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.deletethisdevice), ChannelTest.text(dialog.getWindow().getDecorView(), R.id.tvContent));
        assertTrue(dialog.findViewById(R.id.btnRight).performClick());
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("android", ChannelTest.text(list.getChildAt(0), R.id.tvDeviceName));
        // Opened again, the list and the count come from the server.
        main.onBackPressed();
        // Advances the main looper by a second, so tasks posted with a delay run before the list
        // is opened again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainScreenTest.clickText(main, R.string.devices);
        waitFor(() -> "3/1".equals(text(main, R.id.tvDeviceLimit)));
    }
}
