package com.google.ads.interactivemedia.v3.impl;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.BaseDisplayContainer;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A basic companion display container that delegates to internal implementations of companion ad
 * slots.
 */
public class CompanionSlotContainer implements BaseDisplayContainer {
  private ViewGroup adContainer;
  /**
   * Static and never reset, so slot ids are unique across all containers in the process, not per
   * container.
   */
  private static int slotCounter = 0;
  private Collection<CompanionAdSlot> companionSlots = Collections.emptyList();
  /** Holds mapping from companion elements' id to the companion slot. */
  private Map<String, CompanionAdSlot> slotMap = null;

  /**
   * Builds the map of slot id to slot once and caches it. Each key is taken from a counter shared
   * by all containers.
   *
   * @return map of companion slot id to slots.
   */
  public Map<String, CompanionAdSlot> buildSlotMap() {
    // Built once; slots set after the first call are not reflected in the cached map.
    if (slotMap == null) {
      com.google.c.b.n.a<String, CompanionAdSlot> builder =
          new com.google.c.b.n.a<>();
      for (CompanionAdSlot slot : companionSlots) {
        // Null slots are skipped and consume no id. For example, three slots with one null,
        // starting at counter 4, yield compSlot_4 and compSlot_5.
        if (slot != null) {
          String slotId = "compSlot_" + slotCounter++;
          builder.a(slotId, slot);
        }
      }
      slotMap = builder.a();
    }
    return slotMap;
  }

  @Override
  public ViewGroup getAdContainer() {
    return adContainer;
  }

  @Override
  public Collection<CompanionAdSlot> getCompanionSlots() {
    return companionSlots;
  }

  @Override
  public void setAdContainer(ViewGroup adContainer) {
    this.adContainer = adContainer;
  }

  @Override
  public void setCompanionSlots(Collection<CompanionAdSlot> companionSlots) {
    // Changing slots here does not clear an already built slotMap.
    this.companionSlots = companionSlots;
  }
}
