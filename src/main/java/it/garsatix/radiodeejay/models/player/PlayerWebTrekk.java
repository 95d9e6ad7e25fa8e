/*
 * Serializable WebTrekk tracking values for playback: id, audio, section and subsection strings,
 * and a Ck7 value.
 */
package it.garsatix.radiodeejay.models.player;

import it.garsatix.radiodeejay.webtrekk.WebTrekkUtils;

import java.io.Serializable;

public class PlayerWebTrekk implements Serializable {

    public String id;
    public String audio;
    public String section;
    public String subSection;
    public WebTrekkUtils.Ck7 ck7;

    private static final long serialVersionUID = 1L;

}
