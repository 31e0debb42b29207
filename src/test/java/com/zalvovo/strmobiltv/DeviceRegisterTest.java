/*
 * Tests the device register screen against the local test server. It covers listing the account's
 * one device, deleting it after a long-press and confirmation, registering under a typed name, the
 * default name for an empty field and the refusal once the account's device limit is reached. Each
 * result is checked both on screen and in the server's own list via serverDevices.
 */
package com.zalvovo.strmobiltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.strmobiltv.networking.OTTDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DeviceRegisterTest extends AppTest {
    /** The account's devices as the server now lists them. */
    static OTTDevice[] serverDevices() {
        // GlobalProfile is cleared first so the wait below only ends on a fresh reply, not on the
        // profile already held.
        ClientMgr.GlobalProfile = null;
        ClientMgr.Profile(null);
        waitFor(() -> ClientMgr.GlobalProfile != null);
        return ClientMgr.GlobalProfile.ottDevices;
    }

    @Test
    public void listDeleteAndRegisterUnderTypedName() {
        DeviceRegisterActivity register = login("demo", "demo123", DeviceRegisterActivity.class);
        ListView lvDevices = register.findViewById(R.id.lvDevices);
        waitFor(() -> lvDevices.getChildCount() == 1);
        assertEquals("Living room box", ((TextView) lvDevices.getChildAt(0).findViewById(R.id.tvDeviceName)).getText().toString());
        assertTrue(lvDevices.getChildAt(0).performLongClick());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(register.getString(R.string.deletethisdevice), LoginTest.text(ask, R.id.tvContent));
        ask.findViewById(R.id.btnRight).performClick();
        waitFor(() -> lvDevices.getChildCount() == 0);
        assertEquals(0, serverDevices().length);

        type(register, R.id.etDeviceName, "My phone");
        click(register, R.id.btnRegisterDevice);
        waitForActivity(MainActivity.class);
        // The typed name is also kept in the shared preferences under deviceName.
        assertEquals("My phone", LoginTest.prefs().getString("deviceName", null));
        OTTDevice[] devices = serverDevices();
        assertEquals(1, devices.length);
        assertEquals(ClientMgr.DUID, devices[0].deviceId);
        assertEquals("My phone", devices[0].deviceName);
    }

    @Test
    public void emptyNameRegistersAsAndroidAndLimitRefusalShows() {
        DeviceRegisterActivity register = login("basic", "basic123", DeviceRegisterActivity.class);
        click(register, R.id.btnRegisterDevice);
        waitForActivity(MainActivity.class);
        assertEquals("android", serverDevices()[0].deviceName);

        // A new ANDROID_ID makes the app derive another DUID, "A_" followed by it, so the server
        // sees a second device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "second");
        launch();
        // No credentials are typed here; the second start reaches the register screen on its own.
        DeviceRegisterActivity second = waitForActivity(DeviceRegisterActivity.class);
        assertEquals("A_second", ClientMgr.DUID);
        click(second, R.id.btnRegisterDevice);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvContent) != null
                && LoginTest.text(ShadowDialog.getLatestDialog(), R.id.tvContent).startsWith("You can register at most 1 device"));
        // After the refusal the button is usable again, no screen opens and the server still lists
        // only the first device.
        assertTrue(second.btnRegisterDevice.isEnabled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, serverDevices().length);
    }
}
