/*
 * Drives MainActivity under Robolectric against a local Server the way a person would: typing a
 * URL, pressing buttons and tapping rows. It then checks list rows, toasts, notifications, files
 * and saved state. Loading runs on real threads, so each check polls with until, which also
 * advances the main looper so the activity's refresh and the notifications get posted.
 */
package com.ixrato.m3u8loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.*;

import com.ixrato.loader.*;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import dwl.Server;

/** The app's jobs through MainActivity, as a person uses it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * JUnit makes a fresh instance per test, so every test gets its own server and activity.
   */
  private final Server server = new Server();
  private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
  private final ListView list = activity.findViewById(R.id.listViewLoaders);
  private final ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));

  private static void until(BooleanSupplier done) throws Exception {
    // At most 200 rounds of 50 ms real sleep, about ten seconds; each round also runs 500 ms of
    // main-looper time, one refresh period.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
    // Fails the test if the condition never held within the rounds.
    assertTrue(done.getAsBoolean());
  }

  private void add(String path, int status) throws Exception {
    ((EditText) activity.findViewById(R.id.editTextUrl)).setText(path.isEmpty() ? "" : server.url(path));
    click(R.id.buttonAdd);
    int last = LoaderManager.getLoaderCount() - 1;
    // With no loaders, last is -1 and the wait ends at once.
    until(() -> last < 0 || LoaderManager.getLoaderInfo(last).getStatus() == status);
  }

  private void click(int button) {
    activity.findViewById(button).performClick();
  }

  private void select(int row) throws Exception {
    // Rows exist only after the list lays them out on a refresh.
    until(() -> list.getChildCount() > row);
    list.performItemClick(list.getChildAt(row), row, row);
  }

  private String text(int row, int id) {
    return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
  }

  private int color(int row) {
    return ((ColorDrawable) list.getChildAt(row).getBackground()).getColor();
  }

  @Test
  public void listShowsEachLoaderAndSelectsTappedRow() throws Exception {
    add("/master.m3u8", 2);
    add("/v/index.m3u8", 2);
    select(1);
    // Row 1 is selected, so only it gets the highlight color while row 0 has none.
    until(() -> text(1, R.id.textViewStatusItem).equals("Complete") && color(1) == 0x80cccccc && color(0) == 0);
    assertEquals("master index", text(0, R.id.textViewNameItem) + " " + text(1, R.id.textViewNameItem));
    assertEquals(100, ((ProgressBar) list.getChildAt(1).findViewById(R.id.progressBarItem)).getProgress());
  }

  @Test
  public void addLoadsUrlAndEmptyUrlToasts() throws Exception {
    add("", 0);
    until(() -> activity.getString(R.string.url_empty).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(0, LoaderManager.getLoaderCount());
    add("/v/index.m3u8", 2);
    // The loaded file must exist with some content in it.
    assertTrue(new File(LoaderManager.getFileName(0)).length() > 0);
  }

  @Test
  public void startStopAndRemoveSelected() throws Exception {
    server.delay = 300;
    // The 300 ms item delay lets the wait catch status 1 before loading finishes, so Stop has
    // something to stop.
    add("/v/index.m3u8", 1);
    select(0);
    click(R.id.buttonStop);
    assertEquals(0, LoaderManager.getLoaderInfo(0).getStatus());
    click(R.id.buttonStart);
    until(() -> LoaderManager.getLoaderInfo(0).getStatus() == 2);
    click(R.id.buttonRemove);
    assertEquals(0, LoaderManager.getLoaderCount());
  }

  @Test
  public void notificationShowsLoaderUntilRemoved() throws Exception {
    add("/v/index.m3u8", 2);
    until(() -> notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT).startsWith("Complete"));
    Notification notification = notifications.getNotification(0);
    assertEquals("index", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    select(0);
    click(R.id.buttonRemove);
    until(() -> notifications.getAllNotifications().isEmpty());
  }

  @Test
  public void loadersSurviveRestart() throws Exception {
    add("/v/index.m3u8", 2);
    ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
    assertEquals("1 index", LoaderManager.getLoaderCount() + " " + LoaderManager.getLoaderInfo(0).getName());
    // The file name is the loader name with .ts, in the app's files folder.
    assertEquals(new File(activity.getFilesDir(), "index.ts").getPath(), LoaderManager.getFileName(0));
  }
}
