package it.garsatix.radiodeejay.krux;

/**
 * Where a Krux page path belongs: the app's own tree, or the web site's tree
 */
public enum Scope {
    APPSPECIFIC,
    WEBCOMPATIBLE
}
