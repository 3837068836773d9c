package com.tellatra.level;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int circle=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int titlebar_back=0x7f020003;
        public static final int titlebar_feedback=0x7f020004;
        public static final int titlebar_help=0x7f020005;
        public static final int titlebar_share=0x7f020006;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f040000;
        public static final int AppTheme=0x7f040001;
    }
}
