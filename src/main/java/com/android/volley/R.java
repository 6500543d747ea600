package com.android.volley;

public final class R {
   public static final class color {
       public static final int photo_crop_dim_color=0x7f0f006d;
       public static final int photo_crop_highlight_color=0x7f0f006e;
        public static final int solid_black=0x7f0f007f;
    }
   public static final class dimen {
        public static final int photo_crop_stroke_width=0x7f0b00cc;
        public static final int photo_crop_width=0x7f0b00cd;
        public static final int photo_preview_size=0x7f0b00ce;
    }
   public static final class string {

        public static final int auth_failed=0x7f090153;
        public static final int generic_error=0x7f09016a;
        public static final int generic_server_down=0x7f09016b;
        public static final int generic_server_timeout=0x7f09016c;
        public static final int no_internet=0x7f09017b;
        public static final int no_network_connection=0x7f09017c;
        public static final int parsing_failed=0x7f09017d;
    }
}
