package net.obtebex.animsatici;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2130968576;
        public static int ic_notification = 2130968577;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131230720;
        public static int network_error = 2131230722;
        public static int notification_channel = 2131230723;
        public static int notification_channel_description = 2131230724;
        public static int notification_complete = 2131230725;
        public static int notification_question = 2131230726;
        public static int notification_reply = 2131230727;
        public static int playback_active = 2131230728;
        public static int playback_unavailable = 2131230729;
        public static int retry = 2131230730;
        public static int unsupported_webview = 2131230732;
        public static int wake_command_empty = 2131230733;
        public static int wake_command_unrecognized = 2131230734;
        public static int wake_notification_listening = 2131230735;
        public static int wake_notification_preparing = 2131230736;
        public static int wake_notification_stop = 2131230737;
        public static int wake_notification_title = 2131230738;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131296256;

        private style() {
        }
    }
}
