/*
 * Round-trips each Google layout through BaseAdvSpiceRequest's serialize, check and deserialize
 * helpers, with no runner or network involved. It then feeds the helpers plain HTML, an empty
 * string and null. Plain HTML is not taken for a serialized slot, and deserializing it or null
 * gives a BIGRECTANGLE row that carries the input unchanged.
 */
package it.garsatix.radiodeejay.spice.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;

import org.junit.Test;

/**
 * K2: the Google ad slot that travels where advert HTML goes.
 */
public class BaseAdvSpiceRequestTest {

    @Test
    public void aSerializedGoogleSlotComesBackWithItsLayoutAndSectionAndHtmlStaysHtml() {
        LayoutType[] google = {LayoutType.GOOGLE_MASTHEAD, LayoutType.GOOGLE_BIGRECTANGLE, LayoutType.GOOGLE_FLOOR};
        for (LayoutType type : google) {
            String slot = BaseAdvSpiceRequest.serializeGoogleAdv(type, "sezione=musica_testo");
            assertTrue(slot, BaseAdvSpiceRequest.checkIfIsGoogleAdvSerialized(slot));
            GarsatixAdvObj adv = BaseAdvSpiceRequest.deserializeGoogleAdv(slot);
            assertEquals(type, adv.layoutType);
            assertEquals("sezione=musica_testo", adv.htmlAdv);
        }

        // This HTML contains the text googleadv: inside its markup, yet it must still not count as
        // serialized.
        String html = "<div class=\"adv\"><a href=\"http://www.station.example/promo/\">googleadv:</a></div>";
        assertFalse(BaseAdvSpiceRequest.checkIfIsGoogleAdvSerialized(html));
        assertFalse(BaseAdvSpiceRequest.checkIfIsGoogleAdvSerialized(""));
        assertFalse(BaseAdvSpiceRequest.checkIfIsGoogleAdvSerialized(null));
        GarsatixAdvObj classic = BaseAdvSpiceRequest.deserializeGoogleAdv(html);
        assertEquals(LayoutType.BIGRECTANGLE, classic.layoutType);
        assertEquals(html, classic.htmlAdv);
        GarsatixAdvObj none = BaseAdvSpiceRequest.deserializeGoogleAdv(null);
        assertEquals(LayoutType.BIGRECTANGLE, none.layoutType);
        assertNull(none.htmlAdv);
    }
}
