/*
 * Remote app configuration: Parse connection values, the WebTrekk address and id, an AdWords
 * conversion id, counts for reminder notifications, the rating popup and push launches, an
 * Octoshape switch, and nested ad, APN gateway, sponsored-section and Krux settings. The fields
 * are private and read only through getters. The APN gateway and Krux getters never return null.
 */
package it.garsatix.radiodeejay.models.remoteConfig;

import it.garsatix.radiodeejay.krux.model.KruxConfig;

import java.io.Serializable;

public class RemoteConfigItem implements Serializable {

    private String ParseAppId;
    private String ParseClientKey;
    private String ParseServer;
    private String WebtrekkURL;
    private String WebtrekkId;
    private String AdWordsConversionId;
    private int NotificationsReminderMaxCount = 0;
    private int RatingPopupLaunches = 0;
    private int pushLaunchesCount = 0;
    private boolean UseOctoshape;
    private ApnGatewayConfig ApnGatewayConfig;
    private AdvertisingItem AdvertisingUnits;
    private SponsoredSectionItem SponsoredSection;
    private KruxConfig KruxConfig;

    public String getAdWordsConversionId() {
        return AdWordsConversionId;
    }

    public AdvertisingItem getAdvertisingUnits() {
        return AdvertisingUnits;
    }

    public it.garsatix.radiodeejay.models.remoteConfig.ApnGatewayConfig getApnGatewayConfig() {
        // When no APN gateway config was set, each call builds a new default instance, so callers
        // need no null check. Changes made to that instance are not kept.
        if (ApnGatewayConfig == null) return new it.garsatix.radiodeejay.models.remoteConfig.ApnGatewayConfig();
        return ApnGatewayConfig;
    }

    public KruxConfig getKruxConfig() {
        // Krux works the same way: a missing value gives a new default KruxConfig on each call.
        if (KruxConfig == null) return new it.garsatix.radiodeejay.krux.model.KruxConfig();
        return KruxConfig;
    }

    public int getNotificationsReminderMaxCount() {
        return NotificationsReminderMaxCount;
    }

    public String getParseAppId() {
        return ParseAppId;
    }

    public String getParseClientKey() {
        return ParseClientKey;
    }

    public String getParseServer() {
        return ParseServer;
    }

    public int getRatingPopupLaunches() {
        return RatingPopupLaunches;
    }

    public SponsoredSectionItem getSponsoredSection() {
        return SponsoredSection;
    }

    public String getWebtrekkId() {
        return WebtrekkId;
    }

    public String getWebtrekkURL() {
        return WebtrekkURL;
    }

    public boolean checkUseOctoshape() {
        return UseOctoshape;
    }


}
