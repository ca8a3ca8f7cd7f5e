package com.android.debugtool;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int box=0x7f020000;
        public static final int gray_color=0x7f020001;
    }
    public static final class id {
        public static final int blflags_id=0x7f050008;
        public static final int debugflags_id=0x7f050006;
        public static final int debugmethod_id=0x7f050001;
        public static final int driverdisable_id=0x7f05000a;
        public static final int driverflag_id=0x7f050004;
        public static final int enable=0x7f050000;
        public static final int kitlip_id=0x7f050002;
        public static final int kitlnetmask_id=0x7f050003;
        public static final int localzone_id=0x7f050005;
        public static final int pwsavdisable_id=0x7f050007;
        public static final int radioflags_id=0x7f050009;
        public static final int status_id=0x7f05000b;
    }
    public static final class layout {
        public static final int debug_tool=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int base16_text=0x7f040020;
        public static final int blflags_default=0x7f04001b;
        public static final int blflags_text=0x7f040011;
        public static final int debug_tool_status_connection_error_text=0x7f040009;
        public static final int debug_tool_status_read_error_text=0x7f040008;
        public static final int debug_tool_status_read_text=0x7f040006;
        public static final int debug_tool_status_text=0x7f040004;
        public static final int debug_tool_status_write_error_text=0x7f040007;
        public static final int debug_tool_status_write_text=0x7f040005;
        public static final int debug_tool_text_text=0x7f040003;
        public static final int debugflags_default=0x7f040019;
        public static final int debugflags_text=0x7f04000f;
        public static final int debugmethod_default=0x7f040014;
        public static final int debugmethod_text=0x7f04000a;
        public static final int disable=0x7f040002;
        public static final int driverdisable_default=0x7f04001d;
        public static final int driverdisable_text=0x7f040013;
        public static final int driverflag_default=0x7f040017;
        public static final int driverflag_text=0x7f04000d;
        public static final int enable=0x7f040001;
        public static final int kitlip_default=0x7f040015;
        public static final int kitlip_text=0x7f04000b;
        public static final int kitlnetmask_default=0x7f040016;
        public static final int kitlnetmask_text=0x7f04000c;
        public static final int localzone_default=0x7f040018;
        public static final int localzone_text=0x7f04000e;
        public static final int menu_read=0x7f04001e;
        public static final int menu_write=0x7f04001f;
        public static final int pwsavdisable_default=0x7f04001a;
        public static final int pwsavdisable_text=0x7f040010;
        public static final int radioflags_default=0x7f04001c;
        public static final int radioflags_text=0x7f040012;
    }
}
