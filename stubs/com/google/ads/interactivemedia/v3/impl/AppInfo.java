/*
 * Stand-in for com.google.ads.interactivemedia.v3.impl.AppInfo, an internal class of the old Google IMA
 * SDK (3.x before 3.19) that the app's com/google/ads/interactivemedia/v3/impl sources use;
 * no registry serves that SDK (Maven Central has only 3.22.0 and later, whose internals differ).
 * Only what MarketAppInfo needs.
 */
package com.google.ads.interactivemedia.v3.impl;

/**
 * Information about the app showing the ads.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * Base of the value classes holding the app's version and package name.
     */
    abstract static class AppInfoBase {

        abstract int appVersion();

        abstract String packageName();
    }
}
