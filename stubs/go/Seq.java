// Stand-in for the gomobile Java runtime: loads libgojni, which keeps each Go value that a Ref names.
package go;

public class Seq {
  static { System.loadLibrary("gojni"); }

  public static void touch() {}

  public static void incGoRef(int refnum) {}

  public interface Proxy {
    int incRefnum();
  }

  public static final class Ref {
    public final int refnum;

    Ref(int refnum) { this.refnum = refnum; }
  }
}
