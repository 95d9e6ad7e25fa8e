/*
 * Holds a companion ad slot's container view, its requested size and its click listeners. A tag
 * set from outside names the companion's view, and isFilled reports the slot as filled once a view
 * with that tag exists inside the container.
 */
package com.google.ads.interactivemedia.v3.impl;

import android.view.View;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation for {@link CompanionAdSlot}.
 */
public class CompanionSlot implements CompanionAdSlot {
  private ViewGroup container;
  private int width;
  private int height;

  /**
   * Listeners keep insertion order and duplicates are allowed, so removeClickListener drops only
   * the first equal entry.
   */
  private final List<ClickListener> clickListeners =
      new ArrayList<ClickListener>(1);

  private String tag;

  /**
   * Returns a list of ClickListeners registered with this object.
   */
  public List<ClickListener> getClickListeners() {
    // Returns the live list, so a caller that changes it changes the listeners this slot holds.
    return clickListeners;
  }

  /**
   * Sets the tag for the corresponding companion.
   */
  public void setTag(String tag) {
    this.tag = tag;
  }

  @Override
  public void addClickListener(ClickListener eventListener) {
    clickListeners.add(eventListener);
  }

  @Override
  public ViewGroup getContainer() {
    return container;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public boolean isFilled() {
    // findViewWithTag searches the container and its descendants; setContainer must have been
    // called first.
    View filledView = container.findViewWithTag(tag);
    return filledView != null;
  }

  @Override
  public void removeClickListener(ClickListener eventListener) {
    clickListeners.remove(eventListener);
  }

  @Override
  public void setContainer(ViewGroup container) {
    this.container = container;
  }

  @Override
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
