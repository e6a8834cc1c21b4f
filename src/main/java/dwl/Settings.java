/*
 * Wraps natively held configuration: a thread count, an error repeat count, a download path, two
 * size flags, a user agent and cookies. Each accessor calls into native code, and equals, hashCode
 * and toString read all seven properties live, so their results follow the native record.
 * Manager.getSettings returns this type, and Manager also offers per-field setters taking the same
 * kinds of values.
 */
package dwl;

import go.Seq;

import java.util.Arrays;

public final class Settings implements Seq.Proxy {
  static { Dwl.touch(); }
  
  /**
   * Final reference to the native record; the wrapper never switches to another one.
   */
  private final Seq.Ref ref;
  
  private static native Seq.Ref __New();
  /**
   * Creates a new native record, separate from any record a Manager holds.
   */
  public Settings() { ref = __New(); }
  
  /**
   * Adopts an existing reference without allocating a new native record.
   */
  Settings(Seq.Ref ref) { this.ref = ref; }
  
  public final native long getThreads();
  public final native void setThreads(long v);
  public final native long getErrorRepeat();
  public final native void setErrorRepeat(long v);
  public final native String getDownloadPath();
  public final native void setDownloadPath(String v);
  public final native boolean getDynamicSize();
  public final native void setDynamicSize(boolean v);
  public final native boolean getLoadItemsSize();
  public final native void setLoadItemsSize(boolean v);
  public final native String getUseragent();
  public final native void setUseragent(String v);
  public final native String getCookies();
  public final native void setCookies(String v);
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Settings)) {
      return false;
    }
    Settings that = (Settings)o;
    // Compares by value, not identity: numbers and booleans with !=, strings null-safely. Wrappers
    // over different records are equal when all seven properties match.
    if (this.getThreads() != that.getThreads()) { return false; }
    if (this.getErrorRepeat() != that.getErrorRepeat()) { return false; }
    String thisDownloadPath = this.getDownloadPath();
    String thatDownloadPath = that.getDownloadPath();
    // Two null paths count as equal, while null against a set path does not.
    if (thisDownloadPath == null) {
      if (thatDownloadPath != null) { return false; }
    } else if (!thisDownloadPath.equals(thatDownloadPath)) { return false; }
    if (this.getDynamicSize() != that.getDynamicSize()) { return false; }
    if (this.getLoadItemsSize() != that.getLoadItemsSize()) { return false; }
    String thisUseragent = this.getUseragent();
    String thatUseragent = that.getUseragent();
    if (thisUseragent == null) {
      if (thatUseragent != null) { return false; }
    } else if (!thisUseragent.equals(thatUseragent)) { return false; }
    String thisCookies = this.getCookies();
    String thatCookies = that.getCookies();
    if (thisCookies == null) {
      if (thatCookies != null) { return false; }
    } else if (!thisCookies.equals(thatCookies)) { return false; }
    return true;
  }
  
  @Override public int hashCode() {
    // Boxes the seven properties in equals order. The hash moves whenever the native values
    // change, so a Settings should not be mutated while it sits in a hash-based collection.
    return Arrays.hashCode(new Object[] {getThreads(), getErrorRepeat(), getDownloadPath(), getDynamicSize(), getLoadItemsSize(), getUseragent(), getCookies()});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    // Produces text like Settings{Threads:4,ErrorRepeat:3,DownloadPath:null,...,Cookies:null,},
    // with a trailing comma after the last entry.
    b.append("Settings").append("{");
    b.append("Threads:").append(getThreads()).append(",");
    b.append("ErrorRepeat:").append(getErrorRepeat()).append(",");
    b.append("DownloadPath:").append(getDownloadPath()).append(",");
    b.append("DynamicSize:").append(getDynamicSize()).append(",");
    b.append("LoadItemsSize:").append(getLoadItemsSize()).append(",");
    b.append("Useragent:").append(getUseragent()).append(",");
    b.append("Cookies:").append(getCookies()).append(",");
    return b.append("}").toString();
  }
  
  /**
   * Increments the reference through Seq.incGoRef and returns the refnum, so the native record
   * stays reachable while it is held elsewhere.
   */
  @Override public final int incRefnum() {
    int refnum = ref.refnum;
    Seq.incGoRef(refnum);
    return refnum;
  }
  
}
