package com.oblevex.justinmobile.sdk;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_launcher_api = 2131230869;

        private drawable() {}
    }

    public static final class string {
        public static final int aiddescription = 2131820571;
        public static final int servicedesc = 2131821170;

        private string() {}
    }
}
