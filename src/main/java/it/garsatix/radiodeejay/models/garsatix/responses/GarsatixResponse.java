package it.garsatix.radiodeejay.models.garsatix.responses;

import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;

import java.io.Serializable;

/**
 * Common base for responses, so each one also carries the advertising data of GarsatixAdvObj.
 */
public class GarsatixResponse extends GarsatixAdvObj implements Serializable {

    private static final long serialVersionUID = 1L;
    public String id;
    public String url;
    public String date;

}
