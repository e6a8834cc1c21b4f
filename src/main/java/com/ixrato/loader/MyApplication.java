/*
 * Keeps the application context in a static field for code without one, then opens the saved
 * loaders; the context is set first because opening reads preferences through it.
 */
package com.ixrato.loader;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        LoaderManager.open();
    }

    public static Context getContext() {
        return context;
    }
}
