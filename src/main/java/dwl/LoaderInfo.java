/*
 * Wraps a natively held record of one loader's state, so every getter and setter is a native call
 * and the Java object stores only a reference. The public constructor allocates a new native
 * record, and the package-private one adopts an existing reference. Manager.getLoaderInfo returns
 * this type. equals, hashCode and toString read every property live, so their results follow the
 * native record whenever it changes.
 */
package dwl;

import go.Seq;

import java.util.Arrays;

public final class LoaderInfo implements Seq.Proxy {
  static { Dwl.touch(); }
  
  /**
   * Final, so a wrapper stays bound to one native object for its whole lifetime.
   */
  private final Seq.Ref ref;
  
  private static native Seq.Ref __New();
  /**
   * Allocates a fresh native record and binds this wrapper to it.
   */
  public LoaderInfo() { ref = __New(); }
  
  /**
   * Adopts an existing reference without allocating; package-private, so code outside dwl always
   * gets a new record.
   */
  LoaderInfo(Seq.Ref ref) { this.ref = ref; }
  
  public final native String getUrl();
  public final native void setUrl(String v);
  public final native String getName();
  public final native void setName(String v);
  public final native long getThreads();
  public final native void setThreads(long v);
  public final native long getSpeed();
  public final native void setSpeed(long v);
  public final native long getLoadedBytes();
  public final native void setLoadedBytes(long v);
  public final native double getLoadedDuration();
  public final native void setLoadedDuration(double v);
  public final native double getDuration();
  public final native void setDuration(double v);
  public final native long getCompleted();
  public final native void setCompleted(long v);
  public final native long getLoadingCount();
  public final native void setLoadingCount(long v);
  public final native long getAll();
  public final native void setAll(long v);
  public final native long getSize();
  public final native void setSize(long v);
  public final native long getStatus();
  public final native void setStatus(long v);
  public final native String getError();
  public final native void setError(String v);
  
  @Override public boolean equals(Object o) {
    // Comparison is by value, not identity, so wrappers over two distinct native records are equal
    // when all thirteen properties match.
    if (o == null || !(o instanceof LoaderInfo)) {
      return false;
    }
    LoaderInfo that = (LoaderInfo)o;
    String thisUrl = this.getUrl();
    String thatUrl = that.getUrl();
    // Null-safe string check: two nulls count as equal, but null against any value does not.
    if (thisUrl == null) {
      if (thatUrl != null) { return false; }
    } else if (!thisUrl.equals(thatUrl)) { return false; }
    String thisName = this.getName();
    String thatName = that.getName();
    if (thisName == null) {
      if (thatName != null) { return false; }
    } else if (!thisName.equals(thatName)) { return false; }
    if (this.getThreads() != that.getThreads()) { return false; }
    if (this.getSpeed() != that.getSpeed()) { return false; }
    if (this.getLoadedBytes() != that.getLoadedBytes()) { return false; }
    // Primitive != on doubles means a NaN duration is unequal even to itself, while 0.0 and -0.0
    // compare equal.
    if (this.getLoadedDuration() != that.getLoadedDuration()) { return false; }
    if (this.getDuration() != that.getDuration()) { return false; }
    if (this.getCompleted() != that.getCompleted()) { return false; }
    if (this.getLoadingCount() != that.getLoadingCount()) { return false; }
    if (this.getAll() != that.getAll()) { return false; }
    if (this.getSize() != that.getSize()) { return false; }
    if (this.getStatus() != that.getStatus()) { return false; }
    String thisError = this.getError();
    String thatError = that.getError();
    if (thisError == null) {
      if (thatError != null) { return false; }
    } else if (!thisError.equals(thatError)) { return false; }
    return true;
  }
  
  @Override public int hashCode() {
    // Boxes the thirteen properties in the same order equals reads them, costing thirteen native
    // calls. Because the values are live, changing the native record after inserting this object
    // into a hash-based collection changes its hash.
    return Arrays.hashCode(new Object[] {getUrl(), getName(), getThreads(), getSpeed(), getLoadedBytes(), getLoadedDuration(), getDuration(), getCompleted(), getLoadingCount(), getAll(), getSize(), getStatus(), getError()});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    // Produces text like LoaderInfo{Url:x,Name:y,...,Error:null,}, with a comma after every entry
    // including the last, and null strings printed as null.
    b.append("LoaderInfo").append("{");
    b.append("Url:").append(getUrl()).append(",");
    b.append("Name:").append(getName()).append(",");
    b.append("Threads:").append(getThreads()).append(",");
    b.append("Speed:").append(getSpeed()).append(",");
    b.append("LoadedBytes:").append(getLoadedBytes()).append(",");
    b.append("LoadedDuration:").append(getLoadedDuration()).append(",");
    b.append("Duration:").append(getDuration()).append(",");
    b.append("Completed:").append(getCompleted()).append(",");
    b.append("LoadingCount:").append(getLoadingCount()).append(",");
    b.append("All:").append(getAll()).append(",");
    b.append("Size:").append(getSize()).append(",");
    b.append("Status:").append(getStatus()).append(",");
    b.append("Error:").append(getError()).append(",");
    return b.append("}").toString();
  }
  
  /**
   * Registers another reference to this object's refnum through Seq.incGoRef and returns that
   * refnum, so the native object stays reachable while it is held elsewhere.
   */
  @Override public final int incRefnum() {
    int refnum = ref.refnum;
    Seq.incGoRef(refnum);
    return refnum;
  }
  
}
