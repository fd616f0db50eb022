package com.dratatia.wallet;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f0503bc;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700a8;
        public static int ic_launcher_foreground = 0x7f0700a9;
        public static int ic_main_background = 0x7f0700ad;
        public static int ic_stat_name = 0x7f0700b4;

        private drawable() {}
    }

    public static final class id {
        public static int main = 0x7f080101;
        public static int webView = 0x7f080207;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        public static int ic_main = 0x7f0d0002;
        public static int ic_main_background = 0x7f0d0003;
        public static int ic_main_foreground = 0x7f0d0004;
        public static int ic_main_round = 0x7f0d0005;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f100046;
        public static int google_api_key = 0x7f100047;
        public static int google_app_id = 0x7f100048;
        public static int google_crash_reporting_api_key = 0x7f100049;
        public static int google_storage_bucket = 0x7f10004a;
        public static int project_id = 0x7f1000be;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_BigBang = 0x7f110058;
        public static int Theme_BigBang = 0x7f110266;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130006;

        private xml() {}
    }
}
