/*
 * Stores a favourite program with ORMLite, keyed by id, with title, url and an image map saved as
 * one serialized column, and also stands for an ad entry in the same lists. The public constructor
 * and the four-argument newInstance build real programs marked REAL_PROGRAM. The ad-tag
 * newInstance copies the tag into htmlAdv and blanks the data fields.
 */
package it.garsatix.radiodeejay.models.garsatix;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import it.garsatix.radiodeejay.models.adv.LayoutType;

import java.util.HashMap;

public class FavProgram extends GarsatixAdvObj {

    public static FavProgram newInstance(String id, String title, HashMap<String,String> images, String url){
        return new FavProgram(id, title, images, url);
    }

    public static FavProgram newInstance(String adTag, LayoutType layoutType){
        return new FavProgram(adTag,layoutType );
    }

    @DatabaseField(id = true )
    public String id;
    @DatabaseField
    public String title;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public HashMap<String,String> images;
    @DatabaseField
    public String url;
    /**
     * htmlAdv and programLayoutType carry no DatabaseField annotation, so ORMLite neither saves
     * nor reloads them.
     */
    public String htmlAdv;
    public LayoutType programLayoutType = LayoutType.REAL_PROGRAM;

    private static final long serialVersionUID = 1L;

    /**
     * ORMLite needs this no-argument constructor to build rows read back from the table.
     */
    public FavProgram() {
        super();
        layoutType = LayoutType.REAL_PROGRAM;
    }

    private FavProgram(String advTag, LayoutType layoutType) {
        super(advTag,layoutType);
        this.htmlAdv = advTag;
        this.programLayoutType = layoutType;
        this.id = "";
        this.title = "";
        this.images= new HashMap<>();
        this.url = "";
    }


    public FavProgram(String id, String title, HashMap<String,String> images, String url) {
        super("",LayoutType.REAL_PROGRAM);
        this.programLayoutType = LayoutType.REAL_PROGRAM;
        this.id = id;
        this.title = title;
        this.images= images;
        this.url = url;
    }
}
