package com.melnovan.map;

public final class R {
    public static final class attr {
        public static final int cameraBearing = 0x7f0101a5;
        public static final int cameraTargetLat = 0x7f0101a6;
        public static final int cameraTargetLng = 0x7f0101a7;
        public static final int cameraTilt = 0x7f0101a8;
        public static final int cameraZoom = 0x7f0101a9;
        public static final int mapType = 0x7f0101a4;
        public static final int uiCompass = 0x7f0101aa;
        public static final int uiRotateGestures = 0x7f0101ab;
        public static final int uiScrollGestures = 0x7f0101ac;
        public static final int uiTiltGestures = 0x7f0101ad;
        public static final int uiZoomControls = 0x7f0101ae;
        public static final int uiZoomGestures = 0x7f0101af;
        public static final int useViewLifecycle = 0x7f0101b0;
        public static final int zOrderOnTop = 0x7f0101b1;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 0x7f0d00a2;
        public static final int common_signin_btn_dark_text_default = 0x7f0d00a3;
        public static final int common_signin_btn_dark_text_disabled = 0x7f0d00a4;
        public static final int common_signin_btn_dark_text_focused = 0x7f0d00a5;
        public static final int common_signin_btn_dark_text_pressed = 0x7f0d00a6;
        public static final int common_signin_btn_default_background = 0x7f0d00a7;
        public static final int common_signin_btn_light_text_default = 0x7f0d00a8;
        public static final int common_signin_btn_light_text_disabled = 0x7f0d00a9;
        public static final int common_signin_btn_light_text_focused = 0x7f0d00aa;
        public static final int common_signin_btn_light_text_pressed = 0x7f0d00ab;
        public static final int common_signin_btn_text_dark = 0x7f0d0146;
        public static final int common_signin_btn_text_light = 0x7f0d0147;
    }

    public static final class drawable {
        public static final int amu_bubble_mask = 0x7f020200;
        public static final int amu_bubble_shadow = 0x7f020201;
        public static final int common_signin_btn_icon_dark = 0x7f02022b;
        public static final int common_signin_btn_icon_disabled_dark = 0x7f02022c;
        public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f02022d;
        public static final int common_signin_btn_icon_disabled_focus_light = 0x7f02022e;
        public static final int common_signin_btn_icon_disabled_light = 0x7f02022f;
        public static final int common_signin_btn_icon_focus_dark = 0x7f020230;
        public static final int common_signin_btn_icon_focus_light = 0x7f020231;
        public static final int common_signin_btn_icon_light = 0x7f020232;
        public static final int common_signin_btn_icon_normal_dark = 0x7f020233;
        public static final int common_signin_btn_icon_normal_light = 0x7f020234;
        public static final int common_signin_btn_icon_pressed_dark = 0x7f020235;
        public static final int common_signin_btn_icon_pressed_light = 0x7f020236;
        public static final int common_signin_btn_text_dark = 0x7f020237;
        public static final int common_signin_btn_text_disabled_dark = 0x7f020238;
        public static final int common_signin_btn_text_disabled_focus_dark = 0x7f020239;
        public static final int common_signin_btn_text_disabled_focus_light = 0x7f02023a;
        public static final int common_signin_btn_text_disabled_light = 0x7f02023b;
        public static final int common_signin_btn_text_focus_dark = 0x7f02023c;
        public static final int common_signin_btn_text_focus_light = 0x7f02023d;
        public static final int common_signin_btn_text_light = 0x7f02023e;
        public static final int common_signin_btn_text_normal_dark = 0x7f02023f;
        public static final int common_signin_btn_text_normal_light = 0x7f020240;
        public static final int common_signin_btn_text_pressed_dark = 0x7f020241;
        public static final int common_signin_btn_text_pressed_light = 0x7f020242;
        public static final int ic_plusone_medium_off_client = 0x7f0202bc;
        public static final int ic_plusone_small_off_client = 0x7f0202bd;
        public static final int ic_plusone_standard_off_client = 0x7f0202be;
        public static final int ic_plusone_tall_off_client = 0x7f0202bf;
        public static final int powered_by_google_dark = 0x7f020379;
        public static final int powered_by_google_light = 0x7f02037a;
    }

