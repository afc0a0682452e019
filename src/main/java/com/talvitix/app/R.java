package com.talvitix.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_talvitix_tile = 0x7f08008e;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f130000;
    }

    public static final class style {
        private style() {}
        public static int Theme_TalviTix = 0x7f110221;
        public static int Theme_TalviTix_Transparent = 0x7f110222;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }
}
