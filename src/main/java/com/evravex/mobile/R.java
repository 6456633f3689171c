package com.evravex.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int robot_x_launcher = 0x7f06002b;
        public static int robot_x_launcher_photo = 0x7f06002c;
        public static int robot_x_notification = 0x7f06002d;
        public static int robot_x_photo = 0x7f06002e;
    }

    public static final class id {
        private id() {}

        public static int update_description = 0x7f07005d;
        public static int update_download_progress = 0x7f07005e;
        public static int update_heading = 0x7f07005f;
        public static int update_open_listing = 0x7f070060;
        public static int update_progress = 0x7f070061;
        public static int update_retry = 0x7f070062;
    }

    public static final class layout {
        private layout() {}

        public static int robot_x_update_gate = 0x7f09000b;
    }

    public static final class string {
        private string() {}

        public static int default_web_client_id = 0x7f0b001e;
        public static int firebase_database_url = 0x7f0b0023;
        public static int gcm_defaultSenderId = 0x7f0b0024;
        public static int google_api_key = 0x7f0b0025;
        public static int google_app_id = 0x7f0b0026;
        public static int google_crash_reporting_api_key = 0x7f0b0027;
        public static int google_storage_bucket = 0x7f0b0028;
        public static int project_id = 0x7f0b0030;
    }

    public static final class style {
        private style() {}

        public static int RobotXTheme = 0x7f0c0000;
    }

    public static final class xml {
        private xml() {}

        public static int crop_photo_paths = 0x7f0e0000;
        public static int shared_app_paths = 0x7f0e0002;
    }
}
