/*
 * Drives the login screen end to end against the test server by typing credentials, clicking login
 * and waiting for the next activity, then checking the shared preferences the app writes. Small
 * helpers read the "DEFAULT" preferences, the text views of a dialog, and views found by their
 * visible text, which is how the language buttons are located. The tests cover automatic login on
 * a later start and login after the screen is recreated. They also cover input and server errors
 * shown as shifted fields or dialogs, restarting in a chosen language, and the path of the push
 * token and messages through the Firebase services.
 */
package com.zalvovo.strmobiltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoginTest extends AppTest {
    /**
     * Mode 0 is Context.MODE_PRIVATE, and the name must match the file the app writes, or every
     * read here returns its default.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DEFAULT", 0);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * findViewsWithText gathers every view whose text contains the given text, ignoring case. Only
     * the first match decides, and an empty result gives false instead of failing.
     */
    static boolean shows(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return !views.isEmpty() && views.get(0).isShown();
    }

    /**
     * Clicking a language label restarts the login screen, so the helper returns the new
     * LoginActivity rather than the one clicked. The click must be handled, or the assertion fails
     * before anything is followed.
     */
    static LoginActivity clickText(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(views.get(0).performClick());
        return follow(LoginActivity.class);
    }

    @Test
    public void loginOpensDeviceRegistrationThenNextStartLogsInByItself() {
        // The topic set survives between tests, so it is emptied first, and the check below then
        // proves that this launch subscribed to "news".
        FirebaseMessaging.subscribedTopics.clear();
        LoginActivity login = launch();
        assertTrue(FirebaseMessaging.subscribedTopics.contains("news"));
        // Login is tried only once the server holds the same token for the device id, so the token
        // is registered before any credentials are sent.
        waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(server.tokenOf(ClientMgr.DUID)));
        type(login, R.id.etUsername, "basic");
        type(login, R.id.etPassword, "basic123");
        click(login, R.id.btnLogin);
        DeviceRegisterActivity register = waitForActivity(DeviceRegisterActivity.class);
        // A successful login stores the user name and, under "ln", the value 8, which is the
        // number of characters in "basic123".
        assertEquals("basic", prefs().getString("un", null));
        assertEquals(8, prefs().getInt("ln", 0));
        click(register, R.id.btnRegisterDevice);
        waitForActivity(MainActivity.class);

        // On the second start the fields are filled from the stored values, with 8 characters in
        // the password box, and the screen moves to MainActivity without a click.
        LoginActivity again = launch();
        assertEquals("basic", again.etUsername.getText().toString());
        assertEquals(8, again.etPassword.getText().length());
        waitForActivity(MainActivity.class);
    }

    @Test
    public void storedPasswordStillLogsInAfterTheScreenIsRotated() {
        login("basic", "basic123", DeviceRegisterActivity.class);
        // Keeps the coming launch from logging in by itself, so the click after recreate is what
        // uses the stored password.
        LoginActivity.stopLogin = true;
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        controller.recreate();
        click(controller.get(), R.id.btnLogin);
        waitForActivity(DeviceRegisterActivity.class);
    }

    @Test
    public void emptyFieldShakesWrongPasswordAndNoServerShowDialogs() throws Exception {
        LoginActivity login = launch();
        type(login, R.id.etUsername, "demo");
        login.etUsername.requestFocus();
        login.btnLogin.performClick();
        // With the password empty, the click keeps the button enabled, moves focus to the password
        // box and shifts that box to -100 on x, and no request is sent.
        assertEquals(-100f, login.etPassword.getTranslationX(), 0);
        assertTrue(login.etPassword.isFocused());
        assertTrue(login.btnLogin.isEnabled());
        type(login, R.id.etUsername, "");
        type(login, R.id.etPassword, "demo123");
        login.btnLogin.performClick();
        assertEquals(-100f, login.etUsername.getTranslationX(), 0);
        assertTrue(login.etUsername.isFocused());
        // Neither empty-field case reaches the server, so no dialog exists yet.
        assertNull(ShadowDialog.getLatestDialog());

        type(login, R.id.etUsername, "demo");
        type(login, R.id.etPassword, "wrong");
        click(login, R.id.btnLogin);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.error), text(error, R.id.tvTitle));
        assertEquals("Wrong user name or password.", text(error, R.id.tvContent));
        assertTrue(login.btnLogin.isEnabled());
        // A rejected login stores no user and starts no activity.
        assertNull(prefs().getString("un", null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Port 0 asks for any free port. Closing the socket at the end of the block leaves nothing
        // listening there, so the next login's connection is refused and the offline message
        // appears.
        try (ServerSocket closed = new ServerSocket(0)) {
            ClientMgr.BaseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/clientconnector/rest";
        }
        // Dismisses the first error dialog, so the wait below can tell a new dialog from it by
        // identity.
        error.findViewById(R.id.btnMiddle).performClick();
        click(login, R.id.btnLogin);
        waitFor(() -> ShadowDialog.getLatestDialog() != error);
        assertEquals(login.getString(R.string.offlinemessage), text(ShadowDialog.getLatestDialog(), R.id.tvContent));
        assertTrue(login.btnLogin.isEnabled());
    }

    @Test
    public void languageRestartsLoginScreenInIt() {
        // Each language button saves its choice and restarts the screen in that language: "Magyar"
        // stores language "hu", and "Srpski" stores country "RS".
        LoginActivity hu = clickText(launch(), "Magyar");
        assertEquals("hu", prefs().getString("language", null));
        assertTrue(shows(hu, "Bejelentkezés"));
        LoginActivity sr = clickText(hu, "Srpski");
        assertEquals("RS", prefs().getString("country", null));
        assertTrue(shows(sr, "Prijava"));
        assertFalse(shows(sr, "Bejelentkezés"));
        // the app keeps the chosen language when the system's configuration changes
        App app = (App) sr.getApplication();
        // A system switch to English is simulated by updating the resources and notifying the app,
        // and the string lookup afterwards must still give the Serbian text.
        Configuration english = new Configuration(app.getResources().getConfiguration());
        english.setLocale(Locale.ENGLISH);
        app.getResources().updateConfiguration(english, app.getResources().getDisplayMetrics());
        app.onConfigurationChanged(english);
        assertEquals("Greška", app.getString(R.string.error));
        assertTrue(shows(clickText(sr, "English"), "Sign in"));
    }

    @Test
    public void refreshedTokenIsSentAndDataMessageBecomesNotification() {
        // A refreshed token is sent to the server, and the wait ends when the server's token for
        // the device id equals the current one.
        Robolectric.buildService(STTVFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(server.tokenOf(ClientMgr.DUID)));

        Map<String, String> data = new HashMap<>();
        data.put("title", "Tonight");
        data.put("body", "The final, live at 20:00");
        // A data-only message with a title and a body is turned into a notification that carries
        // them as its title and text extras.
        Robolectric.buildService(STTVFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Tonight", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The final, live at 20:00", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
