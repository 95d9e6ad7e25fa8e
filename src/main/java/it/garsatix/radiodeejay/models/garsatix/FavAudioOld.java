package it.garsatix.radiodeejay.models.garsatix;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.responses.GarsatixProgramDetailResponse;

import java.io.Serializable;
import java.util.Date;

/**
 * Maps the existing "favaudio" table like FavAudio, with the same LayoutType names in
 * audioLayoutType, but without extending GarsatixAdvObj.
 */
@DatabaseTable(tableName = "favaudio")
public class FavAudioOld implements Serializable {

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

    public String htmlAdv;

    public FavAudioOld() {
    }

    /**
     * Advert placeholder with empty fields and the current date as day.
     */
    public FavAudioOld(String adv, LayoutType layoutType) {
        htmlAdv = adv;
        audioLayoutType = layoutType;

        this.id = "";
        this.programTitle = "";
        this.title = "";
        this.file = "";
        this.url = "";
        this.day = new Date();
        this.garsatixProgramDetailResponse = null;
    }

    public FavAudioOld(String id,
                       String programTitle,
                       String title,
                       String file,
                       String url,
                       Date day,
                       GarsatixProgramDetailResponse garsatixProgramDetailResponse,
                       LayoutType layoutType) {

        this.htmlAdv = "";
        this.audioLayoutType = layoutType;
        this.id = id;
        this.programTitle = programTitle;
        this.title = title;
        this.file = file;
        this.url = url;
        this.day = day;
        this.garsatixProgramDetailResponse = garsatixProgramDetailResponse;

    }

    public static FavAudioOld newInstance(String adv, LayoutType layoutType) {
        return new FavAudioOld(adv, layoutType);
    }

    public static FavAudioOld newInstance(
            String id,
            String programTitle,
            String title,
            String file,
            String url,
            Date day,
            GarsatixProgramDetailResponse garsatixProgramDetailResponse,
            LayoutType audioLayoutType) {
        return new FavAudioOld(id, programTitle, title, file, url, day, garsatixProgramDetailResponse, audioLayoutType);
    }
}
