package com.melsalio;

public final class R {
    public static final class anim {
        /** 界面Activity切换效果
         */
        public static final int activity_left_in=0x7f040000;
        public static final int activity_left_out=0x7f040001;
        public static final int activity_right_in=0x7f040002;
        public static final int activity_right_out=0x7f040003;
        /** 侧边栏的弹出动画
         */
        public static final int menu_in=0x7f040004;
        public static final int menu_out=0x7f040005;
        /** 对话框动画
         */
        public static final int popup_in=0x7f040006;
        public static final int popup_out=0x7f040007;
        public static final int rotate=0x7f040008;
        
        public anim() {}
    }
    public static final class array {
        public static final int font_list=0x7f080001;
        public static final int font_replace=0x7f080000;
        
        public array() {}
    }
    public static final class attr {
        public static final int behindOffset=0x7f010003;
        public static final int behindScrollScale=0x7f010005;
        public static final int behindWidth=0x7f010004;
        public static final int circleColor=0x7f010010;
        public static final int fadeDegree=0x7f01000b;
        public static final int fadeEnabled=0x7f01000a;
        public static final int mode=0x7f010000;
        public static final int radius=0x7f01000e;
        public static final int ringColor=0x7f010011;
        public static final int selectorDrawable=0x7f01000d;
        public static final int selectorEnabled=0x7f01000c;
        public static final int shadowDrawable=0x7f010008;
        public static final int shadowWidth=0x7f010009;
        public static final int strokeWidth=0x7f01000f;
        public static final int touchModeAbove=0x7f010006;
        public static final int touchModeBehind=0x7f010007;
        public static final int viewAbove=0x7f010001;
        public static final int viewBehind=0x7f010002;
        
        public attr() {}
    }
    public static final class color {
        public static final int circle_color=0x7f090024;
        public static final int collent=0x7f090007;
        public static final int contents_text=0x7f090009;
        public static final int down=0x7f090003;
        public static final int draw=0x7f090002;
        public static final int encode_view=0x7f09000a;
        public static final int file=0x7f090000;
        public static final int font=0x7f090004;
        public static final int header_bg_common=0x7f090022;
        public static final int help_button_view=0x7f09000b;
        public static final int help_view=0x7f09000c;
        public static final int line_bg=0x7f090028;
        public static final int list_line_bg=0x7f090029;
        public static final int navigation_bg=0x7f090026;
        public static final int open=0x7f090001;
        public static final int opinion=0x7f090005;
        public static final int possible_result_points=0x7f09000d;
        public static final int result_image_border=0x7f09000e;
        public static final int result_minor_text=0x7f09000f;
        public static final int result_points=0x7f090010;
        public static final int result_text=0x7f090011;
        public static final int result_view=0x7f090012;
        public static final int ring_color=0x7f090025;
        public static final int sbc_header_text=0x7f090013;
        public static final int sbc_header_view=0x7f090014;
        public static final int sbc_layout_view=0x7f090016;
        public static final int sbc_list_item=0x7f090015;
        public static final int sbc_page_number_text=0x7f090017;
        public static final int sbc_snippet_text=0x7f090018;
        public static final int scan=0x7f090006;
        public static final int share_text=0x7f090019;
        public static final int share_view=0x7f09001a;
        public static final int status_text=0x7f09001c;
        public static final int status_view=0x7f09001b;
        public static final int title_txt_color=0x7f090023;
        public static final int transfer_bg=0x7f090027;
        public static final int transparent=0x7f09001d;
        public static final int viewfinder_frame=0x7f09001e;
        public static final int viewfinder_laser=0x7f09001f;
        public static final int viewfinder_mask=0x7f090020;
        public static final int webchat=0x7f090008;
        public static final int white=0x7f090021;
        
        public color() {}
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0a0000;
        public static final int activity_vertical_margin=0x7f0a0001;
        public static final int list_padding=0x7f0a0003;
        public static final int shadow_width=0x7f0a0004;
        public static final int slidingmenu_offset=0x7f0a0002;
        
