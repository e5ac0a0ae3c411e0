package com.garlerio.viewer;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 2130771968;
        public static int subvori_logo = 2130771969;
        public static int tv_banner = 2130771970;

        private drawable() {}
    }

    public static final class style {
        public static int SubvoriTheme = 2130837504;

        private style() {}
    }
}
