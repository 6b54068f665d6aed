package ru.belbeno.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2131034163;
        public static int colorPrimary = 2131034164;

        public static int colorPrimaryDark = 2131034165;

        public static int ic_launcher_background = 2131034225;
        public static int notification_color = 2131035052;

        public static int splash_background = 2131035069;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165361;

        public static int ic_launcher_foreground = 2131165362;
        public static int ic_notification = 2131165371;

        public static int offline_assistant = 2131165449;
        public static int offline_back = 2131165450;
        public static int offline_bell = 2131165451;
        public static int offline_brand_logo = 2131165452;
        public static int offline_chevron = 2131165453;
        public static int offline_heart = 2131165454;
        public static int offline_home = 2131165455;
        public static int offline_map = 2131165456;
        public static int offline_menu = 2131165457;
        public static int offline_messages = 2131165458;
        public static int offline_network = 2131165459;
        public static int offline_orders = 2131165460;
        public static int offline_profile = 2131165461;
        public static int offline_refresh = 2131165462;
        public static int offline_send = 2131165463;
        public static int offline_settings = 2131165464;
        public static int offline_zumi = 2131165465;

        public static int offline_zumi_cutout = 2131165466;

        public static int service_unavailable_zumi = 2131165468;
        public static int splash = 2131165469;
        public static int splash_logo = 2131165470;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;

        public static int custom_url_scheme = 2131755076;

        public static int gcm_defaultSenderId = 2131755090;

        public static int google_api_key = 2131755091;

        public static int google_app_id = 2131755092;

        public static int google_crash_reporting_api_key = 2131755093;

        public static int google_storage_bucket = 2131755094;

        public static int package_name = 2131755268;

        public static int project_id = 2131755275;

        public static int title_activity_main = 2131755293;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820555;

        public static int AppTheme_NoActionBar = 2131820556;

        public static int AppTheme_NoActionBarLaunch = 2131820557;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131951616;

        public static int data_extraction_rules = 2131951617;

        public static int file_paths = 2131951618;
    }
}
