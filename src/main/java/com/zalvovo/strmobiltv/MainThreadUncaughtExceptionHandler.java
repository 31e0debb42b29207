/*
 * On any uncaught exception, it logs the error, starts LoginActivity with CLEAR_TOP from
 * ClientMgr.CurrentActivity, and ends the process with System.exit(0).
 */
package com.zalvovo.strmobiltv;

import android.content.Intent;
import android.util.Log;

public class MainThreadUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("tag", "Uncaught exception, back to the login screen", ex);
        Intent launchIntent = new Intent(ClientMgr.CurrentActivity, LoginActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ClientMgr.CurrentActivity.startActivity(launchIntent);
        System.exit(0);
    }
}
