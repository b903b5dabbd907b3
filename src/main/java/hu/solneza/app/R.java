package hu.solneza.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icon_background = 2130771968;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_foreground = 2130837504;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2130968576;
        public static int app_recommend_subject = 2130968577;
        public static int app_recommend_text = 2130968578;
        public static int app_recommend_title = 2130968579;
        public static int registry_photo_button = 2130968580;
        public static int registry_photo_failed = 2130968581;
        public static int registry_photo_hint = 2130968582;
        public static int registry_photo_loading = 2130968583;
        public static int registry_photo_missing = 2130968584;
        public static int registry_photo_number_changed = 2130968585;
        public static int registry_photo_ready = 2130968586;
        public static int share_label = 2130968587;
        public static int sharing_help_button = 2130968588;
        public static int sharing_help_default_body = 2130968589;
        public static int sharing_help_default_title = 2130968590;
        public static int sharing_help_dismiss = 2130968591;
        public static int sharing_help_intro = 2130968592;
        public static int sharing_help_link_body = 2130968593;
        public static int sharing_help_link_title = 2130968594;
        public static int sharing_help_missing_body = 2130968595;
        public static int sharing_help_missing_title = 2130968596;
        public static int sharing_help_no_panel = 2130968597;
        public static int sharing_help_number_body = 2130968598;
        public static int sharing_help_number_title = 2130968599;
        public static int sharing_help_open_panel = 2130968600;
        public static int sharing_help_panel_note = 2130968601;
        public static int sharing_help_panel_title = 2130968602;
        public static int sharing_help_pin_body = 2130968603;
        public static int sharing_help_pin_title = 2130968604;
        public static int sharing_help_private_body = 2130968605;
        public static int sharing_help_private_title = 2130968606;
        public static int sharing_help_prompt = 2130968607;
        public static int sharing_help_result_body = 2130968608;
        public static int sharing_help_result_title = 2130968609;
        public static int sharing_help_sample = 2130968610;
        public static int sharing_help_title = 2130968611;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131034112;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131099648;
        public static int debug_network_security_config = 2131099649;

        private xml() {
        }
    }
}
