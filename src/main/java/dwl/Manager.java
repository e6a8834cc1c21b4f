/*
 * Controls a set of loaders held natively and addressed by a numeric index, together with the
 * settings they share. Every operation is a native method, and the Java side keeps only a
 * reference. A Manager comes from the public constructor or from Dwl.openManager. getLoaderInfo
 * and getSettings return wrappers whose getters query native state on each call.
 */
package dwl;

import go.Seq;

import java.util.Arrays;

public final class Manager implements Seq.Proxy {
  static { Dwl.touch(); }
  
  private final Seq.Ref ref;

  private static native Seq.Ref __New();
  public Manager() { ref = __New(); }
  
  Manager(Seq.Ref ref) { this.ref = ref; }

  public native void load(long num);
  public native void stop(long num);
  public native long len();
  public native LoaderInfo getLoaderInfo(long index);
  public native void add(String url, String name, String cookies, String useragent);
  public native boolean waitLoader(long index, long completed);
  public native String getLoaderUserAgent(long n);
  public native void setLoaderUserAgent(long n, String useragent);
  public native String getLoaderCookies(long n);
  public native void setLoaderCookies(long n, String cookies);
  public native void setLoaderRange(long n, long from, long to);
  public native void setLoaderUrl(String url, String name, String useragent, String cookies);
  public native void setSubtitles(long index, String url);
  public native void loadSubtitles(long index);
  public native String getSubtitlesUrl(long n);
  public native String getSubtitlesFile(long n);
  public native long getLoaderRangeFrom(long n);
  public native long getLoaderRangeTo(long n);
  public native void clean(long index);
  public native void rem(long index);
  public native String getLoaderFileName(long n);
  public native String saveSettings();
  public native void setSettingsDownloadPath(String v);
  public native void setSettingsErrorRepeat(long v);
  public native void setSettingsLoadItemsSize(boolean v);
  public native void setSettingsDynamicSize(boolean v);
  public native void setSettingsThreads(long v);
  public native Settings getSettings();
  public native void setSettingsUseragent(String v);
  public native void setSettingsCookies(String v);

  /**
   * No property is compared, so any two Managers are equal whatever native objects they wrap; only
   * the type and a non-null argument are checked.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Manager)) {
      return false;
    }
    return true;
  }
  
  @Override public int hashCode() {
    // Hashing an empty array yields one constant for every instance, which matches equals treating
    // all Managers as equal.
    return Arrays.hashCode(new Object[] {});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    // Always yields Manager{}, because no state is rendered.
    b.append("Manager").append("{");
    return b.append("}").toString();
  }
  
  /**
   * Same refnum handoff as the other proxies: increment through Seq.incGoRef, then return the
   * refnum.
   */
  @Override public final int incRefnum() {
    int refnum = ref.refnum;
    Seq.incGoRef(refnum);
    return refnum;
  }
  
}
