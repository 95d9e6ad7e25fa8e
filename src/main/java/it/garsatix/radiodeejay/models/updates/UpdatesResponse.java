package it.garsatix.radiodeejay.models.updates;

import java.util.ArrayList;

/**
 * The updates list of the server (/updates.json).
 */
public class UpdatesResponse {

    /**
     * Starts as an empty list rather than null.
     */
    public ArrayList<Update> updates = new ArrayList<>();
}
