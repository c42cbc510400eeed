package com.raldelio.map.mobile.mapengine;

public final class R {
    public static final class color {
        public static final int bg_map = 2131492875;
    }

    public static final class drawable {
        public static final int mylocation = 2130837639;
    }

    public static final class string {
        public static final int app_name = 2131099816;
        public static final int hello = 2131099821;
    }
}