        public dimen() {}
    }
    public static final class drawable {
        public static final int action_bar_s_menu=0x7f020000;
        public static final int action_bar_s_menu_pressed=0x7f020001;
        public static final int add_btn_bg_seletor=0x7f020002;
        public static final int add_btn_normal=0x7f020003;
        public static final int add_btn_pressed=0x7f020004;
        public static final int arrow_down=0x7f020005;
        public static final int arrow_up=0x7f020006;
        public static final int back_btn_selector=0x7f020007;
        public static final int back_icon=0x7f020008;
        public static final int back_press_icon=0x7f020009;
        public static final int back_up_home=0x7f02000a;
        public static final int background=0x7f02000b;
        public static final int biz_audio_bg_night=0x7f02000c;
        /** 浏览按钮回退前进图标
         */
        public static final int borswer_back=0x7f02000d;
        public static final int borswer_back_press=0x7f02000e;
        public static final int borswer_up=0x7f02000f;
        public static final int borswer_up_press=0x7f020010;
        public static final int borwser_icon=0x7f020011;
        public static final int broswer_back_seletor=0x7f020012;
        public static final int broswer_up_seletor=0x7f020013;
        public static final int btn_down=0x7f020014;
        public static final int btn_down_close=0x7f020015;
        public static final int btn_press_down=0x7f020016;
        public static final int buju=0x7f020017;
        public static final int checkbox_select_selector=0x7f020018;
        public static final int checkbox_selected=0x7f020019;
        public static final int checkbox_selected_press=0x7f02001a;
        public static final int checkbox_selected_selector=0x7f02001b;
        public static final int checkbox_unselect=0x7f02001c;
        public static final int checkbox_unselect_press=0x7f02001d;
        public static final int checkbox_unselect_selector=0x7f02001e;
        public static final int collent_collent=0x7f02001f;
        public static final int collent_file=0x7f020020;
        public static final int collent_historical=0x7f020021;
        public static final int collent_share=0x7f020022;
        public static final int detail_title_bar=0x7f020023;
        public static final int detail_title_btn=0x7f020024;
        public static final int detail_title_btn_press=0x7f020025;
        public static final int down_btn_selector=0x7f020026;
        public static final int down_icon=0x7f020027;
        public static final int down_press_icon=0x7f020028;
        public static final int down_txt=0x7f020029;
        public static final int dropdown_item_bg=0x7f02002a;
        public static final int dropdown_normal=0x7f02002b;
        public static final int dropdown_pressed=0x7f02002c;
        public static final int dwg_icon=0x7f02002d;
        public static final int empty_icon=0x7f02002e;
        public static final int file_download_yun=0x7f02002f;
        public static final int file_icon_default=0x7f020030;
        public static final int file_img_selector=0x7f020031;
        public static final int file_transfer_hiti=0x7f020032;
        public static final int file_transfer_ref_selector=0x7f020033;
        public static final int file_upload_yun=0x7f020034;
        public static final int folder_icon_default=0x7f020035;
        public static final int font_icon=0x7f020036;
        public static final int ic_launcher=0x7f020037;
        /** 进度条
         */
        public static final int image_progressbar=0x7f020038;
        public static final int list_bottm=0x7f020039;
        public static final int m_menu_download=0x7f02003a;
        /** 菜单栏背景图
         */
        public static final int menu_bar=0x7f02003b;
        /** menu按钮
         */
        public static final int menu_btn_selector=0x7f02003c;
        public static final int menu_shadow=0x7f02003d;
        public static final int menu_share=0x7f02003e;
        /** 底部菜单栏背景图片
         */
        public static final int navigation_bar_bg=0x7f02003f;
        public static final int navigation_cs=0x7f020040;
        public static final int navigation_cs_press=0x7f020041;
        public static final int navigation_cs_selector=0x7f020042;
        public static final int navigation_tq=0x7f020043;
        public static final int navigation_tq_press=0x7f020044;
        public static final int navigation_tq_selector=0x7f020045;
        public static final int navigation_url=0x7f020046;
        public static final int navigation_url_press=0x7f020047;
        public static final int navigation_url_selector=0x7f020048;
        public static final int navigation_vip=0x7f020049;
        public static final int navigation_vip_press=0x7f02004a;
        public static final int navigation_vip_selector=0x7f02004b;
        public static final int path_pane=0x7f02004c;
        public static final int path_pane_bg=0x7f02004d;
        public static final int path_pane_pressed=0x7f02004e;
        public static final int path_up_level=0x7f02004f;
        public static final int pause_icon=0x7f020050;
        public static final int pause_press_icon=0x7f020051;
        public static final int prgrss_bar=0x7f020052;
        /** 进度条背景条
         */
        public static final int prgrssbar_bg=0x7f020053;
        public static final int prgrssbar_f=0x7f020054;
        public static final int progressbar_staly=0x7f020055;
        public static final int ptr_pulltorefresh_arrow=0x7f020056;
        /** 刷新按钮
         */
        public static final int refresh_icon=0x7f020057;
        public static final int refresh_press_icon=0x7f020058;
        public static final int reset=0x7f020059;
        public static final int reset_btn_selector=0x7f02005a;
        public static final int reset_icon=0x7f02005b;
        public static final int reset_press_icon=0x7f02005c;
        public static final int s_menu_collent=0x7f02005d;
        public static final int s_menu_download=0x7f02005e;
        public static final int s_menu_eddraw=0x7f02005f;
        public static final int s_menu_feedback=0x7f020060;
        public static final int s_menu_file=0x7f020061;
        public static final int s_menu_font=0x7f020062;
        public static final int s_menu_open=0x7f020063;
        public static final int s_menu_scan=0x7f020064;
        public static final int s_menu_webchat=0x7f020065;
        public static final int secondary_title_background=0x7f020066;
        public static final int selector_pause=0x7f020067;
        public static final int selector_start=0x7f020068;
        /** 分享图片
         */
        public static final int share=0x7f020069;
        public static final int share_press=0x7f02006a;
        public static final int share_selector=0x7f02006b;
        public static final int silding_menu_collent_selector=0x7f02006c;
        public static final int silding_menu_down_selector=0x7f02006d;
        public static final int silding_menu_ed_selector=0x7f02006e;
        public static final int silding_menu_fb_selector=0x7f02006f;
        public static final int silding_menu_file_selector=0x7f020070;
        public static final int silding_menu_font_selector=0x7f020071;
        public static final int silding_menu_open_selector=0x7f020072;
        public static final int silding_menu_scan_selector=0x7f020073;
        public static final int silding_menu_webchat_selector=0x7f020074;
        public static final int sm_btn_selector=0x7f020075;
        public static final int start_icon=0x7f020076;
        public static final int start_press_icon=0x7f020077;
        /** body天正切图
         */
        public static final int tianzheng=0x7f020078;
        public static final int tianzheng_press=0x7f020079;
        public static final int tiqu_btn_selector=0x7f02007a;
        public static final int tool_bar_bg=0x7f02007b;
        public static final int tuceng=0x7f02007c;
        public static final int up_home=0x7f02007d;
        public static final int up_home_pressed=0x7f02007e;
        public static final int up_level=0x7f02007f;
        public static final int up_level_pressed=0x7f020080;
        public static final int welcome_bg=0x7f020081;
        public static final int welcome_logo=0x7f020082;
        /** 欢迎页面 标示 CAD icon
         */
        public static final int welcome_name=0x7f020083;
        
