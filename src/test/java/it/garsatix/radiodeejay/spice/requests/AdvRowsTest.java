/*
 * Calls each list request's loadDataFromNetwork directly and checks the advert row that each
 * request puts at index 0, whose layoutType and htmlAdv name the slot and the campaign. The
 * favourites list takes its programs from the local ORM, so its advert row appears only once a
 * program is stored. News paging is checked for an offset that counts the advert row. The last
 * test sets GarsatixApplication's private mRemoteConfig by reflection, so the same requests and
 * BaseAdvSpiceRequest.getAdv yield a Google unit instead of HTML.
 */
package it.garsatix.radiodeejay.spice.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import it.garsatix.radiodeejay.GarsatixApplication;
import it.garsatix.radiodeejay.host.AppHost;
import it.garsatix.radiodeejay.host.AppTestRunner;
import it.garsatix.radiodeejay.models.adv.LayoutType;
import it.garsatix.radiodeejay.models.garsatix.FavProgram;
import it.garsatix.radiodeejay.models.garsatix.GarsatixAdvObj;
import it.garsatix.radiodeejay.models.garsatix.GarsatixNews;
import it.garsatix.radiodeejay.models.remoteConfig.RemoteConfigItem;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The advert rows the requests put into their lists (BaseAdvSpiceRequest and its callers).
 */
@RunWith(AppTestRunner.class)
public class AdvRowsTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void aListWithItemsStartsWithTheMastheadOfItsSection() throws Exception {
        // the campaign the server books on each list's section (whatshot, programmi, or the generic one)
        assertStartsWithMasthead("gelateria-polare", new FiftySongsRequest().loadDataFromNetwork().tracks);
        // OnDemand, Blogs and News are all expected to carry the same campaign, unlike
        // FiftySongsRequest above.
        assertStartsWithMasthead("biglietti-concerti", new OnDemandRequest().loadDataFromNetwork().programs);
        assertStartsWithMasthead("biglietti-concerti", new BlogsRequest().loadDataFromNetwork().blogs);
        assertStartsWithMasthead("biglietti-concerti", new NewsRequest(0, true).loadDataFromNetwork().news);

        // the favourite programs: none, no row; one, the row and the program
        assertTrue(new FavProgramsRequest().loadDataFromNetwork().favouritePrograms.isEmpty());
        // One stored favourite turns the empty list into the advert row plus that program, so the
        // list has size 2 with the program at index 1.
        GarsatixApplication.getOrmHelper().addFavProgram(FavProgram.newInstance("101", "Sveglia Garsatix", new HashMap<String, String>(), ""));
        List<FavProgram> favourites = new FavProgramsRequest().loadDataFromNetwork().favouritePrograms;
        assertEquals(2, favourites.size());
        assertEquals(LayoutType.MASTHEAD, favourites.get(0).layoutType);
        assertTrue(favourites.get(0).htmlAdv, favourites.get(0).htmlAdv.contains("adv-masthead"));
        assertEquals("101", favourites.get(1).id);
    }

    /**
     * Checks that index 0 is a MASTHEAD whose HTML names both the masthead slot and the campaign.
     * At least one content row must follow it. Every later row must have a layout name starting
     * with REAL, so no MASTHEAD, BIGRECTANGLE or GOOGLE_ row can appear after the first.
     */
    private static void assertStartsWithMasthead(String campaign, List<? extends GarsatixAdvObj> rows) {
        assertEquals(LayoutType.MASTHEAD, rows.get(0).layoutType);
        // The HTML is the failure message, so a wrong campaign shows what was served.
        assertTrue(rows.get(0).htmlAdv, rows.get(0).htmlAdv.contains("adv-masthead") && rows.get(0).htmlAdv.contains(campaign));
        assertTrue(rows.size() > 1);
        for (GarsatixAdvObj row : rows.subList(1, rows.size())) {
            assertTrue(row.layoutType.name(), row.layoutType.name().startsWith("REAL"));
        }
    }

    @Test
    public void theNextPagesOfNewsCountTheAdvertRowOutAndCarryNone() throws Exception {
        // First page with adverts on: index 0 is the advert row and the news start at index 1.
        List<GarsatixNews> first = new NewsRequest(0, true).loadDataFromNetwork().news;
        // the caller holds the advert row and two news: the next page starts at the third news
        List<GarsatixNews> next = new NewsRequest(3, true).loadDataFromNetwork().news;
        // Offset 3 counts the advert row and two news, so next[0] must equal first[3], next[1]
        // first[4], and so on. If the next page carried an advert row of its own, every pair would
        // be off by one.
        for (int i = 3; i < first.size(); i++) {
            assertEquals(first.get(i).id, next.get(i - 3).id);
        }
        // With adverts off the same page is the news alone, so plain[0] is first[1] and the list
        // is one shorter.
        List<GarsatixNews> plain = new NewsRequest(0, false).loadDataFromNetwork().news;
        assertEquals(first.get(1).id, plain.get(0).id);
        assertEquals(first.size() - 1, plain.size());
    }

    @Test
    public void aGoogleUnitOfTheRemoteConfigTakesTheSlotAndCarriesTheSection() throws Exception {
        // Config with a Google masthead unit and empty rectangle and floor units; the reflective
        // set below makes it the application's current remote config.
        RemoteConfigItem google = new Gson().fromJson("{\"AdvertisingUnits\": {\"masthead\": {\"googleMobileAds\": "
                + "{\"adUnit\": \"/1/masthead\", \"availableSizes\": [\"320x50\"]}}, \"rectangle\": {}, \"floor\": {}}}", RemoteConfigItem.class);
        Field config = GarsatixApplication.class.getDeclaredField("mRemoteConfig");
        config.setAccessible(true);
        config.set(GarsatixApplication.getInstance(), google);

        // With a Google masthead unit, the blog list's first row carries the section parameter
        // string in htmlAdv instead of HTML.
        GarsatixAdvObj row = new BlogsRequest().loadDataFromNetwork().blogs.get(0);
        assertEquals(LayoutType.GOOGLE_MASTHEAD, row.layoutType);
        assertEquals("sezione=whatshot_blog", row.htmlAdv);

        // a detail's slots: the Google one travels serialized, the others as the section's HTML
        String masthead = BaseAdvSpiceRequest.getAdv("sezione=programma", BaseAdvSpiceRequest.AdvType.masthead);
        // getAdv returns a String for both kinds of slot. The masthead, which has a Google unit,
        // comes back serialized. The big rectangle, whose unit is empty, comes back as the
        // section's HTML.
        String rectangle = BaseAdvSpiceRequest.getAdv("sezione=programma", BaseAdvSpiceRequest.AdvType.bigRectangle);
        assertTrue(BaseAdvSpiceRequest.checkIfIsGoogleAdvSerialized(masthead));
        assertEquals(LayoutType.GOOGLE_MASTHEAD, BaseAdvSpiceRequest.deserializeGoogleAdv(masthead).layoutType);
        assertEquals("sezione=programma", BaseAdvSpiceRequest.deserializeGoogleAdv(masthead).htmlAdv);
        assertTrue(rectangle, rectangle.contains("adv-bigRectangle"));
        // Deserializing plain HTML falls back to BIGRECTANGLE.
        assertEquals(LayoutType.BIGRECTANGLE, BaseAdvSpiceRequest.deserializeGoogleAdv(rectangle).layoutType);
    }
}
