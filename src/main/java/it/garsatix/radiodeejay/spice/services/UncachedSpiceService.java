/*
 * Exposes RoboSpice's uncached spice service under this package, adding nothing.
 */
package it.garsatix.radiodeejay.spice.services;

public class UncachedSpiceService extends com.octo.android.robospice.UncachedSpiceService {

}
