package com.zalvovo.strmobiltv;

import android.app.Application;
import android.content.res.Configuration;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // A crash of the main thread leads back to the login screen.
        Thread.currentThread().setUncaughtExceptionHandler(new MainThreadUncaughtExceptionHandler());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app language after every configuration change.
        Utils.SetLanguageContext(this);

    }
}
