package com.example.lockertest;

public final class R {

    public static final class color {
        public static int accent = 2131034137;
        public static int black = 2131034146;
        public static int door_open_alert_background = 2131034214;
        public static int primary = 2131035048;
        public static int white = 2131035071;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;
        public static int ic_locker_open = 2131165354;
        public static int ic_qr_code_scanner = 2131165363;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_button = 2131230778;
        public static int alert_icon = 2131230796;
        public static int alert_message = 2131230797;
        public static int backend_url_input_layout = 2131230816;
        public static int btnDoorStatus = 2131230828;
        public static int btnDoorsOpenGroup = 2131230829;
        public static int btnOccupiedGroup = 2131230830;
        public static int btnOccupiedStatus = 2131230831;
        public static int btnOpenMany = 2131230832;
        public static int btnOpenOne = 2131230833;
        public static int btnSave = 2131230834;
        public static int cancel_button = 2131230838;
        public static int config_title = 2131230860;
        public static int dirty_locker_button = 2131230892;
        public static int door_not_working_button = 2131230898;
        public static int door_open_alert_stub = 2131230899;
        public static int edtBackendUrl = 2131230916;
        public static int edtGroup = 2131230917;
        public static int edtLockerId = 2131230918;
        public static int edtMultiBoxes = 2131230919;
        public static int edtSingleBox = 2131230920;
        public static int flow_message = 2131230948;
        public static int loading_overlay = 2131230997;
        public static int locker_id_input_layout = 2131230998;
        public static int message_card = 2131231026;
        public static int package_too_big_button = 2131231103;
        public static int problem_button = 2131231120;
        public static int progress_bar = 2131231121;
        public static int qr_icon = 2131231124;
        public static int scanner_input = 2131231141;
        public static int support_contact_button = 2131231200;
        public static int toolbar = 2131231236;
        public static int txtOutput = 2131231252;
        public static int welcome_message = 2131231267;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_config = 2131427356;
        public static int activity_flow = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_problem = 2131427359;
        public static int activity_welcome = 2131427360;
        public static int door_open_alert = 2131427377;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int alarm = 2131689472;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_LockerTest = 2131820632;
        public static int Theme_LockerTest = 2131821164;
        public static int Theme_LockerTest_Fullscreen = 2131821165;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int network_security_config = 2131951622;

        private xml() {
        }
    }

    private R() {
    }
}
