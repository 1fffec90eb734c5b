package com.valsalix.appuninstaller.utility;

import android.app.Application;

/**
 * The application object, kept so code without a context at hand can reach one.
 */
public class AppHolder extends Application {
    private static AppHolder instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppHolder app() {
        return instance;
    }
}
