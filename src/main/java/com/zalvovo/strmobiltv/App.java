package com.zalvovo.strmobiltv;

import android.app.Application;
import android.content.res.Configuration;

public class App extends Application {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app language after every configuration change.
        Utils.SetLanguageContext(this);

    }
}
