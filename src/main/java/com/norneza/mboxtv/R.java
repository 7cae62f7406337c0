package com.norneza.mboxtv;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int bottom_gradient = 2131230842;
        public static int card_border_focused = 2131230851;
        public static int ic_launcher_background = 2131230969;
        public static int ic_launcher_foreground = 2131230970;
        public static int live_badge_bg = 2131231029;
    }
    public static final class layout {
        private layout() {}
        public static int activity_activation = 2131623964;
        public static int activity_main = 2131623965;
        public static int activity_playback = 2131623966;
        public static int activity_splash = 2131623967;
        public static int custom_player_controls = 2131623969;
        public static int dialog_update = 2131623985;
        public static int fragment_home_new = 2131623996;
        public static int item_card = 2131623999;
        public static int view_card_item = 2131624131;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131951644;
        public static int project_id = 2131951891;
        public static int gcm_defaultSenderId = 2131951739;
        public static int google_storage_bucket = 2131951743;
        public static int google_crash_reporting_api_key = 2131951742;
        public static int firebase_database_url = 2131951738;
        public static int google_app_id = 2131951741;
        public static int google_api_key = 2131951740;
    }
    public static final class color {
        private color() {}
        public static int black = 2131099681;
        public static int white = 2131100474;
        public static int teal_200 = 2131100469;
        public static int teal_700 = 2131100470;
        public static int purple_200 = 2131100454;
        public static int purple_500 = 2131100455;
        public static int purple_700 = 2131100456;
        public static int premium_bg = 2131100444;
        public static int premium_card = 2131100445;
        public static int text_secondary = 2131100471;
        public static int live_red = 2131099816;
        public static int card_bg = 2131099692;
        public static int dark_grey = 2131099708;
    }
    public static final class style {
        private style() {}
        public static int Theme_MBOXTV = 2132017786;
        public static int Theme_Leanback = 2132017775;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;
    }
    public static final class id {
        private id() {}
        public static int activation_code_input = 2131427405;
        public static int expiry_countdown = 2131427618;
        public static int current_title = 2131427506;
        public static int player_expiry_countdown = 2131427889;
        public static int live_badge = 2131427754;
        public static int channel_grid_view = 2131427472;
        public static int image_card_view = 2131427695;
        public static int main_browse_fragment = 2131427759;
        public static int home_background_image = 2131427681;
        public static int player_top_toolbar = 2131427891;
        public static int home_header = 2131427684;
        public static int selected_channel_name = 2131427939;
        public static int device_id_text = 2131427535;
        public static int update_message = 2131428039;
        public static int btn_update = 2131427455;
        public static int status_text = 2131427973;
        public static int btn_activate = 2131427447;
        public static int now_playing_info = 2131427848;
        public static int channel_overlay = 2131427473;
        public static int update_title = 2131428040;
        public static int btn_later = 2131427449;
        public static int card_content = 2131427462;
        public static int btn_aspect_ratio = 2131427448;
        public static int btn_more_options = 2131427450;
        public static int player_view = 2131427892;
        public static int card_border = 2131427461;
        public static int card_title = 2131427464;
        public static int card_image = 2131427463;
        public static int player_progress_bar = 2131427890;
        public static int btn_pip = 2131427452;
        public static int btn_refresh = 2131427454;
        public static int btn_next_channel = 2131427451;
        public static int current_quality_badge = 2131427504;
        public static int home_progress_bar = 2131427685;
        public static int btn_prev_channel = 2131427453;
        public static int home_error_text = 2131427682;
        public static int home_grid_view = 2131427683;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132213760;
        public static int data_extraction_rules = 2132213761;
    }
}
