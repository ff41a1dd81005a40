package com.calmeNia.BApp;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_action_next_item = 0x7f010000;

        public static final int ic_action_previous_item = 0x7f010001;

        public static final int ic_action_remove = 0x7f010002;

        public static final int screen = 0x7f010003;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f020000;
    }

    public static final class raw {
        private raw() {}

        public static final int ca_cert = 0x7f030000;

        public static final int cacert = 0x7f030001;

        public static final int client_cert = 0x7f030002;

        public static final int client_key = 0x7f030003;

        public static final int clientcert = 0x7f030004;

        public static final int clientkey = 0x7f030005;

        public static final int clientkeypkcs = 0x7f030006;
    }

    public static final class string {
        private string() {}

        public static final int activity_name = 0x7f040000;

        public static final int app_name = 0x7f040001;

        public static final int launcher_name = 0x7f040002;
    }

    public static final class xml {
        private xml() {}

        public static final int config = 0x7f050000;

        public static final int sharing_paths = 0x7f050001;
    }
}
