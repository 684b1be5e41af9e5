package com.talveren.appupgrade;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 0x7f020007;
		public static final int bg1 = 0x7f020001;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int package_name = 0x7f040001;
        public static final int app_exit = 0x7f040002;
        public static final int app_login = 0x7f040003;
        public static final int app_logout = 0x7f040004;
        public static final int app_load = 0x7f040005;
        public static final int app_nonet = 0x7f040006;
        public static final int app_back = 0x7f040007;
        public static final int last_step = 0x7f040008;
        public static final int next_step = 0x7f040009;
        public static final int app_save = 0x7f04000a;
        public static final int app_exp = 0x7f04000b;
        public static final int apk_name = 0x7f04000c;
        public static final int view_not_null = 0x7f04000d;
        public static final int view_need_pic = 0x7f04000e;
		public static final int handler_ok = 0x7f04000f;
		public static final int handler_error_fail = 0x7f040010;
		public static final int handler_error_file_ne = 0x7f040011;    
		
    }
    
    public static final class style {
        public static final int AppBaseTheme = 0x7f050000;
        public static final int AppTheme = 0x7f050001;
    }
    
}
