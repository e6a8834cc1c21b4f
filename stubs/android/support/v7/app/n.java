// Stand-in for the support library's shrunk notification builder made from a Context (n.b).
package android.support.v7.app;

import android.content.Context;
import android.support.v4.a.ac;

public class n {
  public static class b extends ac.d {
    public b(Context context) { super(context); }
  }
}
