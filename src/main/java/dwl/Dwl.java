/*
 * Static native entry points, available once the static block has initialized Seq and then the
 * native state.
 */
package dwl;

import go.Seq;

public abstract class Dwl {
  private Dwl() {}

  static {
    Seq.touch();
    _init();
  }

  private static native void _init();

  /**
   * Empty on purpose: calling it forces the static block above to run first.
   */
  public static void touch() {}

  public static native long getNumbersStr(String url);

  public static native Manager openManager(String data);
}
