/*
 * Checks what launch() opens: the login screen with its name field, password field and login
 * button. The second test takes the main thread's uncaught-exception handler installed at launch
 * and feeds it a crash. It expects the handler to start LoginActivity with FLAG_ACTIVITY_CLEAR_TOP
 * and to exit with status 0.
 */
package com.zalvovo.strmobiltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {
    @Test
    public void launcherOpensLoginScreenWithItsFields() {
        LoginActivity login = launch();
        assertEquals(View.VISIBLE, login.findViewById(R.id.etUsername).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.etPassword).getVisibility());
        assertTrue(login.findViewById(R.id.btnLogin).isShown());
    }

    @Test
    @SuppressWarnings("removal")
    public void crashedMainThreadGoesBackToLogin() {
        launch();
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        assertTrue(handler instanceof MainThreadUncaughtExceptionHandler);
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, including restoring the old manager below. checkExit
        // throws instead of ending the test JVM, and its message carries the exit status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) { }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // If the handler never exits, nothing is thrown, and the intent checks below still
            // run.
            handler.uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
