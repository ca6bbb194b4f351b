package com.vallerio.omniwallet;

public final class R {
    public static final class color {
        public static int colorPrimary = 2131099702;
        public static int colorPrimaryDark = 2131099703;
        public static int iconBackground = 2131099781;
        public static int splashscreen_background = 2131100453;
    }

    public static final class drawable {
        public static int ______projects_dranetec_activity_apprn_node_modules_exporouter_assets_arrow_down = 2131230760;
        public static int ______projects_dranetec_activity_apprn_node_modules_exporouter_assets_error = 2131230761;
        public static int ______projects_dranetec_activity_apprn_node_modules_exporouter_assets_file = 2131230762;
        public static int ______projects_dranetec_activity_apprn_node_modules_exporouter_assets_forward = 2131230763;
        public static int ______projects_dranetec_activity_apprn_node_modules_exporouter_assets_pkg = 2131230764;
        public static int ______projects_dranetec_activity_apprn_node_modules_exporouter_assets_sitemap = 2131230765;
        public static int ______projects_dranetec_activity_apprn_node_modules_exporouter_assets_unmatched = 2131230766;
        public static int ______projects_dranetec_activity_apprn_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230767;
        public static int ______projects_dranetec_activity_apprn_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230768;
        public static int ______projects_dranetec_activity_apprn_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230769;
        public static int ______projects_dranetec_activity_apprn_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230770;
        public static int ______projects_dranetec_activity_apprn_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230771;
        public static int assets_images_adaptiveicon = 2131230852;
        public static int assets_images_common_logosmall = 2131230853;
        public static int assets_images_common_ucardpaimascot = 2131230854;
        public static int assets_images_dapps_1inch = 2131230855;
        public static int assets_images_dapps_aave = 2131230856;
        public static int assets_images_dapps_curve = 2131230857;
        public static int assets_images_dapps_framehold = 2131230858;
        public static int assets_images_dapps_pancakeswap = 2131230859;
        public static int assets_images_dapps_pilife = 2131230860;
        public static int assets_images_defaultuseravatar = 2131230861;
        public static int assets_images_icons_network = 2131230862;
        public static int assets_images_icons_networkdark = 2131230863;
        public static int assets_images_icons_qrscan = 2131230864;
        public static int assets_images_icons_qrscandark = 2131230865;
        public static int assets_images_networks_arb = 2131230866;
        public static int assets_images_networks_base = 2131230867;
        public static int assets_images_networks_bsc = 2131230868;
        public static int assets_images_networks_btc = 2131230869;
        public static int assets_images_networks_eth = 2131230870;
        public static int assets_images_networks_op = 2131230871;
        public static int assets_images_networks_polygon = 2131230872;
        public static int assets_images_networks_robinhood_avatar = 2131230873;
        public static int assets_images_splash = 2131230874;
        public static int assets_images_tabshortcut_receive = 2131230875;
        public static int assets_images_tabshortcut_receivedark = 2131230876;
        public static int assets_images_tabshortcut_record = 2131230877;
        public static int assets_images_tabshortcut_recorddark = 2131230878;
        public static int assets_images_tabshortcut_send = 2131230879;
        public static int assets_images_tabshortcut_senddark = 2131230880;
        public static int assets_images_ticket_assetsummary = 2131230881;
        public static int assets_images_ticket_badgebox = 2131230882;
        public static int assets_images_ticket_badgecash = 2131230883;
        public static int assets_images_ticket_badgepackage = 2131230884;
        public static int assets_images_ticket_badgepts = 2131230885;
        public static int assets_images_ticket_badgeticket = 2131230886;
        public static int assets_images_ticket_box = 2131230887;
        public static int assets_images_ticket_cash = 2131230888;
        public static int assets_images_ticket_checkincalendar = 2131230889;
        public static int assets_images_ticket_package = 2131230890;
        public static int assets_images_ticket_pts = 2131230891;
        public static int assets_images_ticket_t1 = 2131230892;
        public static int assets_images_ticket_t2 = 2131230893;
        public static int assets_images_ticket_t3 = 2131230894;
        public static int assets_images_ticket_ticket = 2131230895;
        public static int assets_images_ticket_tierchange_t1 = 2131230896;
        public static int assets_images_ticket_tierchange_t2 = 2131230897;
        public static int assets_images_ticket_tierchange_t3 = 2131230898;
        public static int assets_images_tokens_floki = 2131230899;
        public static int assets_images_tokens_paxg = 2131230900;
        public static int assets_images_tokens_pilife = 2131230901;
        public static int assets_images_tokens_spcxb = 2131230902;
        public static int assets_images_tokens_usdc = 2131230903;
        public static int assets_images_tokens_usdg = 2131230904;
        public static int assets_images_tokens_usdt = 2131230905;
        public static int assets_images_tokens_usdt0 = 2131230906;
        public static int assets_images_welcome_bgcreate = 2131230907;
        public static int assets_images_welcome_wallet = 2131230908;
        public static int assets_images_welcome_walletdark = 2131230909;
        public static int assets_socialshop_avatarcloud = 2131230910;
        public static int assets_socialshop_bubblecream = 2131230911;
        public static int assets_socialshop_carddusk = 2131230912;
        public static int assets_socialshop_frameaurora = 2131230913;
        public static int assets_socialshop_frameisland = 2131230914;
        public static int assets_socialshop_framemoon = 2131230915;
        public static int assets_socialshop_packetletter = 2131230916;
        public static int ic_launcher_background = 2131231061;
        public static int rn_edit_text_material = 2131231233;
        public static int splashscreen_logo = 2131231244;
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427398;
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;
    }

    public static final class raw {
        public static int ______projects_dranetec_activity_apprn_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131886080;
        public static int ______projects_dranetec_activity_apprn_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131886081;
        public static int ______projects_dranetec_activity_apprn_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131886082;
        public static int ______projects_dranetec_activity_apprn_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131886083;
        public static int assets_audio_callringback = 2131886084;
        public static int assets_audio_callringtone = 2131886085;
        public static int assets_fonts_ibmplexmonobold = 2131886086;
        public static int assets_fonts_ibmplexmonomedium = 2131886087;
        public static int assets_fonts_ibmplexmonoregular = 2131886088;
        public static int assets_fonts_ibmplexmonosemibold = 2131886089;
        public static int assets_fonts_ibmplexsansbold = 2131886090;
        public static int assets_fonts_ibmplexsanslight = 2131886091;
        public static int assets_fonts_ibmplexsansmedium = 2131886092;
        public static int assets_fonts_ibmplexsansregular = 2131886093;
        public static int assets_fonts_ibmplexsanssemibold = 2131886094;
        public static int assets_ticketchart = 2131886095;
        public static int keep = 2131886097;
    }

    public static final class string {
        public static int app_name = 2131951647;
        public static int expo_runtime_version = 2131951806;
        public static int expo_splash_screen_resize_mode = 2131951807;
        public static int expo_splash_screen_status_bar_translucent = 2131951808;
        public static int expo_system_ui_user_interface_style = 2131951809;
        public static int gcm_defaultSenderId = 2131951829;
        public static int google_api_key = 2131951833;
        public static int google_app_id = 2131951834;
        public static int google_crash_reporting_api_key = 2131951835;
        public static int google_storage_bucket = 2131951836;
        public static int project_id = 2131951975;
        public static int react_native_dev_server_ip = 2131951979;
    }

    public static final class style {
        public static int AppTheme = 2132017165;
        public static int Theme_App_SplashScreen = 2132017733;
    }
}
