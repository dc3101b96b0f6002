package com.welnodor.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131558400;
        public static int connection_retry = 2131558401;
        public static int content_meta = 2131558402;
        public static int episode_name = 2131558403;
        public static int episode_resume = 2131558404;
        public static int filtering = 2131558457;
        public static int sleep_remaining = 2131558458;
        public static int ui_message_1 = 2131558460;
        public static int ui_message_2 = 2131558467;
        public static int ui_message_3 = 2131558468;
        public static int ui_message_4 = 2131558469;
        public static int ui_message_5 = 2131558470;
        public static int ui_message_6 = 2131558471;
        public static int ui_message_7 = 2131558472;
        public static int ui_message_8 = 2131558473;
        public static int ui_message_9 = 2131558474;
        public static int ui_message_10 = 2131558461;
        public static int ui_message_11 = 2131558462;
        public static int ui_message_12 = 2131558463;
        public static int ui_message_13 = 2131558464;
        public static int ui_message_14 = 2131558465;
        public static int ui_message_15 = 2131558466;
        private string() {}
    }

    public static final class color {
        public static int launcher_background = 2130903049;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2131034193;
        public static int ic_launcher_foreground_art = 2131034195;
        public static int ic_launcher_legacy_art = 2131034196;
        public static int tv_banner = 2131034209;
        public static int ic_launcher_foreground = 2131034194;
        private drawable() {}
    }

    public static final class plurals {
        public static int content_count = 2131492864;
        private plurals() {}
    }

    public static final class style {
        public static int Theme_WelnoDor = 2131623973;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131755008;
        public static int network_security_config = 2131755009;
        private xml() {}
    }
}
