package com.example.mylibrary;

public final class R {
    public static final class color {
        public static final int colorAccent = 2130837506;

        private color() {
        }
    }

    public static final class drawable {
        public static final int notice_icon = 2130968598;

        private drawable() {
        }
    }

    public static final class string {
        public static final int amb_notice_badge_tag = 2131361792;
        public static final int amb_notice_channel_id = 2131361797;
        public static final int amb_notice_channel_name = 2131361798;
        public static final int amb_notice_fcm_body_tag = 2131361799;
        public static final int amb_notice_fcm_icon_tag = 2131361800;
        public static final int amb_notice_fcm_id_tag = 2131361801;
        public static final int amb_notice_fcm_image_url_tag = 2131361802;
        public static final int amb_notice_fcm_title_tag = 2131361803;
        public static final int amb_notice_icon_name = 2131361804;
        public static final int amb_notice_id_tag = 2131361805;
        public static final int amb_notice_msg_tag = 2131361806;
        public static final int amb_notice_override_activity_classname = 2131361807;
        public static final int amb_notice_ticker_tag = 2131361808;
        public static final int amb_notice_title_tag = 2131361809;

        private string() {
        }
    }

    private R() {
    }
}
