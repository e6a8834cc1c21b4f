/*
 * Runs the app by hand. It adds the URL from the url system property through MainActivity and
 * prints the latest toast. Then, once a second, it prints each list row's name, status and
 * progress and the first notification until the loader leaves status 1. Last it prints the file
 * and its size.
 */
package com.ixrato.m3u8loader;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.widget.*;

import com.ixrato.loader.LoaderManager;

import java.io.File;
import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

/** The app's start here: MainActivity under Robolectric loads -Durl=..., printing what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ((EditText) activity.findViewById(R.id.editTextUrl)).setText(System.getProperty("url"));
    activity.findViewById(R.id.buttonAdd).performClick();
    ListView list = activity.findViewById(R.id.listViewLoaders);
    int index = LoaderManager.getLoaderCount() - 1;
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    // No loader exists, as after an empty URL, so there is nothing to follow.
    if (index < 0)
      return;
    for (boolean loading = true; loading; ) {
      // The status is read before the sleep, so one more pass prints the rows after loading ends.
      loading = LoaderManager.getLoaderInfo(index).getStatus() == 1;
      Thread.sleep(1000);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      for (int i = 0; i < list.getChildCount(); i++) {
        // Reads row views by position: name, status text, then progress bar.
        LinearLayout row = (LinearLayout) list.getChildAt(i);
        System.out.println("row " + i + ": " + ((TextView) row.getChildAt(0)).getText() + " | "
            + ((TextView) row.getChildAt(1)).getText() + " | " + ((ProgressBar) row.getChildAt(2)).getProgress() + "%");
      }
      Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
      // No notification may have been posted yet.
      if (n != null)
        System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT));
    }
    File file = new File(LoaderManager.getFileName(index));
    System.out.println("file: " + file + " (" + file.length() + " bytes)");
  }
}
