package com.galvoza.app;

/** Resource ids. */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int webview = 2131362021, topStatus = 2131362006;
        // top status-bar pieces (user / progress / balance / language picker)
        public static int tsUser = 2131362011, tsProgress = 2131362010, tsBalance = 2131362007,
                tsLang = 2131362008, tsLogout = 2131362009;
        // native (non-web) panel shown on login/register/invite pages
        public static int nativePanel = 2131361927, authPanel = 2131361867, authSub = 2131361869,
                authError = 2131361863, authInvite = 2131361865;
        public static int authUser = 2131361872, authPwd = 2131361868, authOr = 2131361866;
        public static int authSubmit = 2131361870, authForgot = 2131361864, authToggle = 2131361871,
                btnGoogle = 2131361883;
        public static int bottomNav = 2131361877;
        // bottom-nav tab ids
        public static int tab_earn = 2131361978, tab_video = 2131361981, tab_invite = 2131361979,
                tab_vip = 2131361982, tab_me = 2131361980;
        // offer detail page ids
        public static int offer_web = 2131361939, offer_loading = 2131361937,
                offer_hourglass = 2131361936, offer_title = 2131361938;
        public static int btn_back = 2131361884, btn_close = 2131361885;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558428, activity_offer = 2131558429;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131230844;
        public static int ic_nav_tasks = 2131230847, ic_nav_video = 2131230848, ic_nav_invite = 2131230845,
                ic_nav_vip = 2131230849, ic_nav_me = 2131230846;
        public static int bg_bottom_nav = 2131230805;
        public static int ic_hero_bell = 2131230842, ic_hero_lang = 2131230843, ic_google_g = 2131230841;
        public static int tw_btn_primary = 2131230869, tw_input = 2131230870, tw_logo_sq = 2131230871;
    }

    public static final class raw {
        private raw() {}
        public static int sslcom_root = 2131623938;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689504;
        public static int project_id = 2131689552, gcm_defaultSenderId = 2131689536, google_app_id = 2131689538,
                google_api_key = 2131689537, google_crash_reporting_api_key = 2131689539,
                google_storage_bucket = 2131689540;
    }

    public static final class color {
        private color() {}
        public static int brand = 2131099687, brand_dark = 2131099688, white = 2131099760, black = 2131099686;
    }

    public static final class style {
        private style() {}
        public static int Theme_GalvoZa = 2131755277;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131886082, file_paths = 2131886080;
    }
}
