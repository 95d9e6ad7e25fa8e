package it.garsatix.radiodeejay.models.garsatix;

/**
 * The full replay of a day's episode; same fields (id, title, file, url) as a podcast. The title
 * may be the episode date as yyyyMMdd.
 */
public class GarsatixReloaded extends GarsatixPodcast {

    /**
     * Fixed, so serialized replays stay readable after compatible changes.
     */
    private static final long serialVersionUID = 1L;
}
