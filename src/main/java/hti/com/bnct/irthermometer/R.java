package hti.com.bnct.irthermometer;

public final class R {
    private R() {
    }

    public static final class color {

        private color() {
        }

        public static final int black = 2131034145;
        public static final int home_button_color = 2131034242;
        public static final int text_color = 2131034785;
        public static final int white = 2131034788;
    }

    public static final class dimen {

        private dimen() {
        }

        public static final int content_item_height = 2131099741;
        public static final int state_bar_height = 2131100347;
        public static final int title_bar_height = 2131100348;
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int ic_launcher_background = 2131165341;
        public static final int ic_launcher_foreground = 2131165342;
        public static final int shape_button_background = 2131165461;
        public static final int shape_content_item_background = 2131165462;
        public static final int shape_interval_background = 2131165463;
        public static final int shape_unit_background = 2131165464;
        public static final int shape_unit_left_background = 2131165465;
        public static final int shape_unit_right_background = 2131165466;
    }

    public static final class id {

        private id() {
        }

        public static final int collect_export = 2131230855;
        public static final int collect_share = 2131230856;
        public static final int collect_unit_c = 2131230857;
        public static final int collect_unit_f = 2131230858;
        public static final int device_option_connect = 2131230887;
        public static final int device_option_level = 2131230888;
        public static final int device_option_mac = 2131230889;
        public static final int device_option_name = 2131230890;
        public static final int devices_list_view = 2131230891;
        public static final int home_connect_battery_image = 2131230952;
        public static final int home_connect_state = 2131230953;
        public static final int home_connect_state_image = 2131230954;
        public static final int home_content_max_unit = 2131230955;
        public static final int home_content_max_value = 2131230956;
        public static final int home_content_min_unit = 2131230957;
        public static final int home_content_min_value = 2131230958;
        public static final int home_content_realtime_unit = 2131230959;
        public static final int home_content_realtime_value = 2131230960;
        public static final int home_interval_view = 2131230961;
        public static final int home_state_layout = 2131230962;
        public static final int home_title_layout = 2131230963;
        public static final int home_title_menu = 2131230964;
        public static final int home_trend_button = 2131230965;
        public static final int home_unit_button = 2131230966;
        public static final int line_char_view = 2131230997;
    }

    public static final class layout {

        private layout() {
        }

        public static final int activity_collect_charts = 2131427356;
        public static final int activity_home = 2131427357;
        public static final int dialog_devices_layout = 2131427374;
        public static final int dialog_devices_options_layout = 2131427375;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static final int ic_app_icon = 2131558400;
        public static final int ic_battery_empty = 2131558401;
        public static final int ic_battery_full = 2131558402;
        public static final int ic_connected = 2131558403;
        public static final int ic_devices = 2131558404;
        public static final int ic_devices_connected = 2131558405;
        public static final int ic_disconnected = 2131558406;
        public static final int ic_export = 2131558407;
        public static final int ic_interval_focus = 2131558408;
        public static final int ic_interval_normal = 2131558409;
        public static final int ic_launcher = 2131558410;
        public static final int ic_launcher_round = 2131558411;
        public static final int ic_level_1 = 2131558412;
        public static final int ic_level_2 = 2131558413;
        public static final int ic_level_3 = 2131558414;
        public static final int ic_level_4 = 2131558415;
        public static final int ic_level_5 = 2131558416;
        public static final int ic_menu = 2131558417;
        public static final int ic_share = 2131558418;
    }

    public static final class string {

        private string() {
        }

        public static final int app_name = 2131689500;
        public static final int bluetooth_not_support_message = 2131689502;
        public static final int bluetooth_not_support_ok = 2131689503;
        public static final int bluetooth_not_support_title = 2131689504;
        public static final int connect_tips_failed_1 = 2131689515;
        public static final int connect_tips_failed_2 = 2131689516;
        public static final int connect_tips_success_1 = 2131689517;
        public static final int connect_tips_waiting = 2131689518;
        public static final int devices_list_message = 2131689519;
        public static final int devices_list_title = 2131689520;
        public static final int devices_list_unknown_device = 2131689521;
        public static final int export_tips_cancel = 2131689524;
        public static final int export_tips_failed_1 = 2131689525;
        public static final int export_tips_failed_2 = 2131689526;
        public static final int export_tips_failed_3 = 2131689527;
        public static final int export_tips_message = 2131689528;
        public static final int export_tips_ok = 2131689529;
        public static final int export_tips_success_1 = 2131689530;
        public static final int export_tips_title = 2131689531;
        public static final int export_tips_waiting = 2131689532;
        public static final int home_connect_state_connected = 2131689537;
        public static final int home_connect_state_connecting = 2131689538;
        public static final int home_connect_state_disconnected = 2131689539;
        public static final int home_content_max_title = 2131689540;
        public static final int home_content_min_title = 2131689541;
        public static final int home_content_realtime_title = 2131689542;
        public static final int home_interval_message = 2131689543;
        public static final int home_interval_select_message = 2131689544;
        public static final int home_interval_select_title = 2131689545;
        public static final int home_menu_devices = 2131689546;
        public static final int home_menu_export = 2131689547;
        public static final int home_menu_share = 2131689548;
        public static final int home_trend_text = 2131689549;
        public static final int home_unit_c = 2131689550;
        public static final int home_unit_f = 2131689551;
        public static final int line_charts_tips_loading = 2131689554;
        public static final int permission_denied_cancel = 2131689655;
        public static final int permission_denied_message = 2131689656;
        public static final int permission_denied_ok = 2131689657;
        public static final int permission_denied_title = 2131689658;
        public static final int share_tips_cancel = 2131689665;
        public static final int share_tips_message = 2131689666;
        public static final int share_tips_ok = 2131689667;
        public static final int share_tips_title = 2131689668;
    }

    public static final class style {

        private style() {
        }

        public static final int Base_Theme_IR_806 = 2131755095;
        public static final int Theme_IR_806 = 2131755552;
    }

    public static final class xml {

        private xml() {
        }

        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
    }
}
