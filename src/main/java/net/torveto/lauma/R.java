package net.torveto.lauma;

public final class R {
    public static final class drawable {
        public static int ic_launcher_foreground = 2131165284;
        public static int ic_notify_message = 2131165285;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name  = 2131558449;
        public static int scan_permission_refused = 2131558747;
        public static int app_tagline = 2131558450;
        public static int scan_permission = 2131558746;
        public static int scan_no_camera = 2131558743;
        public static int scan_light_on = 2131558742;
        public static int scan_light_off = 2131558741;
        public static int scan_not_tracker = 2131558745;
        public static int scan_not_infra = 2131558744;
        public static int scan_h = 2131558738;
        public static int login_server = 2131558553;
        public static int login_username = 2131558556;
        public static int login_password = 2131558551;
        public static int act_login = 2131558431;
        public static int act_logout = 2131558432;
        public static int act_retry = 2131558434;
        public static int act_close = 2131558427;
        public static int act_ok = 2131558433;
        public static int act_confirm = 2131558430;
        public static int err_cloud_unconfirmed = 2131558519;
        public static int err_channel_not_shared = 2131558516;
        public static int login_register_hint = 2131558552;
        public static int login_failed = 2131558549;
        public static int mesh_trackers = 2131558658;
        public static int mesh_positions = 2131558655;
        public static int err_offline = 2131558521;
        public static int err_server = 2131558523;
        public static int map_menu = 2131558628;
        public static int map_stale = 2131558629;
        public static int err_empty = 2131558520;
        public static int radio_h = 2131558691;
        public static int radio_offline = 2131558712;
        public static int radio_scan = 2131558731;
        public static int radio_scanning = 2131558732;
        public static int radio_bt_off = 2131558683;
        public static int radio_permission = 2131558716;
        public static int radio_none = 2131558711;
        public static int radio_failed = 2131558689;
        public static int radio_program = 2131558717;
        public static int radio_programming = 2131558729;
        public static int radio_program_done = 2131558718;
        public static int cloud_current_none = 2131558477;
        public static int infra_managed = 2131558534;
        public static int err_too_long = 2131558524;
        public static int mesh_network = 2131558654;
        public static int radio_lora_preset = 2131558706;
        public static int login_unconfirmed = 2131558555;
        public static int adopt_h = 2131558440;
        public static int err_rate_limited = 2131558522;
        public static int adopt_channel = 2131558436;
        public static int adopt_code = 2131558437;
        public static int adopt_device = 2131558439;
        public static int adopt_submit = 2131558445;
        public static int adopt_rejected = 2131558444;
        public static int infra_add = 2131558527;
        public static int infra_remove = 2131558538;
        public static int infra_label = 2131558532;
        public static int act_cloud_begin = 2131558428;
        public static int act_cloud_write = 2131558429;
        public static int cfg_no_key = 2131558465;
        public static int cfg_off = 2131558466;
        public static int cfg_on = 2131558467;
        public static int msg_no_radio = 2131558666;
        public static int msg_no_channel = 2131558665;
        public static int cfg_failed = 2131558461;
        public static int dev_sent = 2131558510;
        public static int err_choose_channel = 2131558518;
        public static int radio_program_hint = 2131558720;
        public static int cfg_pending = 2131558468;
        public static int cfg_confirmed = 2131558458;
        public static int cloud_intro = 2131558480;
        public static int radio_lora_fix = 2131558702;
        public static int radio_lora_fix_hint = 2131558703;
        public static int dev_error = 2131558499;
        public static int radio_roster_age = 2131558730;
        public static int dev_track_hours = 2131558513;
        public static int cfg_debug_on = 2131558460;
        public static int radio_lora_applied = 2131558697;
        public static int radio_lora_still_wrong = 2131558709;
        public static int msg_failed = 2131558661;
        public static int msg_via_radio = 2131558674;
        public static int notify_msg_someone = 2131558681;
        public static int notify_msg_channel_hint = 2131558679;
        public static int link_cloud_only = 2131558545;
        public static int link_radio_only = 2131558548;
        public static int link_hybrid = 2131558546;
        public static int msg_write = 2131558675;
        public static int map_layers = 2131558624;
        public static int maps_layer = 2131558646;
        public static int maps_h = 2131558643;
        public static int maps_error = 2131558642;
        public static int maps_delete = 2131558640;
        public static int msg_radio_failed = 2131558669;
        public static int msg_by_radio = 2131558659;
        public static int radio_offline_hint = 2131558714;
        public static int scan_allow = 2131558737;
        public static int scan_type_instead = 2131558748;
        public static int dev_follow = 2131558500;
        public static int radio_connect = 2131558685;
        public static int radio_connecting = 2131558687;
        public static int radio_keys_loading = 2131558695;
        public static int radio_channels = 2131558684;
        public static int radio_program_unreadable = 2131558728;
        public static int radio_program_unconfirmed = 2131558727;
        public static int radio_keys_none = 2131558696;
        public static int dev_settings = 2131558511;
        public static int dev_send = 2131558508;
        public static int dev_send_hint = 2131558509;
        public static int cfg_interval_default = 2131558463;
        public static int dev_loss = 2131558503;
        public static int msg_ratelimit = 2131558670;
        public static int radio_handshaking = 2131558692;
        public static int radio_keys_failed = 2131558694;
        public static int dev_waiting = 2131558514;
        public static int login_server_hint = 2131558554;
        public static int cfg_waiting = 2131558472;
        public static int cloud_open_hint = 2131558484;
        public static int radio_slot_primary = 2131558734;
        public static int maps_data_warning = 2131558639;
        public static int radio_slot_free = 2131558733;
        public static int dev_scope = 2131558507;
        public static int radio_lora_channel_num = 2131558700;
        public static int radio_lora_region = 2131558707;
        public static int msg_left = 2131558664;
        public static int cloud_h = 2131558479;
        public static int cloud_recover = 2131558488;
        public static int dev_h = 2131558501;
        public static int dev_nofix = 2131558505;

