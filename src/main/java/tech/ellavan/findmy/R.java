package tech.ellavan.findmy;

/** Application-level resource ids. */
public final class R {
    private R() {}

    public static final class raw {
        private raw() {}
        public static int bt_companies = 0x7f0d0000;
        public static int bt_uuids = 0x7f0d0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int card = 0x7f070057;
        public static int ic_launcher_foreground = 0x7f07005e;
        public static int ic_stat_findmy = 0x7f07005f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class color {
        private color() {}
        public static int brand = 0x7f050021;
        public static int card_bg = 0x7f05002c;
        public static int hot = 0x7f050037;
        public static int ic_launcher_background = 0x7f050038;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_Findmy = 0x7f0f010a;
    }
}
