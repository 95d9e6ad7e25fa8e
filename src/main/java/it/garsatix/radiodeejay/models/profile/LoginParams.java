package it.garsatix.radiodeejay.models.profile;

/**
 * Body of the login call (JsonApiInterface.getFeedPost), sent as JSON.
 */
public class LoginParams {

    /**
     * The id of this device
     */
    public String uuid;

    public LoginParams(String uuid) {
        // The field name is the JSON key, so renaming it changes the request body.
        this.uuid = uuid;
    }
}
