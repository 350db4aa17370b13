package com.velralio.mdm.mobile.slnx;

public final class R {
    public static final class attr {
        public static final int coordinatorLayoutStyle=0x7f010000;
        public static final int debugDraw=0x7f010001;
        public static final int font=0x7f010002;
        public static final int fontProviderAuthority=0x7f010003;
        public static final int fontProviderCerts=0x7f010004;
        public static final int fontProviderFetchStrategy=0x7f010005;
        public static final int fontProviderFetchTimeout=0x7f010006;
        public static final int fontProviderPackage=0x7f010007;
        public static final int fontProviderQuery=0x7f010008;
        public static final int fontStyle=0x7f010009;
        public static final int fontWeight=0x7f01000a;
        public static final int keylines=0x7f01000b;
        public static final int layoutDirection=0x7f01000c;
        public static final int layout_anchor=0x7f01000d;
        public static final int layout_anchorGravity=0x7f01000e;
        public static final int layout_behavior=0x7f01000f;
        public static final int layout_dodgeInsetEdges=0x7f010010;
        public static final int layout_insetEdge=0x7f010011;
        public static final int layout_keyline=0x7f010012;
        public static final int layout_newLine=0x7f010013;
        public static final int layout_weight=0x7f010014;
        public static final int statusBarBackground=0x7f010015;
        public static final int weightDefault=0x7f010016;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs=0x7f020000;
    }
    public static final class color {
        /**
         * @color/black
         */
        public static final int black=0x7f030000;
        /**
         * @color/cheetah_accent
         */
        public static final int cheetah_accent=0x7f030001;
        /**
         * @color/light_grey
         */
        public static final int light_grey=0x7f030002;
        /**
         * @color/list_text_color
         */
        public static final int list_text_color=0x7f030003;
        /**
         * @color/list_text_shadow
         */
        public static final int list_text_shadow=0x7f030004;
        /**
         * @color/main_bg
         */
        public static final int main_bg=0x7f030005;
        /**
         * @color/notification_action_color_filter
         */
        public static final int notification_action_color_filter=0x7f030006;
        /**
         * @color/notification_icon_bg_color
         */
        public static final int notification_icon_bg_color=0x7f030007;
        /**
         * @color/notification_material_background_media_default_color
         */
        public static final int notification_material_background_media_default_color=0x7f030008;
        /**
         * @color/primary_text_default_material_dark
         */
        public static final int primary_text_default_material_dark=0x7f030009;
        /**
         * @color/ripple_material_light
         */
        public static final int ripple_material_light=0x7f03000a;
        /**
         * @color/secondary_text_default_material_dark
         */
        public static final int secondary_text_default_material_dark=0x7f03000b;
        /**
         * @color/secondary_text_default_material_light
         */
        public static final int secondary_text_default_material_light=0x7f03000c;
    }
    public static final class dimen {
        public static final int DEFAULT_FONT_HEIGHT=0x7f040000;
        /**
         * @dimen/DEFAULT_TITLE_FONT_HEIGHT
         */
        public static final int DEFAULT_TITLE_FONT_HEIGHT=0x7f040001;
        /**
         * @dimen/HEADER_HEIGHT
         */
        public static final int HEADER_HEIGHT=0x7f040002;
        /**
         * @dimen/LARGE_LIST_FONT_HEIGHT
         */
        public static final int LARGE_LIST_FONT_HEIGHT=0x7f040003;
        /**
         * @dimen/LIST_FONT_HEIGHT
         */
        public static final int LIST_FONT_HEIGHT=0x7f040004;
        /**
         * @dimen/LIST_SUB_FONT_HEIGHT
         */
        public static final int LIST_SUB_FONT_HEIGHT=0x7f040005;
        /**
         * @dimen/MAIN_LIST_FONT_HEIGHT
         */
        public static final int MAIN_LIST_FONT_HEIGHT=0x7f040006;
        /**
         * @dimen/compat_button_inset_horizontal_material
         */
        public static final int compat_button_inset_horizontal_material=0x7f040007;
        /**
         * @dimen/compat_button_inset_vertical_material
         */
        public static final int compat_button_inset_vertical_material=0x7f040008;
        /**
         * @dimen/compat_button_padding_horizontal_material
         */
        public static final int compat_button_padding_horizontal_material=0x7f040009;
        /**
         * @dimen/compat_button_padding_vertical_material
         */
        public static final int compat_button_padding_vertical_material=0x7f04000a;
        /**
         * @dimen/compat_control_corner_material
         */
        public static final int compat_control_corner_material=0x7f04000b;
        /**
         * @dimen/divider_padding
         */
        public static final int divider_padding=0x7f04000c;
        /**
         * @dimen/navigation_drawer_width
         */
        public static final int navigation_drawer_width=0x7f04000d;
        /**
         * @dimen/notification_action_icon_size
         */
        public static final int notification_action_icon_size=0x7f04000e;
        /**
         * @dimen/notification_action_text_size
         */
        public static final int notification_action_text_size=0x7f04000f;
        /**
         * @dimen/notification_big_circle_margin
         */
        public static final int notification_big_circle_margin=0x7f040010;
        /**
         * @dimen/notification_content_margin_start
         */
        public static final int notification_content_margin_start=0x7f040011;
        /**
         * @dimen/notification_large_icon_height
         */
        public static final int notification_large_icon_height=0x7f040012;
        /**
         * @dimen/notification_large_icon_width
         */
        public static final int notification_large_icon_width=0x7f040013;
        /**
         * @dimen/notification_main_column_padding_top
         */
        public static final int notification_main_column_padding_top=0x7f040014;
        /**
         * @dimen/notification_media_narrow_margin
         */
        public static final int notification_media_narrow_margin=0x7f040015;
        /**
         * @dimen/notification_right_icon_size
         */
        public static final int notification_right_icon_size=0x7f040016;
        /**
         * @dimen/notification_right_side_padding_top
         */
        public static final int notification_right_side_padding_top=0x7f040017;
        /**
         * @dimen/notification_small_icon_background_padding
         */
        public static final int notification_small_icon_background_padding=0x7f040018;
        /**
         * @dimen/notification_small_icon_size_as_large
         */
        public static final int notification_small_icon_size_as_large=0x7f040019;
        /**
         * @dimen/notification_subtext_size
         */
        public static final int notification_subtext_size=0x7f04001a;
        /**
         * @dimen/notification_top_pad
         */
        public static final int notification_top_pad=0x7f04001b;
        /**
         * @dimen/notification_top_pad_large_text
         */
        public static final int notification_top_pad_large_text=0x7f04001c;
    }
    public static final class drawable {
        /**
         * @drawable/arrowhead_up_48
         */
        public static final int arrowhead_up_48=0x7f050000;
        /**
         * @drawable/badge_circle
         */
        public static final int badge_circle=0x7f050001;
        /**
         * @drawable/ble_animation
         */
        public static final int ble_animation=0x7f050002;
        /**
         * @drawable/btn_black_matte
         */
        public static final int btn_black_matte=0x7f050003;
        /**
         * @drawable/btn_grey_matte
         */
        public static final int btn_grey_matte=0x7f050004;
        /**
         * @drawable/btn_reflect
         */
        public static final int btn_reflect=0x7f050005;
        /**
         * @drawable/btn_white_matte
         */
        public static final int btn_white_matte=0x7f050006;
        /**
         * @drawable/btn_white_matte_hover
         */
        public static final int btn_white_matte_hover=0x7f050007;
        /**
         * @drawable/button_bg
         */
        public static final int button_bg=0x7f050008;
        /**
         * @drawable/button_bg_hover
         */
        public static final int button_bg_hover=0x7f050009;
        /**
         * @drawable/button_selector
         */
        public static final int button_selector=0x7f05000a;
        /**
         * @drawable/camera_add
         */
        public static final int camera_add=0x7f05000b;
        /**
         * @drawable/drawer_list_selector
         */
        public static final int drawer_list_selector=0x7f05000c;
        /**
         * @drawable/drawer_shadow
         */
        public static final int drawer_shadow=0x7f05000d;
        /**
         * @drawable/ellipsis
         */
        public static final int ellipsis=0x7f05000e;
        /**
         * @drawable/folder_48
         */
        public static final int folder_48=0x7f05000f;
        /**
         * @drawable/footer_bg
         */
        public static final int footer_bg=0x7f050010;
        /**
         * @drawable/go_back
         */
        public static final int go_back=0x7f050011;
        /**
         * @drawable/gradient_bg
         */
        public static final int gradient_bg=0x7f050012;
        /**
         * @drawable/gradient_bg_hover
         */
        public static final int gradient_bg_hover=0x7f050013;
        /**
         * @drawable/gradient_title1
         */
        public static final int gradient_title1=0x7f050014;
        /**
         * @drawable/gradient_title2
         */
        public static final int gradient_title2=0x7f050015;
        /**
         * @drawable/home_48
         */
        public static final int home_48=0x7f050016;
        /**
         * @drawable/ic_agent
         */
        public static final int ic_agent=0x7f050017;
        /**
         * @drawable/ic_ble
         */
        public static final int ic_ble=0x7f050018;
        /**
         * @drawable/ic_ble1
         */
        public static final int ic_ble1=0x7f050019;
        /**
         * @drawable/ic_ble2
         */
        public static final int ic_ble2=0x7f05001a;
        /**
         * @drawable/ic_ble3
         */
        public static final int ic_ble3=0x7f05001b;
        /**
         * @drawable/ic_calculator
         */
        public static final int ic_calculator=0x7f05001c;
        /**
         * @drawable/ic_camera
         */
        public static final int ic_camera=0x7f05001d;
        /**
         * @drawable/ic_checked_box
         */
        public static final int ic_checked_box=0x7f05001e;
        /**
         * @drawable/ic_checkmark
         */
        public static final int ic_checkmark=0x7f05001f;
        /**
         * @drawable/ic_city_car
         */
        public static final int ic_city_car=0x7f050020;
        /**
         * @drawable/ic_dark_cancel
         */
        public static final int ic_dark_cancel=0x7f050021;
        /**
         * @drawable/ic_dark_checkmark
         */
        public static final int ic_dark_checkmark=0x7f050022;
        /**
         * @drawable/ic_dark_divider
         */
        public static final int ic_dark_divider=0x7f050023;
        /**
         * @drawable/ic_dark_print
         */
        public static final int ic_dark_print=0x7f050024;
        /**
         * @drawable/ic_dark_trash_can
         */
        public static final int ic_dark_trash_can=0x7f050025;
        /**
         * @drawable/ic_divider
         */
        public static final int ic_divider=0x7f050026;
        /**
         * @drawable/ic_divider_blue
         */
        public static final int ic_divider_blue=0x7f050027;
        /**
         * @drawable/ic_document
         */
        public static final int ic_document=0x7f050028;
        /**
         * @drawable/ic_drawer
         */
        public static final int ic_drawer=0x7f050029;
        /**
         * @drawable/ic_fax_purple
         */
        public static final int ic_fax_purple=0x7f05002a;
        /**
         * @drawable/ic_file
         */
        public static final int ic_file=0x7f05002b;
        /**
         * @drawable/ic_file_attach
         */
        public static final int ic_file_attach=0x7f05002c;
        /**
         * @drawable/ic_filetransfer_blue
         */
        public static final int ic_filetransfer_blue=0x7f05002d;
        /**
         * @drawable/ic_filetransfer_green
         */
        public static final int ic_filetransfer_green=0x7f05002e;
        /**
         * @drawable/ic_filetransfer_red
         */
        public static final int ic_filetransfer_red=0x7f05002f;
        /**
         * @drawable/ic_folder_blue
         */
        public static final int ic_folder_blue=0x7f050030;
        /**
         * @drawable/ic_folder_green
         */
        public static final int ic_folder_green=0x7f050031;
        /**
         * @drawable/ic_folder_red
         */
        public static final int ic_folder_red=0x7f050032;
        /**
         * @drawable/ic_gear
         */
        public static final int ic_gear=0x7f050033;
        /**
         * @drawable/ic_hand_thumbsup
         */
        public static final int ic_hand_thumbsup=0x7f050034;
        /**
         * @drawable/ic_home
         */
        public static final int ic_home=0x7f050035;
        /**
         * @drawable/ic_home_old
         */
        public static final int ic_home_old=0x7f050036;
        /**
         * @drawable/ic_invoice
         */
        public static final int ic_invoice=0x7f050037;
        /**
         * @drawable/ic_launcher
         */
        public static final int ic_launcher=0x7f050038;
        /**
         * @drawable/ic_list2
         */
        public static final int ic_list2=0x7f050039;
        /**
         * @drawable/ic_mail_blue
         */
        public static final int ic_mail_blue=0x7f05003a;
        /**
         * @drawable/ic_mail_green
         */
        public static final int ic_mail_green=0x7f05003b;
        /**
         * @drawable/ic_microphone
         */
        public static final int ic_microphone=0x7f05003c;
        /**
         * @drawable/ic_nfc
         */
        public static final int ic_nfc=0x7f05003d;
        /**
         * @drawable/ic_nfc1
         */
        public static final int ic_nfc1=0x7f05003e;
        /**
         * @drawable/ic_nfc2
         */
        public static final int ic_nfc2=0x7f05003f;
        /**
         * @drawable/ic_nfc3
         */
        public static final int ic_nfc3=0x7f050040;
        /**
         * @drawable/ic_outbox
         */
        public static final int ic_outbox=0x7f050041;
        /**
         * @drawable/ic_phone
         */
        public static final int ic_phone=0x7f050042;
        /**
         * @drawable/ic_policeman
         */
        public static final int ic_policeman=0x7f050043;
        /**
         * @drawable/ic_print
         */
        public static final int ic_print=0x7f050044;
        /**
         * @drawable/ic_print_blue
         */
        public static final int ic_print_blue=0x7f050045;
        /**
         * @drawable/ic_print_green
         */
        public static final int ic_print_green=0x7f050046;
        /**
         * @drawable/ic_print_old
         */
        public static final int ic_print_old=0x7f050047;
        /**
         * @drawable/ic_qr_code
         */
        public static final int ic_qr_code=0x7f050048;
        /**
         * @drawable/ic_search_blue
         */
        public static final int ic_search_blue=0x7f050049;
        /**
         * @drawable/ic_sharepoint
         */
        public static final int ic_sharepoint=0x7f05004a;
        /**
         * @drawable/ic_trash_can
         */
        public static final int ic_trash_can=0x7f05004b;
        /**
         * @drawable/ic_unchecked_box
         */
        public static final int ic_unchecked_box=0x7f05004c;
        /**
         * @drawable/ic_upload
         */
        public static final int ic_upload=0x7f05004d;
        /**
         * @drawable/ic_white_list
         */
        public static final int ic_white_list=0x7f05004e;
        /**
         * @drawable/ic_white_print
         */
        public static final int ic_white_print=0x7f05004f;
        /**
         * @drawable/info
         */
        public static final int info=0x7f050050;
        /**
         * @drawable/list_item_bg
         */
        public static final int list_item_bg=0x7f050051;
        /**
         * @drawable/list_item_bg_hover
         */
        public static final int list_item_bg_hover=0x7f050052;
        /**
         * @drawable/list_item_selector
         */
        public static final int list_item_selector=0x7f050053;
        /**
         * @drawable/list_selector
         */
        public static final int list_selector=0x7f050054;
        /**
         * @drawable/main_bg
         */
        public static final int main_bg=0x7f050055;
        /**
         * @drawable/main_list_header_bg
         */
        public static final int main_list_header_bg=0x7f050056;
        /**
         * @drawable/main_page_bg
         */
        public static final int main_page_bg=0x7f050057;
        /**
         * @drawable/main_page_left_bg
         */
        public static final int main_page_left_bg=0x7f050058;
        /**
         * @drawable/main_page_right_bg
         */
        public static final int main_page_right_bg=0x7f050059;
        /**
         * @drawable/menu_item_selector
         */
        public static final int menu_item_selector=0x7f05005a;
        /**
         * @drawable/nfc_animation
         */
        public static final int nfc_animation=0x7f05005b;
        /**
         * @drawable/notification_action_background
         */
        public static final int notification_action_background=0x7f05005c;
        /**
         * @drawable/notification_bg
         */
        public static final int notification_bg=0x7f05005d;
        /**
         * @drawable/notification_bg_low
         */
        public static final int notification_bg_low=0x7f05005e;
        /**
         * @drawable/notification_bg_low_normal
         */
        public static final int notification_bg_low_normal=0x7f05005f;
        /**
         * @drawable/notification_bg_low_pressed
         */
        public static final int notification_bg_low_pressed=0x7f050060;
        /**
         * @drawable/notification_bg_normal
         */
        public static final int notification_bg_normal=0x7f050061;
        /**
         * @drawable/notification_bg_normal_pressed
         */
        public static final int notification_bg_normal_pressed=0x7f050062;
        /**
         * @drawable/notification_icon_background
         */
        public static final int notification_icon_background=0x7f050063;
        /**
         * @drawable/notification_template_icon_bg
         */
        public static final int notification_template_icon_bg=0x7f050064;
        /**
         * @drawable/notification_template_icon_low_bg
         */
        public static final int notification_template_icon_low_bg=0x7f050065;
        /**
         * @drawable/notification_tile_bg
         */
        public static final int notification_tile_bg=0x7f050066;
        /**
         * @drawable/notify_panel_notification_icon_bg
         */
        public static final int notify_panel_notification_icon_bg=0x7f050067;
        /**
         * @drawable/offline_list_item_selector
         */
        public static final int offline_list_item_selector=0x7f050068;
        /**
         * @drawable/ricoh_logo
         */
        public static final int ricoh_logo=0x7f050069;
        /**
         * @drawable/title_bg
         */
        public static final int title_bg=0x7f05006a;
    }
    public static final class id {
        /**
         * @+id/ImageView01
         */
        public static final int ImageView01=0x7f060000;
        /**
         * @+id/action0
         */
        public static final int action0=0x7f060001;
        /**
         * @+id/action_container
         */
        public static final int action_container=0x7f060002;
        /**
         * @+id/action_divider
         */
        public static final int action_divider=0x7f060003;
        /**
         * @+id/action_image
         */
        public static final int action_image=0x7f060004;
        /**
         * @+id/action_settings
         */
        public static final int action_settings=0x7f060005;
        /**
         * @+id/action_text
         */
        public static final int action_text=0x7f060006;
        /**
         * @+id/actions
         */
        public static final int actions=0x7f060007;
        /**
         * @+id/address
         */
        public static final int address=0x7f060008;
        /**
         * @+id/all
         */
        public static final int all=0x7f060009;
        /**
         * @+id/async
         */
        public static final int async=0x7f06000a;
        /**
         * @+id/autoRadio
         */
        public static final int autoRadio=0x7f06000b;
        /**
         * @+id/bleAnim
         */
        public static final int bleAnim=0x7f06000c;
        /**
         * @+id/blocking
         */
        public static final int blocking=0x7f06000d;
        /**
         * @+id/bottom
         */
        public static final int bottom=0x7f06000e;
        /**
         * @+id/btnDialogSearch
         */
        public static final int btnDialogSearch=0x7f06000f;
        /**
         * @+id/btnDialogSearchOK
         */
        public static final int btnDialogSearchOK=0x7f060010;
        /**
         * @+id/btnDialogSelectedDestinationsOK
         */
        public static final int btnDialogSelectedDestinationsOK=0x7f060011;
        /**
         * @+id/btnEmailItemTrash
         */
        public static final int btnEmailItemTrash=0x7f060012;
        /**
         * @+id/btnEmailSelectorManualEntry
         */
        public static final int btnEmailSelectorManualEntry=0x7f060013;
        /**
         * @+id/btnEmailSelectorSearch
         */
        public static final int btnEmailSelectorSearch=0x7f060014;
        /**
         * @+id/btnEmailSelectorSelectedDestinations
         */
        public static final int btnEmailSelectorSelectedDestinations=0x7f060015;
        /**
         * @+id/btnEntryDialogCancel
         */
        public static final int btnEntryDialogCancel=0x7f060016;
        /**
         * @+id/btnEntryDialogOk
         */
        public static final int btnEntryDialogOk=0x7f060017;
        /**
         * @+id/btnFolderNav
         */
        public static final int btnFolderNav=0x7f060018;
        /**
         * @+id/btnFolderSearch
         */
        public static final int btnFolderSearch=0x7f060019;
        /**
         * @+id/btnFolderSelectedDestinations
         */
        public static final int btnFolderSelectedDestinations=0x7f06001a;
        /**
         * @+id/btnFolderSelectorRoot
         */
        public static final int btnFolderSelectorRoot=0x7f06001b;
        /**
         * @+id/btnFolderSelectorUpFolder
         */
        public static final int btnFolderSelectorUpFolder=0x7f06001c;
        /**
         * @+id/btnOk
         */
        public static final int btnOk=0x7f06001d;
        /**
         * @+id/buttonGradient
         */
        public static final int buttonGradient=0x7f06001e;
        /**
         * @+id/cameraButton
         */
        public static final int cameraButton=0x7f06001f;
        /**
         * @+id/cameraPreview
         */
        public static final int cameraPreview=0x7f060020;
        /**
         * @+id/cancelButton
         */
        public static final int cancelButton=0x7f060021;
        /**
         * @+id/cancel_action
         */
        public static final int cancel_action=0x7f060022;
        /**
         * @+id/center
         */
        public static final int center=0x7f060023;
        /**
         * @+id/center_horizontal
         */
        public static final int center_horizontal=0x7f060024;
        /**
         * @+id/center_vertical
         */
        public static final int center_vertical=0x7f060025;
        /**
         * @+id/checkAllButton
         */
        public static final int checkAllButton=0x7f060026;
        /**
         * @+id/checkButton
         */
        public static final int checkButton=0x7f060027;
        /**
         * @+id/checkItem
         */
        public static final int checkItem=0x7f060028;
        /**
         * @+id/checkSelectFolder
         */
        public static final int checkSelectFolder=0x7f060029;
        /**
         * @+id/chronometer
         */
        public static final int chronometer=0x7f06002a;
        /**
         * @+id/clip_horizontal
         */
        public static final int clip_horizontal=0x7f06002b;
        /**
         * @+id/clip_vertical
         */
        public static final int clip_vertical=0x7f06002c;
        /**
         * @+id/col1Layout
         */
        public static final int col1Layout=0x7f06002d;
        /**
         * @+id/col2Layout
         */
        public static final int col2Layout=0x7f06002e;
        /**
         * @+id/col3Layout
         */
        public static final int col3Layout=0x7f06002f;
        /**
         * @+id/col4Layout
         */
        public static final int col4Layout=0x7f060030;
        /**
         * @+id/container
         */
        public static final int container=0x7f060031;
        /**
         * @+id/delete
         */
        public static final int delete=0x7f060032;
        /**
         * @+id/deleteButton
         */
        public static final int deleteButton=0x7f060033;
        /**
         * @+id/dialog_OK
         */
        public static final int dialog_OK=0x7f060034;
        /**
         * @+id/dialog_empty
         */
        public static final int dialog_empty=0x7f060035;
        /**
         * @+id/divider
         */
        public static final int divider=0x7f060036;
        /**
         * @+id/drawerButton
         */
        public static final int drawerButton=0x7f060037;
        /**
         * @+id/drawer_layout
         */
        public static final int drawer_layout=0x7f060038;
        /**
         * @+id/editComboBox
         */
        public static final int editComboBox=0x7f060039;
        /**
         * @+id/editText
         */
        public static final int editText=0x7f06003a;
        /**
         * @+id/end
         */
        public static final int end=0x7f06003b;
        /**
         * @+id/end_padder
         */
        public static final int end_padder=0x7f06003c;
        /**
         * @+id/fill
         */
        public static final int fill=0x7f06003d;
        /**
         * @+id/fill_horizontal
         */
        public static final int fill_horizontal=0x7f06003e;
        /**
         * @+id/fill_vertical
         */
        public static final int fill_vertical=0x7f06003f;
        /**
         * @+id/flowLayout
         */
        public static final int flowLayout=0x7f060040;
        /**
         * @+id/footer
         */
        public static final int footer=0x7f060041;
        /**
         * @+id/forever
         */
        public static final int forever=0x7f060042;
        /**
         * @+id/groupTitle
         */
        public static final int groupTitle=0x7f060043;
        /**
         * @+id/horzLayout
         */
        public static final int horzLayout=0x7f060044;
        /**
         * @+id/icon
         */
        public static final int icon=0x7f060045;
        /**
         * @+id/icon_group
         */
        public static final int icon_group=0x7f060046;
        /**
         * @+id/imageView
         */
        public static final int imageView=0x7f060047;
        /**
         * @+id/imageView2
         */
        public static final int imageView2=0x7f060048;
        /**
         * @+id/imageView3
         */
        public static final int imageView3=0x7f060049;
        /**
         * @+id/imageView4
         */
        public static final int imageView4=0x7f06004a;
        /**
         * @+id/imageView5
         */
        public static final int imageView5=0x7f06004b;
        /**
         * @+id/img
         */
        public static final int img=0x7f06004c;
        /**
         * @+id/info
         */
        public static final int info=0x7f06004d;
        /**
         * @+id/italic
         */
        public static final int italic=0x7f06004e;
        /**
         * @+id/item_selector_layout
         */
        public static final int item_selector_layout=0x7f06004f;
        /**
         * @+id/item_selector_manual_entry
         */
        public static final int item_selector_manual_entry=0x7f060050;
        /**
         * @+id/item_selector_search
         */
        public static final int item_selector_search=0x7f060051;
        /**
         * @+id/item_selector_selected_destinations
         */
        public static final int item_selector_selected_destinations=0x7f060052;
        /**
         * @+id/layoutEmailSelector
         */
        public static final int layoutEmailSelector=0x7f060053;
        /**
         * @+id/layoutFolderSelector
         */
        public static final int layoutFolderSelector=0x7f060054;
        /**
         * @+id/layoutListboxSelector
         */
        public static final int layoutListboxSelector=0x7f060055;
        /**
         * @+id/left
         */
        public static final int left=0x7f060056;
        /**
         * @+id/line1
         */
        public static final int line1=0x7f060057;
        /**
         * @+id/line3
         */
        public static final int line3=0x7f060058;
        /**
         * @+id/listComboItems
         */
        public static final int listComboItems=0x7f060059;
        /**
         * @+id/listDialogSearch
         */
        public static final int listDialogSearch=0x7f06005a;
        /**
         * @+id/listFolderSelector
         */
        public static final int listFolderSelector=0x7f06005b;
        /**
         * @+id/listboxSelector
         */
        public static final int listboxSelector=0x7f06005c;
        /**
         * @+id/ltr
         */
        public static final int ltr=0x7f06005d;
        /**
         * @+id/media_actions
         */
        public static final int media_actions=0x7f06005e;
        /**
         * @+id/name
         */
        public static final int name=0x7f06005f;
        /**
         * @+id/navigation_drawer
         */
        public static final int navigation_drawer=0x7f060060;
        /**
         * @+id/nfcAnim
         */
        public static final int nfcAnim=0x7f060061;
        /**
         * @+id/nfc_progress_bar
         */
        public static final int nfc_progress_bar=0x7f060062;
        /**
         * @+id/none
         */
        public static final int none=0x7f060063;
        /**
         * @+id/normal
         */
        public static final int normal=0x7f060064;
        /**
         * @+id/notification_background
         */
        public static final int notification_background=0x7f060065;
        /**
         * @+id/notification_main_column
         */
        public static final int notification_main_column=0x7f060066;
        /**
         * @+id/notification_main_column_container
         */
        public static final int notification_main_column_container=0x7f060067;
        /**
         * @+id/numberPickerDown
         */
        public static final int numberPickerDown=0x7f060068;
        /**
         * @+id/numberPickerEditText
         */
        public static final int numberPickerEditText=0x7f060069;
        /**
         * @+id/numberPickerUp
         */
        public static final int numberPickerUp=0x7f06006a;
        /**
         * @+id/offlineIndicator
         */
        public static final int offlineIndicator=0x7f06006b;
        /**
         * @+id/offlineStatusButton
         */
        public static final int offlineStatusButton=0x7f06006c;
        /**
         * @+id/passwordEdit
         */
        public static final int passwordEdit=0x7f06006d;
        /**
         * @+id/passwordText
         */
        public static final int passwordText=0x7f06006e;
        /**
         * @+id/portEdit
         */
        public static final int portEdit=0x7f06006f;
        /**
         * @+id/print_release_fragment_container
         */
        public static final int print_release_fragment_container=0x7f060070;
        /**
         * @+id/privacyLink
         */
        public static final int privacyLink=0x7f060071;
        /**
         * @+id/qr_progress_bar
         */
        public static final int qr_progress_bar=0x7f060072;
        /**
         * @+id/refresh_layout
         */
        public static final int refresh_layout=0x7f060073;
        /**
         * @+id/right
         */
        public static final int right=0x7f060074;
        /**
         * @+id/right_icon
         */
        public static final int right_icon=0x7f060075;
        /**
         * @+id/right_side
         */
        public static final int right_side=0x7f060076;
        /**
         * @+id/row
         */
        public static final int row=0x7f060077;
        /**
         * @+id/rtl
         */
        public static final int rtl=0x7f060078;
        /**
         * @+id/scrollView
         */
        public static final int scrollView=0x7f060079;
        /**
         * @+id/scrollView2
         */
        public static final int scrollView2=0x7f06007a;
        /**
         * @+id/searchText
         */
        public static final int searchText=0x7f06007b;
        /**
         * @+id/selected_destinations_list
         */
        public static final int selected_destinations_list=0x7f06007c;
        /**
         * @+id/serverConfigLabel
         */
        public static final int serverConfigLabel=0x7f06007d;
        /**
         * @+id/serverEdit
         */
        public static final int serverEdit=0x7f06007e;
        /**
         * @+id/serverRadio
         */
        public static final int serverRadio=0x7f06007f;
        /**
         * @+id/spinEmailSelctorChoices
         */
        public static final int spinEmailSelctorChoices=0x7f060080;
        /**
         * @+id/spinnerTarget
         */
        public static final int spinnerTarget=0x7f060081;
        /**
         * @+id/start
         */
        public static final int start=0x7f060082;
        /**
         * @+id/status_bar_latest_event_content
         */
        public static final int status_bar_latest_event_content=0x7f060083;
        /**
         * @+id/subTxt
         */
        public static final int subTxt=0x7f060084;
        /**
         * @+id/tableRow4
         */
        public static final int tableRow4=0x7f060085;
        /**
         * @+id/tag_transition_group
         */
        public static final int tag_transition_group=0x7f060086;
        /**
         * @+id/text
         */
        public static final int text=0x7f060087;
        /**
         * @+id/text2
         */
        public static final int text2=0x7f060088;
        /**
         * @+id/textLayout
         */
        public static final int textLayout=0x7f060089;
        /**
         * @+id/textView
         */
        public static final int textView=0x7f06008a;
        /**
         * @+id/textView2
         */
        public static final int textView2=0x7f06008b;
        /**
         * @+id/time
         */
        public static final int time=0x7f06008c;
        /**
         * @+id/title
         */
        public static final int title=0x7f06008d;
        /**
         * @+id/top
         */
        public static final int top=0x7f06008e;
        /**
         * @+id/trash
         */
        public static final int trash=0x7f06008f;
        /**
         * @+id/txt
         */
        public static final int txt=0x7f060090;
        /**
         * @+id/txtDialogSearch
         */
        public static final int txtDialogSearch=0x7f060091;
        /**
         * @+id/txtEmailItemChoice
         */
        public static final int txtEmailItemChoice=0x7f060092;
        /**
         * @+id/txtEmailItemEmail
         */
        public static final int txtEmailItemEmail=0x7f060093;
        /**
         * @+id/txtEntry
         */
        public static final int txtEntry=0x7f060094;
        /**
         * @+id/txtItem
         */
        public static final int txtItem=0x7f060095;
        /**
         * @+id/txtPath
         */
        public static final int txtPath=0x7f060096;
        /**
         * @+id/txtSearchException
         */
        public static final int txtSearchException=0x7f060097;
        /**
         * @+id/txtSearchNoMatches
         */
        public static final int txtSearchNoMatches=0x7f060098;
        /**
         * @+id/txtUpFolder
         */
        public static final int txtUpFolder=0x7f060099;
        /**
         * @+id/useSSLCheckBox
         */
        public static final int useSSLCheckBox=0x7f06009a;
        /**
         * @+id/userNameEdit
         */
        public static final int userNameEdit=0x7f06009b;
        /**
         * @+id/userNameText
         */
        public static final int userNameText=0x7f06009c;
        /**
         * @+id/version_info
         */
        public static final int version_info=0x7f06009d;
        /**
         * @+id/workflow_fragment_container
         */
        public static final int workflow_fragment_container=0x7f06009e;
        /**
         * @+id/zero_text
         */
        public static final int zero_text=0x7f06009f;
    }
    public static final class integer {
        public static final int cancel_button_image_alpha=0x7f070000;
        public static final int status_bar_notification_info_maxnum=0x7f070001;
    }
    public static final class layout {
        /**
         * @layout/actionbar_title
         */
        public static final int actionbar_title=0x7f080000;
        /**
         * @layout/activity_ble_scan
         */
        public static final int activity_ble_scan=0x7f080001;
        /**
         * @layout/activity_home_screen
         */
        public static final int activity_home_screen=0x7f080002;
        /**
         * @layout/activity_nfc_scan
         */
        public static final int activity_nfc_scan=0x7f080003;
        /**
         * @layout/activity_print_release
         */
        public static final int activity_print_release=0x7f080004;
        /**
         * @layout/activity_qr_code_scan
         */
        public static final int activity_qr_code_scan=0x7f080005;
        /**
         * @layout/activity_workflow
         */
        public static final int activity_workflow=0x7f080006;
        /**
         * @layout/dialog
         */
        public static final int dialog=0x7f080007;
        /**
         * @layout/dialog_entry
         */
        public static final int dialog_entry=0x7f080008;
        /**
         * @layout/dialog_search
         */
        public static final int dialog_search=0x7f080009;
        /**
         * @layout/dialog_selected_destinations
         */
        public static final int dialog_selected_destinations=0x7f08000a;
        /**
         * @layout/drawer_list_item
         */
        public static final int drawer_list_item=0x7f08000b;
        /**
         * @layout/edit_combo_box
         */
        public static final int edit_combo_box=0x7f08000c;
        /**
         * @layout/edit_combo_box_dialog
         */
        public static final int edit_combo_box_dialog=0x7f08000d;
        /**
         * @layout/email_selector
         */
        public static final int email_selector=0x7f08000e;
        /**
         * @layout/email_selector_item
         */
        public static final int email_selector_item=0x7f08000f;
        /**
         * @layout/folder_selector
         */
        public static final int folder_selector=0x7f080010;
        /**
         * @layout/folder_selector_item
         */
        public static final int folder_selector_item=0x7f080011;
        /**
         * @layout/fragment_browse_printer_list
         */
        public static final int fragment_browse_printer_list=0x7f080012;
        /**
         * @layout/fragment_gather_custom_meta_data
         */
        public static final int fragment_gather_custom_meta_data=0x7f080013;
        /**
         * @layout/fragment_gather_meta_data
         */
        public static final int fragment_gather_meta_data=0x7f080014;
        /**
         * @layout/fragment_home_screen
         */
        public static final int fragment_home_screen=0x7f080015;
        /**
         * @layout/fragment_home_screen_for_services
         */
        public static final int fragment_home_screen_for_services=0x7f080016;
        /**
         * @layout/fragment_navigation_drawer
         */
        public static final int fragment_navigation_drawer=0x7f080017;
        /**
         * @layout/fragment_offline_jobs_list
         */
        public static final int fragment_offline_jobs_list=0x7f080018;
        /**
         * @layout/fragment_print_list
         */
        public static final int fragment_print_list=0x7f080019;
        /**
         * @layout/fragment_scan_image_detail
         */
        public static final int fragment_scan_image_detail=0x7f08001a;
        /**
         * @layout/fragment_scan_images_list
         */
        public static final int fragment_scan_images_list=0x7f08001b;
        /**
         * @layout/fragment_settings
         */
        public static final int fragment_settings=0x7f08001c;
        /**
         * @layout/fragment_workflow_settings_page
         */
        public static final int fragment_workflow_settings_page=0x7f08001d;
        /**
         * @layout/home_screen_double_item
         */
        public static final int home_screen_double_item=0x7f08001e;
        /**
         * @layout/home_screen_double_item_left
         */
        public static final int home_screen_double_item_left=0x7f08001f;
        /**
         * @layout/home_screen_item
         */
        public static final int home_screen_item=0x7f080020;
        /**
         * @layout/home_screen_quad_item
         */
        public static final int home_screen_quad_item=0x7f080021;
        /**
         * @layout/home_screen_triple_item
         */
        public static final int home_screen_triple_item=0x7f080022;
        /**
         * @layout/image_list_item
         */
        public static final int image_list_item=0x7f080023;
        /**
         * @layout/item_selector
         */
        public static final int item_selector=0x7f080024;
        /**
         * @layout/listbox_selector
         */
        public static final int listbox_selector=0x7f080025;
        /**
         * @layout/listbox_selector_item
         */
        public static final int listbox_selector_item=0x7f080026;
        /**
         * @layout/main_list_item
         */
        public static final int main_list_item=0x7f080027;
        /**
         * @layout/notification_action
         */
        public static final int notification_action=0x7f080028;
        /**
         * @layout/notification_action_tombstone
         */
        public static final int notification_action_tombstone=0x7f080029;
        /**
         * @layout/notification_media_action
         */
        public static final int notification_media_action=0x7f08002a;
        /**
         * @layout/notification_media_cancel_action
         */
        public static final int notification_media_cancel_action=0x7f08002b;
        /**
         * @layout/notification_template_big_media
         */
        public static final int notification_template_big_media=0x7f08002c;
        /**
         * @layout/notification_template_big_media_custom
         */
        public static final int notification_template_big_media_custom=0x7f08002d;
        /**
         * @layout/notification_template_big_media_narrow
         */
        public static final int notification_template_big_media_narrow=0x7f08002e;
        /**
         * @layout/notification_template_big_media_narrow_custom
         */
        public static final int notification_template_big_media_narrow_custom=0x7f08002f;
        /**
         * @layout/notification_template_custom_big
         */
        public static final int notification_template_custom_big=0x7f080030;
        /**
         * @layout/notification_template_icon_group
         */
        public static final int notification_template_icon_group=0x7f080031;
        /**
         * @layout/notification_template_lines_media
         */
        public static final int notification_template_lines_media=0x7f080032;
        /**
         * @layout/notification_template_media
         */
        public static final int notification_template_media=0x7f080033;
        /**
         * @layout/notification_template_media_custom
         */
        public static final int notification_template_media_custom=0x7f080034;
        /**
         * @layout/notification_template_part_chronometer
         */
        public static final int notification_template_part_chronometer=0x7f080035;
        /**
         * @layout/notification_template_part_time
         */
        public static final int notification_template_part_time=0x7f080036;
        /**
         * @layout/number_picker
         */
        public static final int number_picker=0x7f080037;
        /**
         * @layout/pending_job_item
         */
        public static final int pending_job_item=0x7f080038;
        /**
         * @layout/print_list_item
         */
        public static final int print_list_item=0x7f080039;
        /**
         * @layout/printer_element
         */
        public static final int printer_element=0x7f08003a;
        /**
         * @layout/spinner_layout
         */
        public static final int spinner_layout=0x7f08003b;
    }
    public static final class menu {
        /**
         * @menu/global
         */
        public static final int global=0x7f090000;
        /**
         * @menu/home_screen
         */
        public static final int home_screen=0x7f090001;
        /**
         * @menu/main
         */
        public static final int main=0x7f090002;
    }
    public static final class string {
        /**
         * @string/action_settings
         */
        public static final int action_settings=0x7f0a0000;
        /**
         * @string/app_name
         */
        public static final int app_name=0x7f0a0001;
        /**
         * @string/attempt_connect
         */
        public static final int attempt_connect=0x7f0a0002;
        /**
         * @string/authentication
         */
        public static final int authentication=0x7f0a0003;
        /**
         * @string/automatic
         */
        public static final int automatic=0x7f0a0004;
        /**
         * @string/back
         */
        public static final int back=0x7f0a0005;
        /**
         * @string/back_button_label
         */
        public static final int back_button_label=0x7f0a0006;
        /**
         * @string/ble_scan_failed
         */
        public static final int ble_scan_failed=0x7f0a0007;
        /**
         * @string/ble_scan_status
         */
        public static final int ble_scan_status=0x7f0a0008;
        /**
         * @string/ble_status
         */
        public static final int ble_status=0x7f0a0009;
        /**
         * @string/cancel_button_title
         */
        public static final int cancel_button_title=0x7f0a000a;
        /**
         * @string/configuration
         */
        public static final int configuration=0x7f0a000b;
        /**
         * @string/confirm_print
         */
        public static final int confirm_print=0x7f0a000c;
        /**
         * @string/continue_label
         */
        public static final int continue_label=0x7f0a000d;
        /**
         * @string/dcim_photo_tag
         */
        public static final int dcim_photo_tag=0x7f0a000e;
        /**
         * @string/delete_confirm
         */
        public static final int delete_confirm=0x7f0a000f;
        /**
         * @string/delete_dialog_title
         */
        public static final int delete_dialog_title=0x7f0a0010;
        /**
         * @string/delete_job
         */
        public static final int delete_job=0x7f0a0011;
        /**
         * @string/delete_progress
         */
        public static final int delete_progress=0x7f0a0012;
        /**
         * @string/discover_streamline
         */
        public static final int discover_streamline=0x7f0a0013;
        /**
         * @string/document_name
         */
        public static final int document_name=0x7f0a0014;
        /**
         * @string/email
         */
        public static final int email=0x7f0a0015;
        /**
         * @string/error_code_incorrect_credentials
         */
        public static final int error_code_incorrect_credentials=0x7f0a0016;
        /**
         * @string/error_code_invalid_pw
         */
        public static final int error_code_invalid_pw=0x7f0a0017;
        /**
         * @string/error_code_licensing
         */
        public static final int error_code_licensing=0x7f0a0018;
        /**
         * @string/error_code_locked
         */
        public static final int error_code_locked=0x7f0a0019;
        /**
         * @string/error_code_no_guest
         */
        public static final int error_code_no_guest=0x7f0a001a;
        /**
         * @string/error_code_no_user
         */
        public static final int error_code_no_user=0x7f0a001b;
        /**
         * @string/error_code_not_registered
         */
        public static final int error_code_not_registered=0x7f0a001c;
        /**
         * @string/error_code_server_error
         */
        public static final int error_code_server_error=0x7f0a001d;
        /**
         * @string/error_code_success
         */
        public static final int error_code_success=0x7f0a001e;
        /**
         * @string/error_code_unknown
         */
        public static final int error_code_unknown=0x7f0a001f;
        /**
         * @string/error_connecting
         */
        public static final int error_connecting=0x7f0a0020;
        /**
         * @string/error_device_not_found
         */
        public static final int error_device_not_found=0x7f0a0021;
        /**
         * @string/error_going_offline
         */
        public static final int error_going_offline=0x7f0a0022;
        /**
         * @string/error_insufficient_balance
         */
        public static final int error_insufficient_balance=0x7f0a0023;
        /**
         * @string/error_job_not_found
         */
        public static final int error_job_not_found=0x7f0a0024;
        /**
         * @string/error_no_profile
         */
        public static final int error_no_profile=0x7f0a0025;
        /**
         * @string/error_print_rule
         */
        public static final int error_print_rule=0x7f0a0026;
        /**
         * @string/error_required_fields
         */
        public static final int error_required_fields=0x7f0a0027;
        /**
         * @string/error_timeout
         */
        public static final int error_timeout=0x7f0a0028;
        /**
         * @string/error_title
         */
        public static final int error_title=0x7f0a0029;
        /**
         * @string/fail_discover
         */
        public static final int fail_discover=0x7f0a002a;
        /**
         * @string/find_a_printer
         */
        public static final int find_a_printer=0x7f0a002b;
        /**
         * @string/folder_items_label
         */
        public static final int folder_items_label=0x7f0a002c;
        /**
         * @string/folder_view_label
         */
        public static final int folder_view_label=0x7f0a002d;
        /**
         * @string/footer_subtitle
         */
        public static final int footer_subtitle=0x7f0a002e;
        /**
         * @string/footer_title
         */
        public static final int footer_title=0x7f0a002f;
        /**
         * @string/get_print_jobs_failed
         */
        public static final int get_print_jobs_failed=0x7f0a0030;
        /**
         * @string/get_print_jobs_status
         */
        public static final int get_print_jobs_status=0x7f0a0031;
        /**
         * @string/get_printers
         */
        public static final int get_printers=0x7f0a0032;
        /**
         * @string/get_printers_status
         */
        public static final int get_printers_status=0x7f0a0033;
        /**
         * @string/getting_config
         */
        public static final int getting_config=0x7f0a0034;
        /**
         * @string/guest_access
         */
        public static final int guest_access=0x7f0a0035;
        /**
         * @string/home_button_label
         */
        public static final int home_button_label=0x7f0a0036;
        /**
         * @string/invalid_email_address
         */
        public static final int invalid_email_address=0x7f0a0037;
        /**
         * @string/item_completed_title
         */
        public static final int item_completed_title=0x7f0a0038;
        /**
         * @string/item_notset_title
         */
        public static final int item_notset_title=0x7f0a0039;
        /**
         * @string/job_failed
         */
        public static final int job_failed=0x7f0a003a;
        /**
         * @string/job_sent
         */
        public static final int job_sent=0x7f0a003b;
        /**
         * @string/job_submitted_status
         */
        public static final int job_submitted_status=0x7f0a003c;
        /**
         * @string/logging_in_status
         */
        public static final int logging_in_status=0x7f0a003d;
        /**
         * @string/login_failed
         */
        public static final int login_failed=0x7f0a003e;
        /**
         * @string/manual_entry_label
         */
        public static final int manual_entry_label=0x7f0a003f;
        /**
         * @string/max_devices_fetched
         */
        public static final int max_devices_fetched=0x7f0a0040;
        /**
         * @string/metadata
         */
        public static final int metadata=0x7f0a0041;
        /**
         * @string/name_empty
         */
        public static final int name_empty=0x7f0a0042;
        /**
         * @string/navigation_drawer_close
         */
        public static final int navigation_drawer_close=0x7f0a0043;
        /**
         * @string/navigation_drawer_open
         */
        public static final int navigation_drawer_open=0x7f0a0044;
        /**
         * @string/next
         */
        public static final int next=0x7f0a0045;
        /**
         * @string/next_label
         */
        public static final int next_label=0x7f0a0046;
        /**
         * @string/nfc_scan_failed
         */
        public static final int nfc_scan_failed=0x7f0a0047;
        /**
         * @string/nfc_scan_status
         */
        public static final int nfc_scan_status=0x7f0a0048;
        /**
         * @string/no_print_jobs
         */
        public static final int no_print_jobs=0x7f0a0049;
        /**
         * @string/no_settings
         */
        public static final int no_settings=0x7f0a004a;
        /**
         * @string/num_selected_label
         */
        public static final int num_selected_label=0x7f0a004b;
        /**
         * @string/object_not_found
         */
        public static final int object_not_found=0x7f0a004c;
        /**
         * @string/offline
         */
        public static final int offline=0x7f0a004d;
        /**
         * @string/ok_button_title
         */
        public static final int ok_button_title=0x7f0a004e;
        /**
         * @string/options_not_available
         */
        public static final int options_not_available=0x7f0a004f;
        /**
         * @string/pages_selected
         */
        public static final int pages_selected=0x7f0a0050;
        /**
         * @string/password
         */
        public static final int password=0x7f0a0051;
        /**
         * @string/pending_workflow_added
         */
        public static final int pending_workflow_added=0x7f0a0052;
        /**
         * @string/pending_workflow_label
         */
        public static final int pending_workflow_label=0x7f0a0053;
        /**
         * @string/pending_workflows_title
         */
        public static final int pending_workflows_title=0x7f0a0054;
        /**
         * @string/phonebook_items_label
         */
        public static final int phonebook_items_label=0x7f0a0055;
        /**
         * @string/photo_selected_title
         */
        public static final int photo_selected_title=0x7f0a0056;
        /**
         * @string/photos
         */
        public static final int photos=0x7f0a0057;
        /**
         * @string/plural_jobs_selected
         */
        public static final int plural_jobs_selected=0x7f0a0058;
        /**
         * @string/port
         */
        public static final int port=0x7f0a0059;
        /**
         * @string/port_range
         */
        public static final int port_range=0x7f0a005a;
        /**
         * @string/preview
         */
        public static final int preview=0x7f0a005b;
        /**
         * @string/print_dialog_title
         */
        public static final int print_dialog_title=0x7f0a005c;
        /**
         * @string/print_job_description
         */
        public static final int print_job_description=0x7f0a005d;
        /**
         * @string/print_to_question
         */
        public static final int print_to_question=0x7f0a005e;
        /**
         * @string/print_too_large
         */
        public static final int print_too_large=0x7f0a005f;
        /**
         * @string/print_using_ble
         */
        public static final int print_using_ble=0x7f0a0060;
        /**
         * @string/print_using_nfc
         */
        public static final int print_using_nfc=0x7f0a0061;
        /**
         * @string/print_using_qr
         */
        public static final int print_using_qr=0x7f0a0062;
        /**
         * @string/print_using_search
         */
        public static final int print_using_search=0x7f0a0063;
        /**
         * @string/printjob_subtitle
         */
        public static final int printjob_subtitle=0x7f0a0064;
        /**
         * @string/printjob_subtitle_single
         */
        public static final int printjob_subtitle_single=0x7f0a0065;
        /**
         * @string/profile_error
         */
        public static final int profile_error=0x7f0a0066;
        /**
         * @string/public_private_label
         */
        public static final int public_private_label=0x7f0a0067;
        /**
         * @string/qr_scan_failed
         */
        public static final int qr_scan_failed=0x7f0a0068;
        /**
         * @string/release_code
         */
        public static final int release_code=0x7f0a0069;
        /**
         * @string/release_code_clear
         */
        public static final int release_code_clear=0x7f0a006a;
        /**
         * @string/release_progress
         */
        public static final int release_progress=0x7f0a006b;
        /**
         * @string/release_question
         */
        public static final int release_question=0x7f0a006c;
        /**
         * @string/rightfax_not_supported
         */
        public static final int rightfax_not_supported=0x7f0a006d;
        /**
         * @string/root_label
         */
        public static final int root_label=0x7f0a006e;
        /**
         * @string/save
         */
        public static final int save=0x7f0a006f;
        /**
         * @string/search_label
         */
        public static final int search_label=0x7f0a0070;
        /**
         * @string/sel_dest_label
         */
        public static final int sel_dest_label=0x7f0a0071;
        /**
         * @string/select_image
         */
        public static final int select_image=0x7f0a0072;
        /**
         * @string/select_images
         */
        public static final int select_images=0x7f0a0073;
        /**
         * @string/select_source
         */
        public static final int select_source=0x7f0a0074;
        /**
         * @string/select_take_image
         */
        public static final int select_take_image=0x7f0a0075;
        /**
         * @string/send_button_label
         */
        public static final int send_button_label=0x7f0a0076;
        /**
         * @string/server
         */
        public static final int server=0x7f0a0077;
        /**
         * @string/server_configuration
         */
        public static final int server_configuration=0x7f0a0078;
        /**
         * @string/service_menu
         */
        public static final int service_menu=0x7f0a0079;
        /**
         * @string/services_home_title
         */
        public static final int services_home_title=0x7f0a007a;
        /**
         * @string/settings_error
         */
        public static final int settings_error=0x7f0a007b;
        /**
         * @string/single_print_job_description
         */
        public static final int single_print_job_description=0x7f0a007c;
        /**
         * @string/singular_item_selected
         */
        public static final int singular_item_selected=0x7f0a007d;
        /**
         * @string/slnx_guest
         */
        public static final int slnx_guest=0x7f0a007e;
        /**
         * @string/status_bar_notification_info_overflow
         */
        public static final int status_bar_notification_info_overflow=0x7f0a007f;
        /**
         * @string/take_photo
         */
        public static final int take_photo=0x7f0a0080;
        /**
         * @string/title_section1
         */
        public static final int title_section1=0x7f0a0081;
        /**
         * @string/to_cc_bcc_label
         */
        public static final int to_cc_bcc_label=0x7f0a0082;
        /**
         * @string/use_ssl
         */
        public static final int use_ssl=0x7f0a0083;
        /**
         * @string/user_name
         */
        public static final int user_name=0x7f0a0084;
        /**
         * @string/username_empty
         */
        public static final int username_empty=0x7f0a0085;
        /**
         * @string/zero_pending_jobs_label
         */
        public static final int zero_pending_jobs_label=0x7f0a0086;
        /**
         * @string/zero_print_jobs_label
         */
        public static final int zero_print_jobs_label=0x7f0a0087;
        /**
         * @string/zero_selected_label
         */
        public static final int zero_selected_label=0x7f0a0088;
    }
    public static final class style {
        /**
         * @style/AppBaseTheme
         */
        public static final int AppBaseTheme=0x7f0b0000;
        /**
         * @style/AppTheme
         */
        public static final int AppTheme=0x7f0b0001;
        /**
         * @style/TextAppearance.Compat.Notification
         */
        public static final int TextAppearance_Compat_Notification=0x7f0b0002;
        /**
         * @style/TextAppearance.Compat.Notification.Info
         */
        public static final int TextAppearance_Compat_Notification_Info=0x7f0b0003;
        /**
         * @style/TextAppearance.Compat.Notification.Info.Media
         */
        public static final int TextAppearance_Compat_Notification_Info_Media=0x7f0b0004;
        /**
         * @style/TextAppearance.Compat.Notification.Line2
         */
        public static final int TextAppearance_Compat_Notification_Line2=0x7f0b0005;
        /**
         * @style/TextAppearance.Compat.Notification.Line2.Media
         */
        public static final int TextAppearance_Compat_Notification_Line2_Media=0x7f0b0006;
        /**
         * @style/TextAppearance.Compat.Notification.Media
         */
        public static final int TextAppearance_Compat_Notification_Media=0x7f0b0007;
        /**
         * @style/TextAppearance.Compat.Notification.Time
         */
        public static final int TextAppearance_Compat_Notification_Time=0x7f0b0008;
        /**
         * @style/TextAppearance.Compat.Notification.Time.Media
         */
        public static final int TextAppearance_Compat_Notification_Time_Media=0x7f0b0009;
        /**
         * @style/TextAppearance.Compat.Notification.Title
         */
        public static final int TextAppearance_Compat_Notification_Title=0x7f0b000a;
        /**
         * @style/TextAppearance.Compat.Notification.Title.Media
         */
        public static final int TextAppearance_Compat_Notification_Title_Media=0x7f0b000b;
        /**
         * @style/Widget.Compat.NotificationActionContainer
         */
        public static final int Widget_Compat_NotificationActionContainer=0x7f0b000c;
        /**
         * @style/Widget.Compat.NotificationActionText
         */
        public static final int Widget_Compat_NotificationActionText=0x7f0b000d;
        /**
         * @style/Widget.Support.CoordinatorLayout
         */
        public static final int Widget_Support_CoordinatorLayout=0x7f0b000e;
    }
    public static final class styleable {
        public static final int[] CoordinatorLayout={
            0x7f01000b, 0x7f010015
        };
        public static final int CoordinatorLayout_keylines=0;
        public static final int CoordinatorLayout_statusBarBackground=1;
        public static final int[] CoordinatorLayout_Layout={
            0x010100b3, 0x7f01000d, 0x7f01000e, 0x7f01000f,
            0x7f010010, 0x7f010011, 0x7f010012
        };
        public static final int CoordinatorLayout_Layout_android_layout_gravity=0;
        public static final int CoordinatorLayout_Layout_layout_anchor=1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity=2;
        public static final int CoordinatorLayout_Layout_layout_behavior=3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges=4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge=5;
        public static final int CoordinatorLayout_Layout_layout_keyline=6;
        public static final int[] FlowLayout={
            0x010100af, 0x010100c4, 0x7f010001, 0x7f01000c,
            0x7f010016
        };
        public static final int FlowLayout_android_gravity=0;
        public static final int FlowLayout_android_orientation=1;
        public static final int FlowLayout_debugDraw=2;
        public static final int FlowLayout_layoutDirection=3;
        public static final int FlowLayout_weightDefault=4;
        public static final int[] FlowLayout_LayoutParams={
            0x010100b3, 0x7f010013, 0x7f010014
        };
        public static final int FlowLayout_LayoutParams_android_layout_gravity=0;
        public static final int FlowLayout_LayoutParams_layout_newLine=1;
        public static final int FlowLayout_LayoutParams_layout_weight=2;
        public static final int[] FontFamily={
            0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006,
            0x7f010007, 0x7f010008
        };
        public static final int FontFamily_fontProviderAuthority=0;
        public static final int FontFamily_fontProviderCerts=1;
        public static final int FontFamily_fontProviderFetchStrategy=2;
        public static final int FontFamily_fontProviderFetchTimeout=3;
        public static final int FontFamily_fontProviderPackage=4;
        public static final int FontFamily_fontProviderQuery=5;
        public static final int[] FontFamilyFont={
            0x01010532, 0x01010533, 0x0101053f, 0x7f010002,
            0x7f010009, 0x7f01000a
        };
        public static final int FontFamilyFont_android_font=0;
        public static final int FontFamilyFont_android_fontStyle=2;
        public static final int FontFamilyFont_android_fontWeight=1;
        public static final int FontFamilyFont_font=3;
        public static final int FontFamilyFont_fontStyle=4;
        public static final int FontFamilyFont_fontWeight=5;
    }
    public static final class xml {
        /**
         * @xml/network_security_config
         */
        public static final int network_security_config=0x7f0d0000;
        /**
         * @xml/printservice
         */
        public static final int printservice=0x7f0d0001;
        /**
         * @xml/provider_paths
         */
        public static final int provider_paths=0x7f0d0002;
    }
}
