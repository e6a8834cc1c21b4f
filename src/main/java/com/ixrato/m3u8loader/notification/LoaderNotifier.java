/*
 * Keeps one system notification, id 0, in step with a loader's progress, and offers a toast helper
 * that can be called from any thread. startUpdating records which loader to follow and starts a
 * background thread only if none is running. That thread redraws the notification through
 * showNotification every 200 ms while the loader is loading. The followed index, a request counter
 * and the running flag are shared between callers and the thread and are changed under one lock.
 * cancelNotification removes the same id.
 */
package com.ixrato.m3u8loader.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.ixrato.loader.LoaderManager;
import com.ixrato.loader.MyApplication;
import com.ixrato.loader.Utils;
import com.ixrato.m3u8loader.MainActivity;
import com.ixrato.m3u8loader.R;

import dwl.LoaderInfo;

public class LoaderNotifier {
    private static boolean running = false;
    /**
     * -1 means no loader is followed; the thread then shows the last loader once and stops.
     */
    private static int currentIndex = -1;
    private static Object lock = new Object();
    /**
     * Counts startUpdating calls, so the thread can tell whether a call arrived after its final
     * check.
     */
    private static int requests = 0;

    public static void cancelNotification() {
        Context context_ = MyApplication.getContext();
        NotificationManager mNotificationManager = (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is the one showNotification posts under, so this removes the loader notification.
        mNotificationManager.cancel(0);
    }

    public static void startUpdating(int index) {
        synchronized (lock) {
            currentIndex = index;
            requests++;
            // A running thread picks up the new index on its next pass, so only the first call
            // starts a thread.
            if (running)
                return;
            running = true;
        }

        // refresh the notification until the loader leaves the loading state
        new Thread(new Runnable() {
            @Override
            public void run() {
                int seen = 0;
                while (running) {
                    // Snapshot of the request count for this pass, compared again after the loop
                    // ends.
                    seen = requests;
                    Context context = MyApplication.getContext();
                    LoaderNotifier.showNotification(context, currentIndex);
                    // With no index, the last loader's notification is shown once if any loader
                    // exists; otherwise the notification is removed.
                    if (currentIndex == -1) {
                        if(LoaderManager.getLoaderCount()>0)
                            LoaderNotifier.showNotification(context, LoaderManager.getLoaderCount() - 1);
                        else
                            LoaderNotifier.cancelNotification();
                        break;
                    }

                    LoaderInfo loaderInfo = LoaderManager.getLoaderInfo(currentIndex);
                    // Status 1 is loading, and any other status ends the loop after the final
                    // notification shown above. A missing LoaderInfo keeps the loop polling.
                    if (loaderInfo != null)
                        if (loaderInfo.getStatus() != 1)
                            break;

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared under the lock; a call that came after the last check starts a new thread.
                synchronized (lock) {
                    running = false;
                    // If startUpdating was called after the last snapshot, for example with
                    // another index, the loop may have stopped on the old loader's status, so
                    // updating restarts for the current index.
                    if (requests != seen)
                        startUpdating(currentIndex);
                }
            }
        }).start();
    }

    static void showNotification(final Context context_, final int index) {
        // A null context or index -1 shows nothing.
        if (context_ != null && index != -1) {
            NotificationManager mNotificationManager = (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent resultIntent = new Intent(context_, MainActivity.class);
            // Tapping opens MainActivity; FLAG_UPDATE_CURRENT reuses the pending intent with
            // request code 0 on each refresh.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context_, 0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            LoaderInfo loaderInfo = LoaderManager.getLoaderInfo(index);
            if (loaderInfo != null) {
                int progressMax = 100;
                int progressCurrent = 0;
                String title = loaderInfo.getName();
                String message = "";

                // status codes: 0 stopped, 1 loading, 2 complete, 3 error
                switch ((int) loaderInfo.getStatus()) {
                    case 3:
                        message = context_.getResources().getString(R.string.status_load_error) +": " + loaderInfo.getError();
                        break;
                    case 1:
                        String strLoadedMbytes1 = Utils.formatBytes(loaderInfo.getLoadedBytes());
                        String strSpeed = "";
                        if (loaderInfo.getSpeed() > 0)
                            strSpeed = Utils.formatBytes(loaderInfo.getSpeed()) + "/s   ";
                        message = context_.getResources().getString(R.string.status_load_loading) + " " + loaderInfo.getThreads() + "   " + strSpeed + strLoadedMbytes1;
                        break;
                    case 2:
                        String strLoadedMbytes2 = Utils.formatBytes(loaderInfo.getLoadedBytes());
                        message = context_.getResources().getString(R.string.status_load_complete)  + " " + strLoadedMbytes2;
                        break;
                    case 0:
                        String strLoadedMbytes3 = Utils.formatBytes(loaderInfo.getLoadedBytes());
                        String strProgres = loaderInfo.getCompleted() + " / " + loaderInfo.getLoadingCount() + " ";
                        message = context_.getResources().getString(R.string.status_load_stopped) + " " + strProgres + strLoadedMbytes3;
                        break;
                    default:
                        message = context_.getResources().getString(R.string.status_load_unknown);
                }
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context_)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

                if (loaderInfo.getLoadingCount() > 0) {
                    progressCurrent = (int) ((loaderInfo.getCompleted() * 100) / loaderInfo.getLoadingCount());
                    // The bar is added only when the percentage is above zero: 3 of 400 parts
                    // gives 300/400 = 0 and no bar, while 40 of 400 gives 10.
                    if (progressCurrent > 0)
                        mBuilder.setProgress(progressMax, progressCurrent, false);
                }

                // The getColor overload that takes a theme exists from API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mBuilder.setColor(context_.getResources().getColor(R.color.colorPrimaryDark,null));
                } else {
                    mBuilder.setColor(context_.getResources().getColor(R.color.colorPrimaryDark));
                }

                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                    mBuilder.setSmallIcon(R.drawable.ic_file_download_black_24dp);
                else
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);

                // getNotification is used up to API 15 and build on later ones; posting under id 0
                // replaces any earlier notification.
                Notification notification = Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? mBuilder.getNotification() : mBuilder.build();
                mNotificationManager.notify(0, notification);
            }
        }
    }

    public static void showToast(final String message){
        try {
            // Toasts are shown on the main looper, so the message is posted there and this method
            // works from worker threads.
            Handler myHandler = new Handler(Looper.getMainLooper());
            myHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(MyApplication.getContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