        public static int maps_none = 2131558648;
        public static int maps_waiting_fix = 2131558652;
        public static int maps_waiting_net = 2131558653;
        public static int maps_moving = 2131558647;
        public static int msg_none = 2131558667;
        public static int map_stale_radio = 2131558630;
        public static int radio_lora_coding = 2131558701;
        public static int radio_lora_spread = 2131558708;
        public static int radio_lora_bandwidth = 2131558699;
        public static int adopt_ok = 2131558443;
        public static int dev_off = 2131558506;
        public static int radio_lora_bad = 2131558698;
        public static int adopt_nochannel = 2131558442;
        public static int radio_lora_lost = 2131558705;
        public static int msg_undelivered = 2131558673;
        public static int msg_offline_radio = 2131558668;
        public static int msg_read_only = 2131558671;
        public static int act_scan = 2131558435;
        public static int adopt_code_hint = 2131558438;
        public static int adopt_name = 2131558441;
        public static int cfg_debug_off = 2131558459;
        public static int cfg_interval = 2131558462;
        public static int cfg_interval_want = 2131558464;
        public static int cfg_radio = 2131558469;
        public static int cfg_service = 2131558470;
        public static int cfg_since = 2131558471;
        public static int cloud_check_screen = 2131558475;
        public static int cloud_current = 2131558476;
        public static int cloud_done = 2131558478;
        public static int cloud_not_a_node = 2131558481;
        public static int cloud_not_a_radio = 2131558482;
        public static int cloud_open = 2131558483;
        public static int cloud_pick = 2131558485;
        public static int cloud_pin_onscreen = 2131558486;
        public static int cloud_psk = 2131558487;
        public static int cloud_scan_empty = 2131558489;
        public static int cloud_ssid = 2131558490;
        public static int cloud_writing = 2131558491;
        public static int crash_off = 2131558492;
        public static int crash_send = 2131558493;
        public static int crash_send_hint = 2131558494;
        public static int dev_charging = 2131558497;
        public static int dev_empty = 2131558498;
        public static int dev_last = 2131558502;
        public static int dev_never = 2131558504;
        public static int dev_title = 2131558512;
        public static int err_channel_not_yours = 2131558517;
        public static int infra_code = 2131558528;
        public static int infra_code_hint = 2131558529;
        public static int infra_empty = 2131558530;
        public static int infra_h = 2131558531;
        public static int infra_mains = 2131558533;
        public static int infra_onmap = 2131558535;
        public static int infra_onmap_hint = 2131558536;
        public static int infra_rejected = 2131558537;
        public static int infra_st_late = 2131558539;
        public static int infra_st_offline = 2131558540;
        public static int infra_st_online = 2131558541;
        public static int infra_st_unknown = 2131558542;
        public static int lang_switch = 2131558543;
        public static int link_a11y = 2131558544;
        public static int link_none = 2131558547;
        public static int login_open_web = 2131558550;
        public static int map_follow_me = 2131558623;
        public static int map_locate = 2131558625;
        public static int map_location_grant = 2131558626;
        public static int map_location_needed = 2131558627;
        public static int maps_budget = 2131558638;
        public static int maps_downloading = 2131558641;
        public static int maps_keep = 2131558644;
        public static int maps_keep_hint = 2131558645;
        public static int maps_off = 2131558649;
        public static int maps_square = 2131558650;
        public static int maps_stored = 2131558651;
        public static int mesh_positions_radio = 2131558656;
        public static int mesh_positions_unknown = 2131558657;
        public static int msg_empty = 2131558660;
        public static int msg_h = 2131558662;
        public static int msg_heard_here = 2131558663;
        public static int msg_send = 2131558672;
        public static int notify_msg_channel = 2131558678;
        public static int notify_msg_on = 2131558680;
        public static int radio_bonded = 2131558682;
        public static int radio_connected = 2131558686;
        public static int radio_disconnect = 2131558688;
        public static int radio_firmware = 2131558690;
        public static int radio_heard = 2131558693;
        public static int radio_lora_fixing = 2131558704;
        public static int radio_lora_wrong = 2131558710;
        public static int radio_offline_banner = 2131558713;
        public static int radio_pairing = 2131558715;
        public static int radio_program_h = 2131558719;
        public static int radio_program_no_room = 2131558721;
        public static int radio_program_nothing = 2131558722;
        public static int radio_program_on = 2131558723;
        public static int radio_program_plan = 2131558724;
        public static int radio_program_slot = 2131558725;
        public static int radio_program_too_long = 2131558726;
        public static int scan_hint_infra = 2131558739;
        public static int scan_hint_tracker = 2131558740;
        public static int unit_ago = 2131558761;
        public static int unit_day = 2131558762;
        public static int unit_hops = 2131558763;
        public static int unit_none = 2131558764;
        public static int cloud_node_tag = 2131558765;
        public static int radio_program_busy = 2131558766;
        public static int radio_program_write = 2131558767;
        public static int radio_unnamed = 2131558768;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034164;

        private color() {}
    }

    public static final class xml {
        public static int network_security_config = 2131755008;

        private xml() {}
    }

    public static final class style {
        public static int Theme_Lauma = 2131624205;

        private style() {}
    }

    private R() {}
}
