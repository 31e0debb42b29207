package com.zalvovo.strmobiltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zalvovo.strmobiltv.networking.ImageAsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Base of the app's tests: the stand-in server on this machine, and the app started from its launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        ClientMgr.BaseUrl = server.baseUrl();
        LoginActivity.stopLogin = false;
        // Image downloads still running when the last test ended never hand back their slot.
        Field running = ImageAsyncTask.class.getDeclaredField("running");
        running.setAccessible(true);
        running.setInt(null, 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds (replies arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the activity that the given one has asked for, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent);
        return controller.setup().get();
    }

    /** Waits until the app asks for the given activity, then starts it. */
    public static <T extends Activity> T waitForActivity(Class<T> expected) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return follow(expected);
    }

    /** The app's start: the launcher activity, which opens the login screen. */
    public static LoginActivity launch() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        return follow(LoginActivity.class);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in from the start and opens the screen the server's device check leads to. */
    public static <T extends Activity> T login(String user, String password, Class<T> expected) {
        LoginActivity login = launch();
        type(login, R.id.etUsername, user);
        type(login, R.id.etPassword, password);
        click(login, R.id.btnLogin);
        return waitForActivity(expected);
    }

    /** Logs in, registers this device on the register screen and opens the main screen. */
    public static MainActivity openMain(String user, String password) {
        click(login(user, password, DeviceRegisterActivity.class), R.id.btnRegisterDevice);
        return waitForActivity(MainActivity.class);
    }
}