    public static final class id {
        public static final int amu_text = 0x7f0e0006;
        public static final int auto = 0x7f0e0058;
        public static final int hybrid = 0x7f0e0074;
        public static final int none = 0x7f0e0038;
        public static final int normal = 0x7f0e0043;
        public static final int satellite = 0x7f0e0075;
        public static final int terrain = 0x7f0e0076;
        public static final int webview = 0x7f0e0228;
        public static final int window = 0x7f0e033d;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0c000c;
    }

    public static final class layout {
        public static final int amu_info_window = 0x7f0300c8;
        public static final int amu_text_bubble = 0x7f0300c9;
        public static final int amu_webview = 0x7f0300ca;
    }

    public static final class raw {
        public static final int amu_ballon_gx_prefix = 0x7f070004;
        public static final int amu_basic_folder = 0x7f070005;
        public static final int amu_basic_placemark = 0x7f070006;
        public static final int amu_cdata = 0x7f070007;
        public static final int amu_default_balloon = 0x7f070008;
        public static final int amu_document_nest = 0x7f070009;
        public static final int amu_draw_order_ground_overlay = 0x7f07000a;
        public static final int amu_extended_data = 0x7f07000b;
        public static final int amu_ground_overlay = 0x7f07000c;
        public static final int amu_ground_overlay_color = 0x7f07000d;
        public static final int amu_inline_style = 0x7f07000e;
        public static final int amu_multigeometry_placemarks = 0x7f07000f;
        public static final int amu_multiple_placemarks = 0x7f070010;
        public static final int amu_nested_folders = 0x7f070011;
        public static final int amu_nested_multigeometry = 0x7f070012;
        public static final int amu_poly_style_boolean_alpha = 0x7f070013;
        public static final int amu_poly_style_boolean_numeric = 0x7f070014;
        public static final int amu_unknwown_folder = 0x7f070015;
        public static final int amu_unsupported = 0x7f070016;
        public static final int amu_visibility_ground_overlay = 0x7f070017;
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 0x7f080013;
        public static final int common_google_play_services_enable_text = 0x7f080014;
        public static final int common_google_play_services_enable_title = 0x7f080015;
        public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f080016;
        public static final int common_google_play_services_install_button = 0x7f080017;
        public static final int common_google_play_services_install_text_phone = 0x7f080018;
        public static final int common_google_play_services_install_text_tablet = 0x7f080019;
        public static final int common_google_play_services_install_title = 0x7f08001a;
        public static final int common_google_play_services_invalid_account_text = 0x7f08001b;
        public static final int common_google_play_services_invalid_account_title = 0x7f08001c;
        public static final int common_google_play_services_needs_enabling_title = 0x7f08001d;
        public static final int common_google_play_services_network_error_text = 0x7f08001e;
        public static final int common_google_play_services_network_error_title = 0x7f08001f;
        public static final int common_google_play_services_notification_needs_installation_title = 0x7f080020;
        public static final int common_google_play_services_notification_needs_update_title = 0x7f080021;
        public static final int common_google_play_services_notification_ticker = 0x7f080022;
        public static final int common_google_play_services_unknown_issue = 0x7f080023;
        public static final int common_google_play_services_unsupported_date_text = 0x7f080024;
        public static final int common_google_play_services_unsupported_text = 0x7f080025;
        public static final int common_google_play_services_unsupported_title = 0x7f080026;
        public static final int common_google_play_services_update_button = 0x7f080027;
        public static final int common_google_play_services_update_text = 0x7f080028;
        public static final int common_google_play_services_update_title = 0x7f080029;
        public static final int common_signin_button_text = 0x7f08002a;
        public static final int common_signin_button_text_long = 0x7f08002b;
    }

    public static final class style {
        public static final int amu_Bubble_TextAppearance_Dark = 0x7f0a01e0;
        public static final int amu_Bubble_TextAppearance_Light = 0x7f0a01e1;
        public static final int amu_ClusterIcon_TextAppearance = 0x7f0a01e2;
    }

    public static final class styleable {
        public static final int[] MapAttrs = {
            0x7f0101a4, 0x7f0101a5, 0x7f0101a6, 0x7f0101a7,
            0x7f0101a8, 0x7f0101a9, 0x7f0101aa, 0x7f0101ab,
            0x7f0101ac, 0x7f0101ad, 0x7f0101ae, 0x7f0101af,
            0x7f0101b0, 0x7f0101b1
        };
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
    }
}
