package it.garsatix.radiodeejay.models.garsatix;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The program on air, parsed with Gson; its title comes in the key "name".
 */
public class GarsatixOnAirProgram implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;

    /**
     * Gson fills fields by their names, so renaming this breaks parsing of the title.
     */
    public String name;

    public String description;

    public String url;

    public HashMap<String, String> images;
}
