package com.zalvovo.strmobiltv;

import android.content.Intent;

public class MainThreadUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Intent launchIntent = new Intent(ClientMgr.CurrentActivity, LoginActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ClientMgr.CurrentActivity.startActivity(launchIntent);
        System.exit(0);
    }
}
