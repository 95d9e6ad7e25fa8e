/*
 * Holds one non-null TXXX string as an immutable value, equal to any TimedMetadataBase whose
 * TXXX() returns an equal string.
 */
package com.google.ads.interactivemedia.v3.impl;

final class TimedMetadataWithKeys extends TimedMetadata.TimedMetadataBase  {
  private final String TXXX;

  TimedMetadataWithKeys(String TXXX) {
    if (TXXX == null) {
      throw new NullPointerException("Null TXXX");
    }
    this.TXXX = TXXX;
  }

  @Override
  String TXXX() {
    return TXXX;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TimedMetadata.TimedMetadataBase) {
      TimedMetadata.TimedMetadataBase other = (TimedMetadata.TimedMetadataBase) o;
      return TXXX.equals(other.TXXX());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Depends only on TXXX, so values that are equal under equals share a hash code.
    return 1000003 ^ TXXX.hashCode();
  }

  @Override
  public String toString() {
    return "TimedMetadataWithKeys{TXXX=" + TXXX + "}";
  }

}
