package it.garsatix.radiodeejay.models.updates;

/**
 * A message inviting the user to update the app, from the updates list of the server. Besides
 * what the server sends, it counts how many times it was shown on this device (its performance
 * parameters), which UpdatesManager keeps in the preferences.
 */
public class Update {

    /**
     * Identifier of the update
     */
    private String id;

    /**
     * Title of the dialog
     */
    private String title;

    /**
     * Text of the dialog
     */
    private String message;

    /**
     * Where the new version is (store page)
     */
    private String url;

    /**
     * How many times the dialog may be shown
     */
    private int maxImpressions = 1;

    /**
     * How many times the dialog was shown on this device
     */
    private int impressions = 0;

    public String getUpdateId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    /**
     * True while the dialog may still be shown.
     */
    public boolean checkIfActive() {
        // With maxImpressions 3, the third showing makes this false; with the defaults the dialog
        // shows once.
        return impressions < maxImpressions;
    }

    /**
     * Counts one showing of the dialog; save the update afterwards (UpdatesManager.saveUpdate).
     */
    public void addImpression() {
        impressions++;
    }

    /**
     * Takes the counts of this device from the saved copy of the same update.
     */
    public void updatePerformanceParameters(Update saved) {
        // Only impressions come from the saved copy; maxImpressions and the texts stay as the
        // server sent them, so a raised limit makes the dialog active again.
        impressions = saved.impressions;
    }
}
