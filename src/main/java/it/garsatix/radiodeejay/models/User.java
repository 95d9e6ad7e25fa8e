/*
 * Persistence record whose userId is the ORMLite id column; every column starts as an empty string
 * rather than null, so a freshly built User holds empty text.
 */
package it.garsatix.radiodeejay.models;

import com.j256.ormlite.field.DatabaseField;

public class User {

    @DatabaseField(id = true)
    public String userId = "";

    @DatabaseField
    public String firstName = "";

    @DatabaseField
    public String lastName = "";

    @DatabaseField
    public String telephone = "";

    @DatabaseField
    public String email = "";

    @DatabaseField
    public String userName = "";

    @DatabaseField
    public String password = "";
}
