/*
 * Stand-in for it.synesthesia.handroix.interfaces.HdxDrawerSlideListener (the private "handroix"
 * library), which no registry serves.
 */
package it.synesthesia.handroix.interfaces;

/**
 * Told by HdxActivityToolbarDrawerLayoutHelper how far the drawer is open while it slides; the
 * helper calls it on its activity when the activity implements it.
 */
public interface HdxDrawerSlideListener {

    /**
     * @param slideOffset 0 (closed) to 1 (fully open).
     */
    void onDrawerSlide(float slideOffset);
}
