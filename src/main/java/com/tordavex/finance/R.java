package com.tordavex.finance;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f060022;
        public static int brand_accent = 0x7f060023;
        public static int brand_primary = 0x7f060024;
        public static int brand_primary_dark = 0x7f060025;
        public static int splash_background = 0x7f060302;
        public static int splash_icon_background = 0x7f060303;
        public static int surface_dark = 0x7f060304;
        public static int white = 0x7f06030d;

        private color() {}
    }

    public static final class drawable {
        public static int android_shell_backdrop = 0x7f080077;
        public static int ic_app_logo = 0x7f08008b;
        public static int ic_launcher_background = 0x7f080096;
        public static int ic_launcher_foreground = 0x7f080097;
        public static int ic_launcher_mark = 0x7f080098;
        public static int ic_notification = 0x7f0800a0;
        public static int ic_splash_logo = 0x7f0800a2;
        public static int ic_splash_mark = 0x7f0800a3;
        public static int tordavex_bank_logo = 0x7f0800f1;

        private drawable() {}
    }

    public static final class id {
        public static int loadErrorOverlay = 0x7f0900d9;
        public static int loadErrorRetryButton = 0x7f0900da;
        public static int loadErrorRetryCountdown = 0x7f0900db;
        public static int loadErrorRetrySpinner = 0x7f0900dc;
        public static int loadErrorRetryStatus = 0x7f0900dd;
        public static int offlineOverlay = 0x7f090128;
        public static int retryButton = 0x7f09014f;
        public static int secureOverlay = 0x7f09016b;
        public static int swipeRefreshLayout = 0x7f090190;
        public static int unlockButton = 0x7f0901c5;
        public static int webView = 0x7f0901cf;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int app_update_manifest_url = 0x7f10001d;
        public static int app_url = 0x7f10001e;

        private string() {}
    }

    public static final class style {
        public static int Theme_TordavexFinanceAndroidApp = 0x7f11027e;
        public static int Theme_TordavexFinanceAndroidApp_Splash = 0x7f11027f;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;

        private xml() {}
    }
}
