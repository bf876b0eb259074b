package com.ixvovia.iSOSAndroid;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        /** Whether or not to track activities automatically. */
        public static final int ga_autoActivityTracking=0x7f050000;
        /** Whether or not to track and report uncaught exceptions. */
        public static final int ga_reportUncaughtExceptions=0x7f050001;
        public static final int ga_debug=0x7f050002;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
        /** App name. */
        public static final int app_name=0x7f040001;
        public static final int hello_world=0x7f040002;
        public static final int menu_settings=0x7f040003;
        public static final int title_activity_isosmain=0x7f040004;
        public static final int title_activity_main=0x7f040005;
        /** Error message for used to notify the user when an error occurs. */
        public static final int error_config=0x7f040006;
        public static final int already_registered=0x7f040007;
        public static final int gcm_registered=0x7f040008;
        public static final int gcm_unregistered=0x7f040009;
        public static final int gcm_message=0x7f04000a;
        public static final int gcm_error=0x7f04000b;
        public static final int gcm_recoverable_error=0x7f04000c;
        public static final int gcm_deleted=0x7f04000d;
        public static final int server_registering=0x7f04000e;
        public static final int server_registered=0x7f04000f;
        public static final int server_unregistered=0x7f040010;
        public static final int server_register_error=0x7f040011;
        public static final int server_unregister_error=0x7f040012;
        public static final int options_register=0x7f040013;
        public static final int options_unregister=0x7f040014;
        public static final int options_clear=0x7f040015;
        public static final int options_exit=0x7f040016;
        public static final int gps_title=0x7f040017;
        public static final int gps_message=0x7f040018;
        public static final int gps_ok=0x7f040019;
        public static final int gps_cancel=0x7f04001a;
        /** Tracking ID to use for tracking in this app. */
        public static final int ga_trackingId=0x7f040000;
    }
    public static final class xml {
        public static final int config=0x7f030000;
    }
}
