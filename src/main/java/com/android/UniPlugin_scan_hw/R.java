package com.android.UniPlugin_scan_hw;

/**
 * @Description: 对外提供的资源R
 */
public final class R {

    private R() {
    }

    public static final class drawable {

        public static int alartview_color = 2131165266;
        public static int back = 2131165267;
        public static int flashlight_off = 2131165367;
        public static int flashlight_on = 2131165368;
        public static int photo = 2131165398;
        public static int scan_scuess = 2131165399;

        private drawable() {
        }
    }

    public static final class id {

        public static int rim = 2131231010;
        public static int view_scan_line = 2131231145;
        public static int surfaceView = 2131231081;

        public static int scanner_view = 2131231036;
        public static int back_img = 2131230794;
        public static int image_back = 2131230934;
        public static int tool_navigate = 2131231117;
        public static int ll_navigate_bg = 2131230964;
        public static int im_flashlight = 2131230931;
        public static int im_select_potho = 2131230932;
        public static int custom_view = 2131230842;
        public static int fl_scan = 2131230904;
        public static int flush_btn = 2131230908;
        public static int img_btn = 2131230939;
        public static int tv_scan_message = 2131231136;
        public static int tv_scan_tips = 2131231137;
        public static int tv_message = 2131231130;
        public static int tv_title = 2131231138;
        public static int rl_scan_line_bg = 2131231012;
        public static int scan_area = 2131231017;
        public static int scan_frame = 2131231018;
        public static int result_layout = 2131231005;
        public static int scan_result_cancel = 2131231020;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_customized = 2131427356;
        public static int activity_mulitiprocessor = 2131427357;

        public static int scan_layout = 2131427417;
        public static int fragment_h_w_san_fragment = 2131427398;

        private layout() {
        }
    }

    public static final class raw {

        public static int scan_success_voice = 2131623936;

        private raw() {
        }
    }

    public static final class style {

        public static int AppTheme_TransparentStatusBar = 2131755016;

        private style() {
        }
    }
}
