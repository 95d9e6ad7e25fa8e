package it.garsatix.radiodeejay;

import it.garsatix.radiodeejay.models.content.Content;
import it.garsatix.radiodeejay.models.content.EmptyContent;

/**
 * Values shared across the app.
 */
public class Constants {

    /**
     * The content of a message without a file
     */
    public static final Content EMPTY = new EmptyContent();
}
