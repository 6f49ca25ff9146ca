package com.telnevo;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int glove=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int phonehold=0x7f020002;
    }
    public static final class id {
        public static final int max_g=0x7f050005;
        public static final int min_delay=0x7f050006;
        public static final int no_punches=0x7f050003;
        public static final int picture=0x7f050000;
        public static final int punch_desc=0x7f050009;
        public static final int punch_text=0x7f050001;
        public static final int ratingbar=0x7f050008;
        public static final int results=0x7f050002;
        public static final int score=0x7f050007;
        public static final int submit=0x7f05000a;
        public static final int total_g=0x7f050004;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int avg_punch=0x7f040010;
        public static final int bad_punch=0x7f04000e;
        public static final int good_punch=0x7f040011;
        public static final int great_punch=0x7f040012;
        public static final int hold_phone=0x7f040002;
        public static final int max_g=0x7f040008;
        public static final int mega_punch=0x7f040013;
        public static final int mega_super_punch=0x7f040014;
        public static final int min_delay=0x7f040009;
        public static final int na=0x7f04000b;
        public static final int no_punch_detected=0x7f04000d;
        public static final int ok_punch=0x7f04000f;
        public static final int punch=0x7f040005;
        public static final int punch_now=0x7f040003;
        public static final int punches_registered=0x7f040006;
        public static final int score=0x7f04000a;
        public static final int scoreServlet=0x7f040015;
        public static final int submit_score=0x7f04000c;
        public static final int title=0x7f040001;
        public static final int too_late=0x7f040004;
        public static final int total_g=0x7f040007;
    }
}
