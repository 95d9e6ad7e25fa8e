/*
 * Web radio detail read with Gson. The JSON key json maps to songsMap, _id to id and _rev to rev,
 * while active keeps its own name.
 */
package it.garsatix.radiodeejay.models.garsatix.responses;

import com.google.gson.annotations.SerializedName;

import it.garsatix.radiodeejay.models.garsatix.GarsatixWebradioMetadata;

import java.io.Serializable;

public class GarsatixWebradioDetailResponse implements Serializable{


    private static final long serialVersionUID = 1L;
    @SerializedName("json")
    public GarsatixWebradioMetadata songsMap;
    @SerializedName("_id")
    public String id;
    @SerializedName("_rev")
    public String rev;
    public String active;






}
