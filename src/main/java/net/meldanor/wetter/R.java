package net.meldanor.wetter;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 0x7f050021;
        public static int brand = 0x7f050022;
        public static int brand_ink = 0x7f050023;
        public static int card = 0x7f050032;
        public static int ink = 0x7f050065;
        public static int muted = 0x7f050072;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f07007c;
    }

    public static final class id {
        private id() {}
        public static int diag = 0x7f0800b0;
        public static int location = 0x7f0800cb;
        public static int model = 0x7f0800ce;
        public static int query = 0x7f0800db;
        public static int results = 0x7f0800e1;
        public static int search = 0x7f0800ea;
        public static int status = 0x7f080102;
        public static int update_body = 0x7f080123;
        public static int update_go = 0x7f080124;
        public static int update_later = 0x7f080125;
        public static int update_status = 0x7f080126;
        public static int widget_root = 0x7f08012d;
    }

    public static final class layout {
        private layout() {}
        public static int activity_configure = 0x7f0b001c;
        public static int activity_update = 0x7f0b001d;
        public static int widget_loading = 0x7f0b04b6;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int choose_place = 0x7f0d0024;
        public static int choose_place_hint = 0x7f0d0025;
        public static int configure_help = 0x7f0d0026;
        public static int configure_title = 0x7f0d0027;
        public static int loading = 0x7f0d002f;
        public static int location_denied = 0x7f0d0030;
        public static int location_missing = 0x7f0d0031;
        public static int location_off = 0x7f0d0032;
        public static int location_wait = 0x7f0d0033;
        public static int model_label = 0x7f0d0036;
        public static int no_data = 0x7f0d0037;
        public static int refresh = 0x7f0d0039;
        public static int search = 0x7f0d003a;
        public static int search_empty = 0x7f0d003b;
        public static int search_fail = 0x7f0d003c;
        public static int search_hint = 0x7f0d003d;
        public static int search_short = 0x7f0d003f;
        public static int update_bad = 0x7f0d0041;
        public static int update_body = 0x7f0d0042;
        public static int update_download = 0x7f0d0044;
        public static int update_later = 0x7f0d0045;
        public static int update_sources = 0x7f0d0046;
        public static int update_title = 0x7f0d0047;
        public static int update_working = 0x7f0d0048;
        public static int use_location = 0x7f0d0049;
        public static int warnings_unconfirmed = 0x7f0d004a;
        public static int weather_fail = 0x7f0d004b;
        public static int widget_description = 0x7f0d004c;
        public static int widget_description_extended = 0x7f0d004d;
        public static int widget_description_standard = 0x7f0d004e;
        public static int widget_name = 0x7f0d004f;
        public static int widget_name_extended = 0x7f0d0050;
        public static int widget_name_standard = 0x7f0d0051;
        public static int widget_unbound = 0x7f0d0052;
    }

    public static final class style {
        private style() {}
        public static int Theme_Meldanor = 0x7f0e012a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
        public static int weather_widget_extended = 0x7f100002;
        public static int weather_widget_info = 0x7f100003;
        public static int weather_widget_standard = 0x7f100004;
    }
}
