package app.zalvitix.mobile;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050043;
    }
    public static final class drawable {
        private drawable() {}
        public static int fond_carre = 0x7f07006d;
        public static int fond_large = 0x7f07006e;
        public static int ic_launcher_background = 0x7f070077;
        public static int ic_launcher_foreground = 0x7f070078;
        public static int lockup = 0x7f07007b;
        public static int splash = 0x7f070089;
    }
    public static final class id {
        private id() {}
        public static int widget_image = 0x7f0800cb;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int widget_prieres = 0x7f0b002d;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }
    public static final class raw {
        private raw() {}
        public static int adhan_court = 0x7f0d0000;
        public static int adhan_long = 0x7f0d0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0036;
        public static int package_name = 0x7f0e0038;
        public static int title_activity_main = 0x7f0e003b;
        public static int widget_prieres_description = 0x7f0e003c;
        public static int widget_prieres_titre = 0x7f0e003d;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    }
    public static final class xml {
        private xml() {}
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        public static int widget_prieres_info = 0x7f110003;
    }
}
