package com.elvodor.southpark;

public final class R {
    private R() {}

    public static final class bool {
        public static int mali_edition = 2131099648;

        private bool() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130837504;
        public static int ic_launcher_foreground = 2130837505;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;

        private mipmap() {}
    }

    public static final class string {
        public static int about_text = 2130968576;
        public static int all_settings_hint = 2130968577;
        public static int all_settings_text = 2130968578;
        public static int app_subtitle = 2130968579;
        public static int app_version = 2130968580;
        public static int aspect = 2130968581;
        public static int aspect_fill = 2130968582;
        public static int aspect_original = 2130968583;
        public static int benchmark_confirm = 2130968584;
        public static int benchmark_copied = 2130968585;
        public static int benchmark_copy = 2130968586;
        public static int benchmark_exp_post_off = 2130968587;
        public static int benchmark_exp_post_on = 2130968588;
        public static int benchmark_exp_previous_gpu = 2130968589;
        public static int benchmark_failed = 2130968590;
        public static int benchmark_next = 2130968591;
        public static int benchmark_text = 2130968592;
        public static int boost_battery = 2130968593;
        public static int boost_max = 2130968594;
        public static int boost_steady = 2130968595;
        public static int boot_hint = 2130968596;
        public static int btn_benchmark = 2130968597;
        public static int btn_check_again = 2130968598;
        public static int btn_home_icon = 2130968599;
        public static int btn_import = 2130968600;
        public static int btn_reimport = 2130968601;
        public static int cancel = 2130968602;
        public static int cap60 = 2130968603;
        public static int card_about_port = 2130968604;
        public static int card_all_settings = 2130968605;
        public static int card_audio = 2130968606;
        public static int card_benchmark = 2130968607;
        public static int card_community = 2130968608;
        public static int card_compat = 2130968609;
        public static int card_config_file = 2130968610;
        public static int card_copy = 2130968611;
        public static int card_credits = 2130968612;
        public static int card_data = 2130968613;
        public static int card_driver = 2130968614;
        public static int card_gamepads = 2130968615;
        public static int card_home_icon = 2130968616;
        public static int card_image = 2130968617;
        public static int card_language = 2130968618;
        public static int card_logs = 2130968619;
        public static int card_performance = 2130968620;
        public static int card_power = 2130968621;
        public static int card_quality = 2130968622;
        public static int card_saves = 2130968623;
        public static int card_tips = 2130968624;
        public static int card_touch = 2130968625;
        public static int chip_default = 2130968626;
        public static int chip_not_imported = 2130968627;
        public static int chip_restart = 2130968628;
        public static int chip_sideloaded = 2130968629;
        public static int chip_verified = 2130968630;
        public static int community_button = 2130968631;
        public static int community_text = 2130968632;
        public static int compat_async_shaders = 2130968633;
        public static int compat_confirm_text = 2130968634;
        public static int compat_confirm_title = 2130968635;
        public static int compat_confirm_yes = 2130968636;
        public static int compat_dynamic_rendering = 2130968637;
        public static int compat_mode = 2130968638;
        public static int compat_mode_text = 2130968639;
        public static int compat_text = 2130968640;
        public static int config_file_text = 2130968641;
        public static int copy_missing = 2130968642;
        public static int copy_missing_files = 2130968643;
        public static int copy_ready = 2130968644;
        public static int copy_sideloaded = 2130968645;
        public static int cpu_boost = 2130968646;
        public static int cpu_boost_hint = 2130968647;
        public static int cpu_diag = 2130968648;
        public static int credits_text = 2130968649;
        public static int done = 2130968650;
        public static int driver_hint = 2130968651;
        public static int driver_install = 2130968652;
        public static int driver_installed = 2130968653;
        public static int driver_intro = 2130968654;
        public static int driver_non_adreno = 2130968655;
        public static int driver_remove_title = 2130968656;
        public static int driver_system = 2130968657;
        public static int edit_hint = 2130968658;
        public static int edit_layout = 2130968659;
        public static int editor_help = 2130968660;
        public static int empty_tap_edit = 2130968661;
        public static int err_config_too_big = 2130968662;
        public static int err_core_damaged = 2130968663;
        public static int err_core_mismatch = 2130968664;
        public static int err_core_missing = 2130968665;
        public static int err_core_missing_hint = 2130968666;
        public static int err_core_size = 2130968667;
        public static int err_driver_bad_meta = 2130968668;
        public static int err_driver_no_lib = 2130968669;
        public static int err_driver_no_meta = 2130968670;
        public static int err_file_too_big = 2130968671;
        public static int err_no_space = 2130968672;
        public static int err_not_game = 2130968673;
        public static int err_not_game_pkg = 2130968674;
        public static int err_not_settings = 2130968675;
        public static int err_open_file = 2130968676;
        public static int error_title = 2130968677;
        public static int export_logs = 2130968678;
        public static int export_logs_failed = 2130968679;
        public static int extracting = 2130968680;
        public static int fps_hint = 2130968681;
        public static int fps_label = 2130968682;
        public static int game_title = 2130968683;
        public static int gamepads_none = 2130968684;
        public static int gpu_custom_driver_lost = 2130968685;
        public static int gpu_label = 2130968686;
        public static int gpu_safety_raised = 2130968687;
        public static int gpu_stock_driver_lost = 2130968688;
        public static int gpu_try_turnip = 2130968689;
        public static int gpu_unknown = 2130968690;
        public static int haptics = 2130968691;
        public static int hint_gamepad = 2130968692;
        public static int hint_import = 2130968693;
        public static int hint_touch = 2130968694;
        public static int home_icon_failed = 2130968695;
        public static int home_icon_label = 2130968696;
        public static int home_icon_text = 2130968697;
        public static int import_result = 2130968698;
        public static int import_settings = 2130968699;
        public static int internal_res = 2130968700;
        public static int invalid_line_msg = 2130968701;
        public static int invalid_line_title = 2130968702;
        public static int lang_en = 2130968703;
        public static int lang_es = 2130968704;
        public static int lang_pt = 2130968705;
        public static int lang_system = 2130968706;
        public static int launch_failed_share = 2130968707;
        public static int launch_failed_text = 2130968708;
        public static int launch_failed_title = 2130968709;
        public static int logs_text_pkg = 2130968710;
        public static int menu_overlay = 2130968711;
        public static int menu_quit = 2130968712;
        public static int menu_resume = 2130968713;
        public static int menu_runtime_settings = 2130968714;
        public static int menu_title = 2130968715;
        public static int mode_always = 2130968716;
        public static int mode_auto = 2130968717;
        public static int mode_never = 2130968718;
        public static int more_options = 2130968719;
        public static int mute = 2130968720;
        public static int no_options = 2130968721;
        public static int off = 2130968722;
        public static int ok = 2130968723;
        public static int on = 2130968724;
        public static int opacity = 2130968725;
        public static int open_all_settings = 2130968726;
        public static int output_486 = 2130968727;
        public static int output_540 = 2130968728;
        public static int output_720 = 2130968729;
        public static int output_res = 2130968730;
        public static int output_res_hint = 2130968731;
        public static int overlay_detailed = 2130968732;
        public static int overlay_fps = 2130968733;
        public static int overlay_label = 2130968734;
        public static int overlay_off = 2130968735;
        public static int pause_background = 2130968736;
        public static int perf_report_share = 2130968737;
        public static int perf_report_text = 2130968738;
        public static int play = 2130968739;
        public static int quality_custom_hint = 2130968740;
        public static int quality_high = 2130968741;
        public static int quality_hint = 2130968742;
        public static int quality_label = 2130968743;
        public static int quality_low = 2130968744;
        public static int quality_medium = 2130968745;
        public static int reading_package = 2130968746;
        public static int remove = 2130968747;
        public static int remove_game = 2130968748;
        public static int remove_game_msg = 2130968749;
        public static int remove_game_title = 2130968750;
        public static int res_hint = 2130968751;
        public static int res_hint_2x = 2130968752;
        public static int restore_default = 2130968753;
        public static int right_stick = 2130968754;
        public static int right_stick_hint = 2130968755;
        public static int save = 2130968756;
        public static int save_failed = 2130968757;
        public static int saves_backup = 2130968758;
        public static int saves_backup_done = 2130968759;
        public static int saves_restore = 2130968760;
        public static int saves_restore_confirm = 2130968761;
        public static int saves_restore_done = 2130968762;
        public static int saves_text = 2130968763;
        public static int search_hint = 2130968764;
        public static int settings_imported = 2130968765;
        public static int settings_saved = 2130968766;
        public static int shader_fail_text = 2130968767;
        public static int shader_fail_title = 2130968768;
        public static int size = 2130968769;
        public static int sustained = 2130968770;
        public static int sync_display = 2130968771;
        public static int sync_display_hint = 2130968772;
        public static int tab_about = 2130968773;
        public static int tab_advanced = 2130968774;
        public static int tab_controls = 2130968775;
        public static int tab_home = 2130968776;
        public static int tab_video = 2130968777;
        public static int text_editor = 2130968778;
        public static int textures = 2130968779;
        public static int textures_auto_full = 2130968780;
        public static int textures_auto_light = 2130968781;
        public static int textures_full = 2130968782;
        public static int textures_hint = 2130968783;
        public static int textures_light = 2130968784;
        public static int tips_text = 2130968785;
        public static int touch_auto_hint = 2130968786;
        public static int touch_intro = 2130968787;
        public static int touch_when = 2130968788;
        public static int warn_edition_mali_on_adreno = 2130968789;
        public static int warn_edition_snapdragon_on_mali = 2130968790;
        public static int warn_powervr = 2130968791;

        private string() {}
    }

    public static final class xml {
        public static int game_mode_config = 2131034112;
        public static int locales_config = 2131034113;

        private xml() {}
    }
}
