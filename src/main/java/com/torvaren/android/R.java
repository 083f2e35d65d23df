package com.torvaren.android;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 2131558434;
        public static int brand_tagline = 2131558438;
        public static int logo_description = 2131558463;
        public static int login_username = 2131558462;
        public static int login_password = 2131558461;
        public static int action_sign_in = 2131558430;
        public static int status_disconnected = 2131558473;
        public static int status_connecting = 2131558472;
        public static int status_connected = 2131558471;
        public static int status_reconnecting = 2131558475;
        public static int status_error = 2131558474;
        public static int action_connect = 2131558427;
        public static int action_disconnect = 2131558428;
        public static int action_sign_out = 2131558431;
        public static int setting_kill_switch = 2131558469;
        public static int kill_switch_note = 2131558460;
        public static int setting_auto_connect = 2131558468;
        public static int notification_channel = 2131558464;
        public static int notification_connected = 2131558465;
        public static int vpn_permission_denied = 2131558480;
        public static int update_available = 2131558476;
        public static int update_required = 2131558479;
        public static int action_update = 2131558432;
        public static int update_downloading = 2131558477;
        public static int update_failed = 2131558478;
        public static int error_unauthorized = 2131558456;
        public static int error_session_revoked = 2131558455;
        public static int error_user_blocked = 2131558458;
        public static int error_user_blocked_reason = 2131558459;
        public static int error_rate_limited = 2131558453;
        public static int error_conflict = 2131558450;
        public static int error_upgrade_required = 2131558457;
        public static int error_service_unavailable = 2131558454;
        public static int error_invalid_request = 2131558452;
        public static int error_generic = 2131558451;
        public static int action_portal_pause = 2131558429;
        public static int portal_notice = 2131558466;
        public static int crash_title = 2131558449;
        public static int crash_share = 2131558448;
        public static int crash_dismiss = 2131558447;
        public static int brand_id = 2131558435;
        public static int brand_privacy_url = 2131558436;
        public static int brand_terms_url = 2131558439;
        public static int brand_support_email = 2131558437;

        private string() {}
    }
    public static final class color {
        public static int brand_primary = 2131034149;
        public static int brand_accent = 2131034145;
        public static int brand_background = 2131034146;
        public static int brand_on_primary = 2131034148;
        public static int brand_danger = 2131034147;
        public static int ui_surface = 2131034212;
        public static int ui_border = 2131034206;
        public static int ui_muted = 2131034209;
        public static int ui_error = 2131034208;
        public static int ui_ok = 2131034210;
        public static int ui_disabled = 2131034207;
        public static int ui_ripple = 2131034211;

        private color() {}
    }
    public static final class drawable {
        public static int brand_logo = 2131165265;
        public static int ic_launcher_foreground = 2131165283;
        public static int ic_notification = 2131165284;
        public static int btn_connect = 2131165270;
        public static int btn_secondary = 2131165275;
        public static int card_notice = 2131165276;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }
    public static final class id {
        public static int username = 2131230911;
        public static int password = 2131230839;
        public static int sign_in = 2131230868;
        public static int error = 2131230805;
        public static int progress = 2131230842;
        public static int status = 2131230876;
        public static int connect = 2131230793;
        public static int sign_out = 2131230869;
        public static int kill_switch = 2131230820;
        public static int auto_connect = 2131230782;
        public static int brand_name = 2131230786;
        public static int tagline = 2131230893;
        public static int logo = 2131230826;
        public static int update_notice = 2131230908;
        public static int update_text = 2131230909;
        public static int update_action = 2131230907;
        public static int portal_notice = 2131230840;
        public static int portal_pause = 2131230841;
        public static int location = 2131230825;

        private id() {}
    }
    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;

        private layout() {}
    }
    public static final class style {
        public static int Theme_VpnClient = 2131624202;
        public static int Widget_VpnClient_Button_Connect = 2131624287;
        public static int Widget_VpnClient_Button_Secondary = 2131624288;

        private style() {}
    }
    public static final class xml {
        public static int file_provider_paths = 2131755009;
        public static int data_extraction_rules = 2131755008;

        private xml() {}
    }
}
