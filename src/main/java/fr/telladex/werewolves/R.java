package fr.telladex.werewolves;

public final class R {

    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int app_icon = 2131361792;
        public static int app_icon_round = 2131361793;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131492871;
        public static int firebase_database_url = 2131492891;
        public static int gcm_defaultSenderId = 2131492893;
        public static int google_api_key = 2131492894;
        public static int google_app_id = 2131492895;
        public static int google_crash_reporting_api_key = 2131492896;
        public static int google_storage_bucket = 2131492897;
        public static int project_id = 2131492899;
    }
}
