package cz.brivadex.mmailer.host;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2131034139;
        public static int ic_mail_notification = 2131034140;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131361793;
        public static int gcm_defaultSenderId = 2131361820;
        public static int google_api_key = 2131361821;
        public static int google_app_id = 2131361822;
        public static int google_crash_reporting_api_key = 2131361823;
        public static int google_storage_bucket = 2131361824;
        public static int mmailer_release_date = 2131361825;
        public static int project_id = 2131361826;

        private string() {
        }
    }

    public static final class xml {
        public static int offline_paths = 2131558400;
        public static int update_paths = 2131558401;

        private xml() {
        }
    }
}
