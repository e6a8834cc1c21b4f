// Stand-in for the support library's shrunk notification builder ac.d: hands on to NotificationCompat.Builder.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

public class ac {
  public static class d {
    private final NotificationCompat.Builder builder;

    public d(Context context) { builder = new NotificationCompat.Builder(context); }

    public d a(CharSequence title) { builder.setContentTitle(title); return this; }
    public d b(CharSequence text) { builder.setContentText(text); return this; }
    public d a(PendingIntent intent) { builder.setContentIntent(intent); return this; }
    public d a(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
    public d a(int max, int progress, boolean indeterminate) { builder.setProgress(max, progress, indeterminate); return this; }
    public d b(int color) { builder.setColor(color); return this; }
    public d a(int icon) { builder.setSmallIcon(icon); return this; }
    public Notification a() { return builder.build(); }
    public Notification b() { return builder.build(); }
  }
}
