package org.calnorix.xbbattle.uc;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int newicon2=0x7f020001;
        public static final int ucnewicon=0x7f020002;
    }
    public static final class id {
        public static final int textField=0x7f050000;
        public static final int xbbattle_gl_surfaceview=0x7f050001;
    }
    public static final class layout {
        public static final int xb_tribe=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int exit_game=0x7f040001;
        public static final int ok=0x7f040002;
        public static final int cancel=0x7f040003;
        public static final int prompting=0x7f040004;
        public static final int is_closing_please_wait=0x7f040005;
    }
}
