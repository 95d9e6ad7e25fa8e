/*
 * Holds three configuration strings that Gson fills from the JSON keys named in the SerializedName
 * annotations; there are no setters, so the getters only read what parsing stored.
 */
package it.garsatix.radiodeejay.krux.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class KruxConfig implements Serializable {

    @SerializedName("KruxAPIKey")
    private String key;

    @SerializedName("ReferrerMappingURL")
    private String mappingUrl;

    @SerializedName("KruxApplicationName")
    private String kruxAppName;

    public String getKey() {
        return key ;
    }

    public String getKruxAppName() {
        return kruxAppName;
    }

    public String getMappingUrl() {
        return mappingUrl;
    }
}
