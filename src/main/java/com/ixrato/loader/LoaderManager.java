package com.ixrato.loader;

import android.content.Context;
import android.content.SharedPreferences;

import dwl.Dwl;
import dwl.LoaderInfo;
import dwl.Manager;

/** The app's one dwl.Manager, kept in the app's preferences after each change. */
public class LoaderManager {
    private static final String KEY = "manager";
    private static Manager manager;

    private static SharedPreferences preferences() {
        return MyApplication.getContext().getSharedPreferences("loader", Context.MODE_PRIVATE);
    }

    /** Opens the saved Manager, its download folder the app's own files folder. */
    public static void open() {
        manager = Dwl.openManager(preferences().getString(KEY, ""));
        manager.setSettingsDownloadPath(MyApplication.getContext().getFilesDir().getAbsolutePath());
    }

    private static void save() {
        preferences().edit().putString(KEY, manager.saveSettings()).apply();
    }

    public static int getLoaderCount() {
        return (int) manager.len();
    }

    public static LoaderInfo getLoaderInfo(int index) {
        return manager.getLoaderInfo(index);
    }

    /** Adds the URL, named after it, and starts loading it. */
    public static int add(String url) {
        manager.add(url, "", "", "");
        int index = getLoaderCount() - 1;
        start(index);
        return index;
    }

    public static void start(int index) {
        manager.load(index);
        save();
    }

    public static void stop(int index) {
        manager.stop(index);
        save();
    }

    public static void remove(int index) {
        manager.rem(index);
        save();
    }

    public static String getFileName(int index) {
        return manager.getLoaderFileName(index);
    }
}
