package ru.belvovia.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int bottom_nav = 0x7f080061;
        public static int content_container = 0x7f080087;

        public static int nav_tracker = 0x7f08013f;
        public static int nav_messenger = 0x7f08013c;
        public static int nav_panel = 0x7f08013d;
        public static int nav_site = 0x7f08013e;

        // panel_tracker (PanelTrackerBinding)
        public static int login_panel = 0x7f0800fe;
        public static int main_panel = 0x7f080100;
        public static int et_email = 0x7f0800be;
        public static int et_password = 0x7f0800bf;
        public static int btn_login = 0x7f080067;
        public static int et_destination = 0x7f0800bd;
        public static int tv_status = 0x7f0801f2;
        public static int btn_toggle = 0x7f080069;
        public static int btn_logout = 0x7f080068;
        public static int btn_exit_app = 0x7f080066;

        // panel_web (PanelWebBinding)
        public static int webview = 0x7f080203;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int panel_tracker = 0x7f0b0068;
        public static int panel_web = 0x7f0b0069;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav_menu = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050061;
        public static int btn_start = 0x7f050027;
        public static int btn_stop = 0x7f050028;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_input = 0x7f070079;
        public static int ic_launcher_foreground = 0x7f070091;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class style {
        private style() {}

        public static int Theme_Belvovia = 0x7f110274;
    }
}
