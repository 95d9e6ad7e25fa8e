/*
 * An immutable value pairing an app version with a non-null package name. Equality and hashing are
 * defined over both fields.
 */
package com.google.ads.interactivemedia.v3.impl;

final class MarketAppInfo extends AppInfo.AppInfoBase {

  private final int appVersion;
  private final String packageName;

  MarketAppInfo(int appVersion, String packageName) {
    this.appVersion = appVersion;
    if (packageName == null) {
      throw new NullPointerException("Null packageName");
    }
    this.packageName = packageName;
  }

  @Override
  public int appVersion() {
    return appVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any AppInfoBase, not just this class, and compares it through its accessors.
    if (!(o instanceof AppInfo.AppInfoBase)) {
      return false;
    }
    AppInfo.AppInfoBase other = (AppInfo.AppInfoBase) o;
    return appVersion == other.appVersion() && packageName.equals(other.packageName());
  }

  @Override
  public int hashCode() {
    // Mixes both fields using the multiplier 1000003, so objects that are equal on both fields
    // share a hash code.
    return (appVersion ^ 1000003) * 1000003 ^ packageName.hashCode();
  }

  @Override
  public String packageName() {
    return packageName;
  }

  @Override
  public String toString() {
    return "MarketAppInfo{appVersion=" + appVersion + ", packageName=" + packageName + "}";
  }

}