        public drawable() {}
    }
    public static final class id {
        public static final int FrameLayout1=0x7f06003e;
        public static final int ID_ARROW=0x7f06004c;
        public static final int ID_BACK_BTN=0x7f060014;
        public static final int ID_BACK_UP=0x7f060050;
        public static final int ID_BTN_DOWN=0x7f060036;
        public static final int ID_BTN_OPINION=0x7f060066;
        public static final int ID_BTN_PAUSE=0x7f060042;
        public static final int ID_BTN_REF=0x7f060051;
        public static final int ID_BTN_START=0x7f060043;
        public static final int ID_CHECK=0x7f060037;
        public static final int ID_CHECKBOX=0x7f060038;
        public static final int ID_COLLECT_FILE=0x7f06005e;
        public static final int ID_DOWN_BTN=0x7f060049;
        public static final int ID_EDIT_CODE=0x7f060035;
        public static final int ID_FILEDOWN_TITLE_TEXT=0x7f060033;
        public static final int ID_FILE_CHEACK=0x7f060031;
        public static final int ID_FILE_HITI=0x7f060058;
        public static final int ID_FILE_LISTS=0x7f06005f;
        public static final int ID_FILE_TRANSTER_ADD=0x7f060055;
        public static final int ID_FILE_TRANSTER_HITI=0x7f060053;
        public static final int ID_FILE_TRANSTER_LIST=0x7f060054;
        public static final int ID_FILE_YUN_DL=0x7f060056;
        public static final int ID_FONT_UPDATE=0x7f06005b;
        public static final int ID_FONT_UPDATE_HITI=0x7f06005a;
        public static final int ID_IMAGES=0x7f060018;
        public static final int ID_IMG_SIZE=0x7f060032;
        public static final int ID_IMG_TITLE=0x7f060020;
        public static final int ID_IMG_URL=0x7f060021;
        public static final int ID_JUMP_UPDATE=0x7f06001c;
        public static final int ID_LAYOUT_PRGRSS=0x7f060027;
        public static final int ID_LIST_DOWN=0x7f06003b;
        public static final int ID_LIST_FILE=0x7f06004e;
        public static final int ID_NAVIGATION_EXTRACTION=0x7f060070;
        public static final int ID_NAVIGATION_FILE_TRANSFER=0x7f06006d;
        public static final int ID_NAVIGATION_URL=0x7f06006e;
        public static final int ID_NAVIGATION_VIP_SCAN=0x7f06006f;
        public static final int ID_OPINION_CONTENT=0x7f060065;
        public static final int ID_PRGRSSBAR=0x7f060011;
        public static final int ID_REF_BTN=0x7f060016;
        public static final int ID_REF_PRGRSSBAR=0x7f06004d;
        public static final int ID_RESET_BTN=0x7f060069;
        public static final int ID_SCAN_HINT=0x7f06006c;
        public static final int ID_SEND_HINT=0x7f060067;
        public static final int ID_SHARE=0x7f06004f;
        public static final int ID_SORT_NAME=0x7f06005d;
        public static final int ID_SORT_TIME=0x7f06005c;
        public static final int ID_S_CS_DRAW=0x7f060075;
        public static final int ID_S_ED_DRAW=0x7f060074;
        public static final int ID_S_MENU_FEEDBACK=0x7f060078;
        public static final int ID_S_MENU_FILE=0x7f060071;
        public static final int ID_S_MENU_FONT=0x7f060077;
        public static final int ID_S_MENU_OPEN=0x7f060072;
        public static final int ID_S_MENU_SCAN=0x7f060073;
        public static final int ID_S_MENU_WEBCHAT=0x7f060076;
        public static final int ID_TEXT_TU=0x7f060039;
        public static final int ID_TOOL_BJKJ=0x7f060086;
        public static final int ID_TOOL_FXTZ=0x7f060087;
        public static final int ID_TOOL_FXTZ1=0x7f060082;
        public static final int ID_TOOL_RESET=0x7f060084;
        public static final int ID_TOOL_RESET1=0x7f060081;
        public static final int ID_TOOL_TZZH=0x7f060083;
        public static final int ID_TOOL_XZTC=0x7f060085;
        public static final int ID_TV_TITLE=0x7f06004b;
        public static final int ID_TXT_FILE=0x7f060040;
        public static final int ID_TXT_HITI=0x7f060057;
        public static final int ID_TXT_PRGRSS=0x7f060028;
        public static final int ID_TXT_SIZE=0x7f060041;
        public static final int ID_TXT_VERSION_DESC=0x7f06001a;
        public static final int ID_TXT_VERSION_INFO=0x7f060019;
        public static final int ID_UPDATE_NOW=0x7f06001b;
        public static final int ID_UP_BTN=0x7f060015;
        public static final int ID_VIEW_DWG=0x7f060024;
        public static final int ID_VIEW_RENDER=0x7f060025;
        public static final int all_selector=0x7f06002d;
        public static final int auto_focus=0x7f060005;
        public static final int back_home=0x7f060045;
        public static final int current_path_view=0x7f060047;
        public static final int decode=0x7f060006;
        public static final int decode_failed=0x7f060007;
        public static final int decode_succeeded=0x7f060008;
        public static final int dmImageView=0x7f060068;
        public static final int down_center=0x7f060034;
        public static final int encode_failed=0x7f060009;
        public static final int encode_succeeded=0x7f06000a;
        public static final int file_add_cancle=0x7f06002b;
        public static final int file_add_line=0x7f060022;
        public static final int file_add_list=0x7f06002f;
        public static final int file_add_ok=0x7f06002c;
        public static final int file_all_select=0x7f06002e;
        public static final int file_icon=0x7f06001e;
        public static final int file_name=0x7f060048;
        public static final int fullscreen=0x7f060003;
        public static final int grid_main_lay=0x7f06004a;
        public static final int id_view_bitmap=0x7f060026;
        public static final int imageView1=0x7f06007b;
        public static final int item=0x7f06001f;
        public static final int item_collent=0x7f060080;
        public static final int item_one=0x7f06007c;
        public static final int item_share=0x7f06007f;
        public static final int item_three=0x7f06007e;
        public static final int item_two=0x7f06007d;
        public static final int iv_img=0x7f06003c;
        public static final int iv_logo=0x7f06007a;
        public static final int launch_product_query=0x7f06000b;
        public static final int left=0x7f060000;
        public static final int list_collent=0x7f060023;
        public static final int list_collent_item=0x7f06001d;
        public static final int list_item=0x7f060030;
        public static final int ll_btn=0x7f060059;
        public static final int ll_file_xinxi=0x7f06003f;
        public static final int margin=0x7f060002;
        public static final int navigation_bar=0x7f060044;
        public static final int opinion_title=0x7f060064;
        public static final int path_pane_up_level=0x7f060046;
        public static final int preview_view=0x7f06006a;
        public static final int progressBar1=0x7f060029;
        public static final int quit=0x7f06000c;
        public static final int refreshable_list_arrow=0x7f060061;
        public static final int refreshable_list_header=0x7f060060;
        public static final int refreshable_list_progress=0x7f060062;
        public static final int refreshable_list_text=0x7f060063;
        public static final int relativeLayout1=0x7f06003d;
        public static final int restart_preview=0x7f06000d;
        public static final int return_scan_result=0x7f06000e;
        public static final int right=0x7f060001;
        public static final int rl_context=0x7f060052;
        public static final int rl_title=0x7f060013;
        public static final int search_book_contents_failed=0x7f06000f;
        public static final int search_book_contents_succeeded=0x7f060010;
        public static final int selected_view=0x7f060004;
        public static final int slidingmenumain=0x7f060079;
        public static final int tasks_view=0x7f06002a;
        public static final int textView1=0x7f060017;
        public static final int tv_hint=0x7f06003a;
        public static final int viewfinder_view=0x7f06006b;
        public static final int webView1=0x7f060012;
        
