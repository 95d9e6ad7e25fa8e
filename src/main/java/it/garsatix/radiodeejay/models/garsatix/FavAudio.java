package it.garsatix.radiodeejay.models.garsatix;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramDetailResponse;

import java.util.Date;

/**
 * Favourite audio stored with ORMLite and keyed by id; audioLayoutType is stored while the
 * inherited layoutType is not.
 */
public class FavAudio extends GarsatixAdvObj {

    private static final long serialVersionUID = 1L;

    /**
     * Unique identifier
     */
    @DatabaseField(id = true)
    public String id;

    /**
     * The program title
     */
    @DatabaseField
    public String programTitle;

    /**
     * The audio title
     */
    @DatabaseField
    public String title;

    /**
     * The path of the mp3 file.
     */
    @DatabaseField
    public String file;

    /**
     * The audio descriptive url.
     */
    @DatabaseField
    public String url;

    /**
     * The day in which is possible to listen the podcast audio
     */
    @DatabaseField
    public Date day;

    /**
     * The detail of the program the audio belongs to.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public GarsatixProgramDetailResponse garsatixProgramDetailResponse;

    /**
     * Represent the type of the object to read for UI elements.
     */
    @DatabaseField
    public LayoutType audioLayoutType = LayoutType.REAL_AUDIO_PODCAST;

    /**
     * Shadows the htmlAdv field inherited from GarsatixAdvObj; the super constructor sets the parent
     * field, so this one stays null.
     */
    public String htmlAdv;

    public FavAudio() {
        layoutType = LayoutType.REAL_AUDIO;
    }

    /**
     * Advert placeholder; the layout type is set both on the parent and on audioLayoutType.
     */
    public FavAudio(String adv, LayoutType layoutType) {
        super(adv, layoutType);

        this.audioLayoutType = layoutType;
        this.id = "";
        this.programTitle = "";
        this.title = "";
        this.file = "";
        this.url = "";
        this.day = new Date();
        this.garsatixProgramDetailResponse = null;

    }

    public FavAudio(String id,
                    String programTitle,
                    String title,
                    String file,
                    String url,
                    Date day,
                    GarsatixProgramDetailResponse garsatixProgramDetailResponse,
                    LayoutType layoutType) {

        // Real favourites carry no advert HTML.
        super("", layoutType);

        this.audioLayoutType = layoutType;
        this.id = id;
        this.programTitle = programTitle;
        this.title = title;
        this.file = file;
        this.url = url;
        this.day = day;
        this.garsatixProgramDetailResponse = garsatixProgramDetailResponse;

    }

    public static FavAudio newInstance(String adv, LayoutType layoutType) {
        return new FavAudio(adv, layoutType);
    }

    public static FavAudio newInstance(String id, String programTitle, String title, String file, String url, Date day, GarsatixProgramDetailResponse garsatixProgramDetailResponse, LayoutType audioLayoutType) {
        return new FavAudio(id, programTitle, title, file, url, day, garsatixProgramDetailResponse, audioLayoutType);
    }
}
