package it.garsatix.radiodeejay.models.garsatix;

import java.io.Serializable;

/**
 * One audio file of a program (JSON keys id, title, file, url), listed under "podcast" in a day
 * of the on-demand archive.
 */
public class GarsatixPodcast implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;

    public String title;

    /**
     * The address of the mp3 file.
     */
    public String file;

    /**
     * The web page of the audio, used for sharing and copying the link.
     */
    public String url;

    /**
     * GarsatixReloaded's implicit constructor calls this one, so it must stay.
     */
    public GarsatixPodcast() {
    }

    /**
     * Takes the audio of a top-50 podcast row.
     */
    public GarsatixPodcast(Garsatix50PodcastItem item) {
        // item.audio must be set; a null audio throws NullPointerException. The strings are
        // shared, not copied.
        this.id = item.audio.id;
        this.title = item.audio.title;
        this.file = item.audio.file;
        this.url = item.audio.url;
    }
}
