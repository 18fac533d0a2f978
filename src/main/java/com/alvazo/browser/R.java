package com.alvazo.browser;

public final class R {
    public final static class mipmap { public static final int ic_launcher = 0x7f030001; public static final int ic_fg = 0x7f030000; }
    public final static class color { public static final int ic_launcher_background = 0x7f010000; }
    public final static class drawable {
        public static final int ic_back = 0x7f020000;
        public static final int ic_forward = 0x7f020004;
        public static final int ic_refresh = 0x7f02000e;
        public static final int ic_plus = 0x7f02000c;
        public static final int ic_tabs = 0x7f020014;
        public static final int ic_more = 0x7f02000b;
        public static final int ic_lock = 0x7f020007;
        public static final int ic_search = 0x7f02000f;
        public static final int ic_download = 0x7f020003;
        public static final int ic_share = 0x7f020010;
        public static final int ic_star = 0x7f020013;
        public static final int ic_home = 0x7f020005;
        public static final int ic_monitor = 0x7f020009;
        public static final int ic_mask = 0x7f020008;
        public static final int ic_signal = 0x7f020012;
        public static final int ic_moon = 0x7f02000a;
        public static final int ic_shield = 0x7f020011;
        public static final int ic_qr = 0x7f02000d;
        public static final int ic_clock = 0x7f020002;
        public static final int ic_info = 0x7f020006;
        public static final int ic_build = 0x7f020001;
    }
}
