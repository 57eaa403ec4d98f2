package net.dortenia.kameraajan;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f030000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f010000;
        public static int ic_bildirim = 0x7f010001;
    }
}