        public id() {}
    }
    public static final class layout {
        public static final int browser_view=0x7f030000;
        /** 检测更新
         */
        public static final int check_update=0x7f030001;
        public static final int collent_list_item=0x7f030002;
        public static final int collent_view=0x7f030003;
        public static final int draw_dwg=0x7f030004;
        public static final int file_add=0x7f030005;
        public static final int file_add_item=0x7f030006;
        public static final int file_down=0x7f030007;
        public static final int file_down_item=0x7f030008;
        public static final int file_explorer=0x7f030009;
        public static final int file_explorer_item=0x7f03000a;
        public static final int file_list=0x7f03000b;
        public static final int file_list_item=0x7f03000c;
        public static final int file_rename=0x7f03000d;
        public static final int file_transfer=0x7f03000e;
        public static final int file_transfer_item=0x7f03000f;
        public static final int font_down=0x7f030010;
        public static final int main_menu=0x7f030011;
        public static final int messagelist_head=0x7f030012;
        public static final int opinion=0x7f030013;
        public static final int picture_view=0x7f030014;
        public static final int popup_menu=0x7f030015;
        public static final int scan_main=0x7f030016;
        public static final int sliding_menu=0x7f030017;
        public static final int slidingmenumain=0x7f030018;
        public static final int welcome=0x7f030019;
        
