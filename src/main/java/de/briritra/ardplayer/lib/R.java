package de.briritra.ardplayer.lib;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int ardPlayerColorBackground = 2130968636;

        public static int ardPlayerColorDark = 2130968637;

        public static int ardPlayerColorDarkest = 2130968638;

        public static int ardPlayerColorLight = 2130968639;

        public static int ardPlayerColorLightest = 2130968640;

        public static int ardPlayerColorOnPrimary = 2130968641;

        public static int ardPlayerColorOnSecondary = 2130968642;

        public static int ardPlayerColorOnSurface = 2130968643;

        public static int ardPlayerColorPrimary = 2130968644;

        public static int ardPlayerColorPrimaryDark = 2130968645;

        public static int ardPlayerColorPrimaryLive = 2130968646;

        public static int ardPlayerColorSecondary = 2130968647;

        public static int ardPlayerColorSurface = 2130968648;

        public static int ardPlayerColorTertiary = 2130968649;

        public static int ardPlayerColorTertiaryDark = 2130968650;

        public static int ardPlayerFontFamily = 2130968651;

        public static int ardPlayerLightModeColorBackground = 2130968652;

        public static int ardPlayerLightModeColorDark = 2130968653;

        public static int ardPlayerLightModeColorDarkest = 2130968654;

        public static int ardPlayerLightModeColorLight = 2130968655;

        public static int ardPlayerLightModeColorLightest = 2130968656;

        public static int ardPlayerLightModeColorOnPrimary = 2130968657;

        public static int ardPlayerLightModeColorOnSecondary = 2130968658;

        public static int ardPlayerLightModeColorOnSurface = 2130968659;

        public static int ardPlayerLightModeColorPrimary = 2130968660;

        public static int ardPlayerLightModeColorPrimaryDark = 2130968661;

        public static int ardPlayerLightModeColorPrimaryLive = 2130968662;

        public static int ardPlayerLightModeColorSecondary = 2130968663;

        public static int ardPlayerLightModeColorSurface = 2130968664;

        public static int ardPlayerLightModeColorTertiary = 2130968665;

        public static int ardPlayerLightModeColorTertiaryDark = 2130968666;

        public static int colorBackground = 2130968897;

        public static int showCastButton = 2130969681;

        public static int showFullscreenButton = 2130969684;

        public static int stickyAudioLayout = 2130969744;

        private attr() {
        }
    }

    public static final class color {
        public static int ardPlayerColorBackgroundDefault = 2131099677;

        public static int ardPlayerColorDarkDefault = 2131099678;

        public static int ardPlayerColorDarkestDefault = 2131099679;

        public static int ardPlayerColorLightDefault = 2131099680;

        public static int ardPlayerColorLightestDefault = 2131099681;

        public static int ardPlayerColorOnPrimaryDefault = 2131099682;

        public static int ardPlayerColorOnSecondaryDefault = 2131099683;

        public static int ardPlayerColorOnSurfaceDefault = 2131099684;

        public static int ardPlayerColorPrimaryDarkDefault = 2131099685;

        public static int ardPlayerColorPrimaryDefault = 2131099686;

        public static int ardPlayerColorPrimaryLiveDefault = 2131099687;

        public static int ardPlayerColorSecondaryDefault = 2131099688;

        public static int ardPlayerColorSurfaceDefault = 2131099689;

        public static int ardPlayerColorTertiaryDarkDefault = 2131099690;

        public static int ardPlayerColorTertiaryDefault = 2131099691;

        public static int ardPlayerLightModeColorBackgroundDefault = 2131099692;

        public static int ardPlayerLightModeColorDarkDefault = 2131099693;

        public static int ardPlayerLightModeColorDarkestDefault = 2131099694;

        public static int ardPlayerLightModeColorLightDefault = 2131099695;

        public static int ardPlayerLightModeColorLightestDefault = 2131099696;

        public static int ardPlayerLightModeColorOnPrimaryDefault = 2131099697;

        public static int ardPlayerLightModeColorOnSecondaryDefault = 2131099698;

        public static int ardPlayerLightModeColorOnSurfaceDefault = 2131099699;

        public static int ardPlayerLightModeColorPrimaryDarkDefault = 2131099700;

        public static int ardPlayerLightModeColorPrimaryDefault = 2131099701;

        public static int ardPlayerLightModeColorPrimaryLiveDefault = 2131099702;

        public static int ardPlayerLightModeColorSecondaryDefault = 2131099703;

        public static int ardPlayerLightModeColorSurfaceDefault = 2131099704;

        public static int ardPlayerLightModeColorTertiaryDarkDefault = 2131099705;

        public static int ardPlayerLightModeColorTertiaryDefault = 2131099706;

        private color() {
        }
    }

    public static final class drawable {
        public static int ardplayer_icon_accessibility = 2131230839;

        public static int ardplayer_icon_ad = 2131230840;

        public static int ardplayer_icon_adactive = 2131230841;

        public static int ardplayer_icon_addons = 2131230842;

        public static int ardplayer_icon_airplay = 2131230843;

        public static int ardplayer_icon_airplay_audio = 2131230844;

        public static int ardplayer_icon_arrowdown = 2131230845;

        public static int ardplayer_icon_arrowleft = 2131230846;

        public static int ardplayer_icon_arrowright = 2131230847;

        public static int ardplayer_icon_back = 2131230848;

        public static int ardplayer_icon_bookmark = 2131230849;

        public static int ardplayer_icon_bookmark_outline = 2131230850;

        public static int ardplayer_icon_chapter_list = 2131230851;

        public static int ardplayer_icon_checkmark = 2131230852;

        public static int ardplayer_icon_chromecast = 2131230853;

        public static int ardplayer_icon_chromecast_connected = 2131230854;

        public static int ardplayer_icon_close = 2131230855;

        public static int ardplayer_icon_devices = 2131230856;

        public static int ardplayer_icon_devices_outline = 2131230857;

        public static int ardplayer_icon_download = 2131230858;

        public static int ardplayer_icon_error_geoblock = 2131230859;

        public static int ardplayer_icon_fastbackward = 2131230860;

        public static int ardplayer_icon_fastforward = 2131230861;

        public static int ardplayer_icon_fullscreen = 2131230862;

        public static int ardplayer_icon_history = 2131230863;

        public static int ardplayer_icon_info = 2131230864;

        public static int ardplayer_icon_jumpbackward_10 = 2131230865;

        public static int ardplayer_icon_jumpbackward_15 = 2131230866;

        public static int ardplayer_icon_jumpbackward_30 = 2131230867;

        public static int ardplayer_icon_jumpbackward_60 = 2131230868;

        public static int ardplayer_icon_jumpbackward_90 = 2131230869;

        public static int ardplayer_icon_jumpforward_10 = 2131230870;

        public static int ardplayer_icon_jumpforward_15 = 2131230871;

        public static int ardplayer_icon_jumpforward_30 = 2131230872;

        public static int ardplayer_icon_jumpforward_60 = 2131230873;

        public static int ardplayer_icon_jumpforward_90 = 2131230874;

        public static int ardplayer_icon_language = 2131230875;

        public static int ardplayer_icon_like = 2131230876;

        public static int ardplayer_icon_live = 2131230877;

        public static int ardplayer_icon_local = 2131230878;

        public static int ardplayer_icon_minus = 2131230879;

        public static int ardplayer_icon_more = 2131230880;

        public static int ardplayer_icon_nextclip = 2131230881;

        public static int ardplayer_icon_pause = 2131230882;

        public static int ardplayer_icon_phone = 2131230883;

        public static int ardplayer_icon_play = 2131230884;

        public static int ardplayer_icon_playlist = 2131230885;

        public static int ardplayer_icon_playlist_playing = 2131230886;

        public static int ardplayer_icon_plus = 2131230887;

        public static int ardplayer_icon_prevclip = 2131230888;

        public static int ardplayer_icon_reco = 2131230889;

        public static int ardplayer_icon_return = 2131230890;

        public static int ardplayer_icon_settings = 2131230891;

        public static int ardplayer_icon_settings_hd = 2131230892;

        public static int ardplayer_icon_sharing = 2131230893;

        public static int ardplayer_icon_sharing_contact = 2131230894;

        public static int ardplayer_icon_sharing_embedding = 2131230895;

        public static int ardplayer_icon_sharing_facebook = 2131230896;

        public static int ardplayer_icon_sharing_fb_messenger = 2131230897;

        public static int ardplayer_icon_sharing_telegram = 2131230898;

        public static int ardplayer_icon_sharing_threema = 2131230899;

        public static int ardplayer_icon_sharing_twitter = 2131230900;

        public static int ardplayer_icon_sharing_url = 2131230901;

        public static int ardplayer_icon_sharing_whatsapp = 2131230902;

        public static int ardplayer_icon_shift = 2131230903;

        public static int ardplayer_icon_sign = 2131230904;

        public static int ardplayer_icon_signactive = 2131230905;

        public static int ardplayer_icon_skipbackward = 2131230906;

        public static int ardplayer_icon_skipforward = 2131230907;

        public static int ardplayer_icon_sleep = 2131230908;

        public static int ardplayer_icon_smallscreen = 2131230909;

        public static int ardplayer_icon_speaker = 2131230910;

        public static int ardplayer_icon_speed_0_25 = 2131230911;

        public static int ardplayer_icon_speed_0_5 = 2131230912;

        public static int ardplayer_icon_speed_0_75 = 2131230913;

        public static int ardplayer_icon_speed_1 = 2131230914;

        public static int ardplayer_icon_speed_1_25 = 2131230915;

        public static int ardplayer_icon_speed_1_5 = 2131230916;

        public static int ardplayer_icon_speed_1_75 = 2131230917;

        public static int ardplayer_icon_speed_2 = 2131230918;

        public static int ardplayer_icon_stop = 2131230919;

        public static int ardplayer_icon_tv = 2131230920;

        public static int ardplayer_icon_unknown = 2131230921;

        public static int ardplayer_icon_ut = 2131230922;

        public static int ardplayer_icon_utactive = 2131230923;

        public static int ardplayer_icon_volume_high = 2131230924;

        public static int ardplayer_icon_volume_low = 2131230925;

        public static int ardplayer_icon_volume_mute = 2131230926;

        public static int ardplayer_icon_xr = 2131230927;

        public static int ic_arrow_back_white_24dp = 2131231314;

        public static int ic_close_white_24dp = 2131231315;

        public static int ic_notification_playing = 2131231317;

        public static int ic_playbig = 2131231320;

        private drawable() {
        }
    }

    public static final class font {
        public static int ard_player = 2131296256;

        public static int the_sans_c5s_black = 2131296258;

        public static int the_sans_c5s_black_italic = 2131296259;

        public static int the_sans_c5s_bold = 2131296260;

        public static int the_sans_c5s_bold_italic = 2131296261;

        public static int the_sans_c5s_light = 2131296262;

        public static int the_sans_c5s_light_italic = 2131296263;

        public static int the_sans_c5s_plain = 2131296264;

        public static int the_sans_c5s_plain_italic = 2131296265;

        public static int the_sans_c5s_semi_bold = 2131296266;

        public static int the_sans_c5s_semi_bold_italic = 2131296267;

        public static int the_sans_c5s_semi_light = 2131296268;

        public static int the_sans_c5s_semi_light_italic = 2131296269;

        private font() {
        }
    }

    public static final class layout {
        public static int exo_player_view = 2131558461;

        public static int exo_styled_player_view = 2131558465;

        private layout() {
        }
    }

    public static final class string {
        public static int jumpbackward_10 = 2131951843;

        public static int jumpforward_10 = 2131951844;

        public static int nextclip = 2131952042;

        public static int pause = 2131952049;

        public static int play = 2131952050;

        public static int player_notification_description = 2131952052;

        public static int player_notification_name = 2131952053;

        public static int prevclip = 2131952054;

        private string() {
        }
    }

    public static final class style {
        public static int AudioStickyBottomSheetStyle = 2132017166;

        public static int CustomBottomSheetDialogTheme = 2132017454;

        public static int CustomBottomSheetStyle = 2132017455;

        public static int CustomMediaRouteButtonStyle = 2132017457;

        public static int CustomMediaRouterTheme = 2132017458;

        public static int Theme_CastVideosTheme = 2132017787;

        private style() {
        }
    }

    public static final class styleable {
        public static int ArdPlayerFragment_showCastButton = 0;

        public static int ArdPlayerFragment_showFullscreenButton = 1;

        public static int ArdPlayerFragment_stickyAudioLayout = 2;

        public static int ArdPlayerTheme_ardPlayerColorBackground = 0;

        public static int ArdPlayerTheme_ardPlayerColorDark = 1;

        public static int ArdPlayerTheme_ardPlayerColorDarkest = 2;

        public static int ArdPlayerTheme_ardPlayerColorLight = 3;

        public static int ArdPlayerTheme_ardPlayerColorLightest = 4;

        public static int ArdPlayerTheme_ardPlayerColorOnPrimary = 5;

        public static int ArdPlayerTheme_ardPlayerColorOnSecondary = 6;

        public static int ArdPlayerTheme_ardPlayerColorOnSurface = 7;

        public static int ArdPlayerTheme_ardPlayerColorPrimary = 8;

        public static int ArdPlayerTheme_ardPlayerColorPrimaryDark = 9;

        public static int ArdPlayerTheme_ardPlayerColorPrimaryLive = 10;

        public static int ArdPlayerTheme_ardPlayerColorSecondary = 11;

        public static int ArdPlayerTheme_ardPlayerColorSurface = 12;

        public static int ArdPlayerTheme_ardPlayerColorTertiary = 13;

        public static int ArdPlayerTheme_ardPlayerColorTertiaryDark = 14;

        public static int ArdPlayerTheme_ardPlayerFontFamily = 15;

        public static int ArdPlayerTheme_ardPlayerLightModeColorBackground = 16;

        public static int ArdPlayerTheme_ardPlayerLightModeColorDark = 17;

        public static int ArdPlayerTheme_ardPlayerLightModeColorDarkest = 18;

        public static int ArdPlayerTheme_ardPlayerLightModeColorLight = 19;

        public static int ArdPlayerTheme_ardPlayerLightModeColorLightest = 20;

        public static int ArdPlayerTheme_ardPlayerLightModeColorOnPrimary = 21;

        public static int ArdPlayerTheme_ardPlayerLightModeColorOnSecondary = 22;

        public static int ArdPlayerTheme_ardPlayerLightModeColorOnSurface = 23;

        public static int ArdPlayerTheme_ardPlayerLightModeColorPrimary = 24;

        public static int ArdPlayerTheme_ardPlayerLightModeColorPrimaryDark = 25;

        public static int ArdPlayerTheme_ardPlayerLightModeColorPrimaryLive = 26;

        public static int ArdPlayerTheme_ardPlayerLightModeColorSecondary = 27;

        public static int ArdPlayerTheme_ardPlayerLightModeColorSurface = 28;

        public static int ArdPlayerTheme_ardPlayerLightModeColorTertiary = 29;

        public static int ArdPlayerTheme_ardPlayerLightModeColorTertiaryDark = 30;

        public static int[] ArdPlayerFragment = new int[]{attr.showCastButton, attr.showFullscreenButton, attr.stickyAudioLayout};

        public static int[] ArdPlayerTheme = new int[]{attr.ardPlayerColorBackground, attr.ardPlayerColorDark, attr.ardPlayerColorDarkest, attr.ardPlayerColorLight, attr.ardPlayerColorLightest, attr.ardPlayerColorOnPrimary, attr.ardPlayerColorOnSecondary, attr.ardPlayerColorOnSurface, attr.ardPlayerColorPrimary, attr.ardPlayerColorPrimaryDark, attr.ardPlayerColorPrimaryLive, attr.ardPlayerColorSecondary, attr.ardPlayerColorSurface, attr.ardPlayerColorTertiary, attr.ardPlayerColorTertiaryDark, attr.ardPlayerFontFamily, attr.ardPlayerLightModeColorBackground, attr.ardPlayerLightModeColorDark, attr.ardPlayerLightModeColorDarkest, attr.ardPlayerLightModeColorLight, attr.ardPlayerLightModeColorLightest, attr.ardPlayerLightModeColorOnPrimary, attr.ardPlayerLightModeColorOnSecondary, attr.ardPlayerLightModeColorOnSurface, attr.ardPlayerLightModeColorPrimary, attr.ardPlayerLightModeColorPrimaryDark, attr.ardPlayerLightModeColorPrimaryLive, attr.ardPlayerLightModeColorSecondary, attr.ardPlayerLightModeColorSurface, attr.ardPlayerLightModeColorTertiary, attr.ardPlayerLightModeColorTertiaryDark};

        private styleable() {
        }
    }
}
