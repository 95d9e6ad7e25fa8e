package it.garsatix.radiodeejay.krux.model;

/**
 * Answer of the referrer mapping service (KruxRestInterface): the section path a web page maps
 * to, e.g. "/news/musica".
 */
public class KruxResponse {

    /**
     * The mapped path; JSON key "url"
     */
    public String url;
}