        public layout() {}
    }
    public static final class menu {
        /** 用于加载浏览页面的按钮
         */
        public static final int borwser_menu=0x7f0c0000;
        public static final int collent_menu=0x7f0c0001;
        public static final int pic_toolsbar=0x7f0c0002;
        public static final int toolsbar=0x7f0c0003;
        
        public menu() {}
    }
    public static final class raw {
        /** 系统提示音
         */
        public static final int beep=0x7f050000;
        
        public raw() {}
    }
    public static final class string {
        /** 关于cad
         */
        public static final int about=0x7f070012;
        public static final int actionbartitle=0x7f07009e;
        public static final int all_selector=0x7f07006d;
        public static final int app_name=0x7f070004;
        public static final int btn_continue=0x7f070030;
        public static final int canlse=0x7f07000e;
        public static final int cheack_tu=0x7f070050;
        public static final int check_update=0x7f07003a;
        public static final int check_update_hint=0x7f07003e;
        public static final int code_error=0x7f070019;
        public static final int collent_down_file=0x7f07002c;
        public static final int collent_history=0x7f07002d;
        public static final int comment_hint=0x7f070022;
        public static final int convert_success=0x7f070060;
        public static final int dir_new=0x7f070048;
        public static final int done=0x7f07000c;
        public static final int down_file=0x7f070013;
        public static final int down_file_hiti=0x7f070015;
        public static final int down_over=0x7f070056;
        public static final int download=0x7f070014;
        public static final int download_fail=0x7f070018;
        public static final int download_ok=0x7f07001a;
        public static final int errcode_cancel=0x7f070065;
        public static final int errcode_deny=0x7f070066;
        public static final int errcode_success=0x7f070064;
        public static final int errcode_unknown=0x7f070067;
        public static final int erwei_hint=0x7f070020;
        public static final int every_day_draw=0x7f07003f;
        public static final int everyday_info=0x7f070040;
        public static final int file_collect=0x7f070046;
        public static final int file_collects=0x7f070036;
        public static final int file_create_fail=0x7f07004b;
        public static final int file_delcol=0x7f070042;
        public static final int file_delete=0x7f070045;
        public static final int file_exists=0x7f070049;
        public static final int file_list=0x7f070005;
        public static final int file_mger=0x7f070038;
        public static final int file_move=0x7f070044;
        public static final int file_name=0x7f070016;
        public static final int file_namecannotempty=0x7f07004a;
        public static final int file_open_fail=0x7f07000f;
        public static final int file_path=0x7f07001b;
        public static final int file_rename=0x7f070041;
        public static final int file_rename_fail=0x7f07004c;
        public static final int file_selector_title=0x7f07006e;
        public static final int file_share=0x7f070047;
        public static final int file_size=0x7f070017;
        public static final int file_size_max=0x7f070031;
        public static final int file_tag=0x7f070043;
        public static final int font_update=0x7f070053;
        public static final int font_update_over=0x7f070051;
        public static final int font_updated=0x7f07001e;
        public static final int id_abrower_downnull=0x7f07007a;
        public static final int id_abrower_fillnull=0x7f07007c;
        public static final int id_abrower_hiscoll=0x7f070078;
        public static final int id_abrower_hisnull=0x7f07007b;
        public static final int id_abrower_null=0x7f070079;
        public static final int id_abrower_page=0x7f070076;
        public static final int id_abrower_succcoll=0x7f070077;
        public static final int id_aupdate_downin=0x7f07009d;
        public static final int id_aupdate_loading=0x7f07009c;
        public static final int id_brower_coll=0x7f070073;
        public static final int id_brower_file=0x7f070075;
        public static final int id_brower_his=0x7f070074;
        public static final int id_cap_cam=0x7f070092;
        public static final int id_coll_tofriend=0x7f070082;
        public static final int id_delFileCol=0x7f0700a2;
        public static final int id_downfile_dclose=0x7f070087;
        public static final int id_downfile_dopen=0x7f070088;
        public static final int id_downfile_fillnull=0x7f070089;
        public static final int id_downfile_reading=0x7f070086;
        public static final int id_drawdwg_loading=0x7f070083;
        public static final int id_drawdwg_netchang=0x7f070084;
        public static final int id_drawdwg_stopchang=0x7f070085;
        public static final int id_dwgtoobar_layspace=0x7f070080;
        public static final int id_dwgtoobar_reset=0x7f07007d;
        public static final int id_dwgtoobar_sellayer=0x7f07007f;
        public static final int id_dwgtoobar_share=0x7f070081;
        public static final int id_dwgtoobar_tzzh=0x7f07007e;
        public static final int id_fileRname1=0x7f07000a;
        public static final int id_fileRname2=0x7f07000b;
        public static final int id_filecol1=0x7f070008;
        public static final int id_filecol2=0x7f070009;
        public static final int id_fileex_dirtop=0x7f07008a;
        public static final int id_filelist_simple=0x7f07009f;
        public static final int id_filetran_downerror=0x7f070098;
        public static final int id_filetran_link=0x7f07009a;
        public static final int id_filetran_linkfa=0x7f07009b;
        public static final int id_filetran_local=0x7f070094;
        public static final int id_filetran_pc=0x7f070093;
        public static final int id_filetran_set=0x7f070099;
        public static final int id_filetran_setdown=0x7f070096;
        public static final int id_filetran_seterror=0x7f070097;
        public static final int id_filetran_setup=0x7f070095;
        public static final int id_fontdown_checkfont0=0x7f07008d;
        public static final int id_fontdown_checkfont1=0x7f07008e;
        public static final int id_fontdown_down=0x7f07008b;
        public static final int id_fontdown_restop=0x7f07008c;
        public static final int id_msglist_re=0x7f070000;
        public static final int id_op_commit=0x7f070090;
        public static final int id_op_inad=0x7f07008f;
        public static final int id_op_nettry=0x7f070091;
        public static final int id_openFileType=0x7f0700a0;
        public static final int id_reFileCol=0x7f0700a1;
        public static final int id_refresh_down=0x7f070003;
        public static final int id_refresh_loading=0x7f070001;
        public static final int id_refresh_rel=0x7f070002;
        public static final int jump_update=0x7f07003d;
        public static final int mainmenu_createdir=0x7f07004d;
        public static final int mainmenu_exit=0x7f07004e;
        public static final int menu_download=0x7f070027;
        public static final int menu_feedback=0x7f070026;
        public static final int menu_file_collent=0x7f07002b;
        public static final int menu_file_sort=0x7f070029;
        public static final int menu_font_down=0x7f070052;
        public static final int menu_list_mode=0x7f070028;
        public static final int menu_open=0x7f070024;
        public static final int menu_reload=0x7f070025;
        public static final int menu_scan=0x7f07002e;
        public static final int menu_scan_down=0x7f07002f;
        public static final int menu_webchat_share=0x7f07002a;
        public static final int my_collects=0x7f070037;
        public static final int name_sort=0x7f070034;
        public static final int navigation_extraction=0x7f07006a;
        public static final int navigation_file_transfer=0x7f070068;
        public static final int navigation_url=0x7f07006b;
        public static final int navigation_vip_scan=0x7f070069;
        public static final int network_abnormal=0x7f070055;
        public static final int network_hiti=0x7f070054;
        public static final int networkerror=0x7f07004f;
        public static final int no_file=0x7f070033;
        public static final int ok=0x7f07000d;
        public static final int on_file_selector=0x7f07006f;
        public static final int opinion=0x7f070021;
        public static final int opinion_tijiao=0x7f070023;
        public static final int out_hint=0x7f07001d;
        public static final int render_fail=0x7f070010;
        public static final int scan_cs_hiti=0x7f07005a;
        public static final int scan_download_error_hiti=0x7f07005b;
        public static final int scan_download_hiti=0x7f070059;
        public static final int scan_fail=0x7f07005d;
        public static final int scan_hiti=0x7f070057;
        public static final int scan_ok=0x7f07005c;
        public static final int scan_vip_hiti=0x7f070058;
        public static final int sd_dialog_button=0x7f070072;
        public static final int sd_dialog_message=0x7f070071;
        public static final int sd_dialog_titil=0x7f070070;
        public static final int sdcard_not_in=0x7f070011;
        public static final int send_hint=0x7f070032;
        public static final int tianzheng_converting=0x7f07005e;
        public static final int tianzheng_hiti=0x7f07005f;
        public static final int time_sort=0x7f070035;
        public static final int tiqu_hint=0x7f07001f;
        public static final int tmg=0x7f07001c;
        public static final int transfer_add_txt=0x7f07006c;
        public static final int update_now=0x7f07003c;
        public static final int version=0x7f070039;
        public static final int version_info=0x7f07003b;
        public static final int warn=0x7f070006;
        public static final int warn_hint=0x7f070007;
        public static final int wx_share_description=0x7f070062;
        public static final int wx_share_isinstall=0x7f070063;
        public static final int wx_share_title=0x7f070061;
        
