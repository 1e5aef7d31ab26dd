package com.lanvifen;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130771968;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_foreground = 2130837505;
        public static int ic_launcher_round = 2130837506;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2130903040;
        public static int kfb_title = 2130903041;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SuccessDialog = 2130968576;

        private style() {
        }
    }
}
