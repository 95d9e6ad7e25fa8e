package it.garsatix.radiodeejay.spice.requests;

/**
 * One page of the sponsored (film) section; paged and with adverts like {@link NewsRequest}.
 */
public class SponsoredSectionRequest extends NewsRequest {

    /**
     * @param offset  rows the caller already holds
     * @param withAdv whether the list carries advert rows
     */
    public SponsoredSectionRequest(int offset, boolean withAdv) {
        // Offset and withAdv pass through unchanged. The three strings are fixed for this section.
        super(offset, withAdv, "cinema", "film", "sezione=speciale");
    }
}
