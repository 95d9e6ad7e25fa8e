package com.google.android.gms;

public final class R {
    public static final class attr {
        public static final int adSize = 2130771999;
        public static final int adSizes = 2130772000;
        public static final int adUnitId = 2130772001;
        public static final int buttonSize = 2130772092;
        public static final int circleCrop = 2130772047;
        public static final int colorScheme = 2130772093;
        public static final int imageAspectRatio = 2130772046;
        public static final int imageAspectRatioAdjust = 2130772045;
        public static final int scopeUris = 2130772094;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131624092;
        public static final int common_google_signin_btn_text_dark_default = 2131624008;
        public static final int common_google_signin_btn_text_dark_disabled = 2131624009;
        public static final int common_google_signin_btn_text_dark_focused = 2131624010;
        public static final int common_google_signin_btn_text_dark_pressed = 2131624011;
        public static final int common_google_signin_btn_text_light = 2131624093;
        public static final int common_google_signin_btn_text_light_default = 2131624012;
        public static final int common_google_signin_btn_text_light_disabled = 2131624013;
        public static final int common_google_signin_btn_text_light_focused = 2131624014;
        public static final int common_google_signin_btn_text_light_pressed = 2131624015;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837597;
        public static final int common_google_signin_btn_icon_dark = 2130837598;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837599;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837600;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837601;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837602;
        public static final int common_google_signin_btn_icon_light = 2130837603;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837604;
        public static final int common_google_signin_btn_icon_light_focused = 2130837605;
        public static final int common_google_signin_btn_icon_light_normal = 2130837606;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837607;
        public static final int common_google_signin_btn_text_dark = 2130837608;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837609;
        public static final int common_google_signin_btn_text_dark_focused = 2130837610;
        public static final int common_google_signin_btn_text_dark_normal = 2130837611;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837612;
        public static final int common_google_signin_btn_text_light = 2130837613;
        public static final int common_google_signin_btn_text_light_disabled = 2130837614;
        public static final int common_google_signin_btn_text_light_focused = 2130837615;
        public static final int common_google_signin_btn_text_light_normal = 2130837616;
        public static final int common_google_signin_btn_text_light_pressed = 2130837617;
    }

    public static final class id {
        public static final int adjust_height = 2131689502;
        public static final int adjust_width = 2131689503;
        public static final int auto = 2131689512;
        public static final int button = 2131689527;
        public static final int center = 2131689531;
        public static final int dark = 2131689513;
        public static final int icon_only = 2131689509;
        public static final int light = 2131689514;
        public static final int none = 2131689490;
        public static final int normal = 2131689486;
        public static final int radio = 2131689562;
        public static final int standard = 2131689510;
        public static final int status_text = 2131689641;
        public static final int text = 2131689496;
        public static final int toolbar = 2131689483;
        public static final int wide = 2131689511;
        public static final int wrap_content = 2131689517;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492867;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131099648;
    }

    public static final class string {
        public static final int accept = 2131165197;
        public static final int common_google_play_services_enable_button = 2131165214;
        public static final int common_google_play_services_enable_text = 2131165215;
        public static final int common_google_play_services_enable_title = 2131165216;
        public static final int common_google_play_services_install_button = 2131165217;
        public static final int common_google_play_services_install_text = 2131165218;
        public static final int common_google_play_services_install_title = 2131165219;
        public static final int common_google_play_services_notification_ticker = 2131165220;
        public static final int common_google_play_services_unknown_issue = 2131165221;
        public static final int common_google_play_services_unsupported_text = 2131165222;
        public static final int common_google_play_services_update_button = 2131165223;
        public static final int common_google_play_services_update_text = 2131165224;
        public static final int common_google_play_services_update_title = 2131165225;
        public static final int common_google_play_services_updating_text = 2131165226;
        public static final int common_google_play_services_wear_update_text = 2131165227;
        public static final int common_open_on_phone = 2131165228;
        public static final int common_signin_button_text = 2131165229;
        public static final int common_signin_button_text_long = 2131165230;
        public static final int create_calendar_message = 2131165231;
        public static final int create_calendar_title = 2131165232;
        public static final int debug_menu_ad_information = 2131165233;
        public static final int debug_menu_creative_preview = 2131165234;
        public static final int debug_menu_title = 2131165235;
        public static final int debug_menu_troubleshooting = 2131165236;
        public static final int decline = 2131165237;
        public static final int store_picture_message = 2131165239;
        public static final int store_picture_title = 2131165240;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131362067;
    }

    public static final class styleable {
        public static final int[] AdsAttrs = new int[]{2130771999, 2130772000, 2130772001};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = new int[]{2130772045, 2130772046, 2130772047};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[]{2130772092, 2130772093, 2130772094};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