        public string() {}
    }
    public static final class style {
        public static final int ActionFullScreen1=0x7f0b0008;
        public static final int ActionFullScreen2=0x7f0b0009;
        public static final int ActivityAnimation=0x7f0b0002;
        public static final int AppFullTheme=0x7f0b0001;
        public static final int AppTheme=0x7f0b0000;
        public static final int menu_anim=0x7f0b0003;
        public static final int menu_name=0x7f0b0006;
        public static final int my_progress_bar_style_horizontal=0x7f0b0005;
        public static final int popup_anim=0x7f0b0004;
        /** 侧边栏页面显示的文字的 style 
         */
        public static final int slidingmenu_textview=0x7f0b0007;
        
        public style() {}
    }
    public static final class styleable {
        public static final int[] SlidingMenu={0x7f010000,
        0x7f010001,
        0x7f010002,
        0x7f010003,
        0x7f010004,
        0x7f010005,
        0x7f010006,
        0x7f010007,
        0x7f010008,
        0x7f010009,
        0x7f01000a,
        0x7f01000b,
        0x7f01000c,
        0x7f01000d};
        public static final int SlidingMenu_behindOffset=3;
        public static final int SlidingMenu_behindScrollScale=5;
        public static final int SlidingMenu_behindWidth=4;
        public static final int SlidingMenu_fadeDegree=11;
        public static final int SlidingMenu_fadeEnabled=10;
        public static final int SlidingMenu_mode=0;
        public static final int SlidingMenu_selectorDrawable=13;
        public static final int SlidingMenu_selectorEnabled=12;
        public static final int SlidingMenu_shadowDrawable=8;
        public static final int SlidingMenu_shadowWidth=9;
        public static final int SlidingMenu_touchModeAbove=6;
        public static final int SlidingMenu_touchModeBehind=7;
        public static final int SlidingMenu_viewAbove=1;
        public static final int SlidingMenu_viewBehind=2;
        public static final int[] TasksCompletedView={0x7f01000e,
        0x7f01000f,
        0x7f010010,
        0x7f010011};
        public static final int TasksCompletedView_circleColor=2;
        public static final int TasksCompletedView_radius=0;
        public static final int TasksCompletedView_ringColor=3;
        public static final int TasksCompletedView_strokeWidth=1;
        
        public styleable() {}
    }
}
