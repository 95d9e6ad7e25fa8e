/*
 * This response is itself an ArrayList of GarsatixWebradio, so its body is a plain list of web
 * radios.
 */
package it.garsatix.radiodeejay.models.garsatix.responses;

import it.garsatix.radiodeejay.models.garsatix.GarsatixWebradio;

import java.io.Serializable;
import java.util.ArrayList;

public class GarsatixWebradiosListResponse extends ArrayList<GarsatixWebradio> implements Serializable{
}
