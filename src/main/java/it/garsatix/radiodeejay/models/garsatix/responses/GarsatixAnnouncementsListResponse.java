/*
 * The announcements answer: a bare array, so the class itself is the list of announcements.
 */
package it.garsatix.radiodeejay.models.garsatix.responses;

import it.garsatix.radiodeejay.models.garsatix.GarsatixAnnouncement;

import java.io.Serializable;
import java.util.ArrayList;

public class GarsatixAnnouncementsListResponse extends ArrayList<GarsatixAnnouncement> implements Serializable {

    private static final long serialVersionUID = 1L;
}
