package com.sec.android.ofviewer;

public final class R {

    public static final class anim {
        public static final int fade_in = 2130968576;
        public static final int fade_out = 2130968577;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int actionbar_bg = 2131230720;
        public static final int actionbar_bg_tablet = 2131230721;
        public static final int actionbar_textcolor = 2131230722;
        public static final int black = 2131230723;
        public static final int bottom_menu_bg = 2131230724;
        public static final int btn_sel_text_color = 2131230725;
        public static final int detailview_actionbar_bg_color = 2131230726;
        public static final int ripple_color = 2131230727;
        public static final int text_disabled = 2131230728;
        public static final int transparent = 2131230729;
        public static final int white = 2131230730;
    }

    public static final class drawable {
        public static final int action_bar_icon_save = 2130837504;
        public static final int actionbar_gradient = 2130837505;
        public static final int aif_nor = 2130837506;
        public static final int aif_nor_noble = 2130837507;
        public static final int aif_nor_tablet = 2130837508;
        public static final int aif_nor_zero = 2130837509;
        public static final int aif_sel = 2130837510;
        public static final int aif_sel_noble = 2130837511;
        public static final int aif_sel_tablet = 2130837512;
        public static final int aif_sel_zero = 2130837513;
        public static final int all_focus = 2130837514;
        public static final int all_focus_focused = 2130837515;
        public static final int all_focus_off = 2130837516;
        public static final int all_focus_on_drawable = 2130837517;
        public static final int all_focus_pressed = 2130837518;
        public static final int all_focus_selected = 2130837519;
        public static final int bottom_menu_transition = 2130837520;
        public static final int far_focus = 2130837521;
        public static final int far_focus_focused = 2130837522;
        public static final int far_focus_off = 2130837523;
        public static final int far_focus_on_drawable = 2130837524;
        public static final int far_focus_pressed = 2130837525;
        public static final int far_focus_selected = 2130837526;
        public static final int ff_nor = 2130837527;
        public static final int ff_nor_noble = 2130837528;
        public static final int ff_nor_tablet = 2130837529;
        public static final int ff_nor_zero = 2130837530;
        public static final int ff_sel = 2130837531;
        public static final int ff_sel_noble = 2130837532;
        public static final int ff_sel_tablet = 2130837533;
        public static final int ff_sel_zero = 2130837534;
        public static final int gallery_ic_fc_far_focus_dimed_mtrl = 2130837535;
        public static final int gallery_ic_fc_far_focus_focused_mtrl = 2130837536;
        public static final int gallery_ic_fc_far_focus_mtrl = 2130837537;
        public static final int gallery_ic_fc_far_focus_pressed_mtrl = 2130837538;
        public static final int gallery_ic_fc_far_focus_selected_mtrl = 2130837539;
        public static final int gallery_ic_fc_near_focus_dimed_mtrl = 2130837540;
        public static final int gallery_ic_fc_near_focus_focused_mtrl = 2130837541;
        public static final int gallery_ic_fc_near_focus_mtrl = 2130837542;
        public static final int gallery_ic_fc_near_focus_pressed_mtrl = 2130837543;
        public static final int gallery_ic_fc_near_focus_selected_mtrl = 2130837544;
        public static final int gallery_ic_fc_pan_focus_dimed_mtrl = 2130837545;
        public static final int gallery_ic_fc_pan_focus_focused_mtrl = 2130837546;
        public static final int gallery_ic_fc_pan_focus_mtrl = 2130837547;
        public static final int gallery_ic_fc_pan_focus_pressed_mtrl = 2130837548;
        public static final int gallery_ic_fc_pan_focus_selected_mtrl = 2130837549;
        public static final int gallery_out_focus_progressing = 2130837550;
        public static final int mainmenu_icon_gallery = 2130837551;
        public static final int near_focus = 2130837552;
        public static final int near_focus_focused = 2130837553;
        public static final int near_focus_off = 2130837554;
        public static final int near_focus_on_drawable = 2130837555;
        public static final int near_focus_pressed = 2130837556;
        public static final int near_focus_selected = 2130837557;
        public static final int progress_icon = 2130837558;
        public static final int rf_nor = 2130837559;
        public static final int rf_nor_noble = 2130837560;
        public static final int rf_nor_tablet = 2130837561;
        public static final int rf_nor_zero = 2130837562;
        public static final int rf_sel = 2130837563;
        public static final int rf_sel_noble = 2130837564;
        public static final int rf_sel_tablet = 2130837565;
        public static final int rf_sel_zero = 2130837566;
        public static final int selected_state_background = 2130837567;
        public static final int text_color_selector = 2130837568;
        public static final int text_color_selector_zero = 2130837569;
        public static final int tw_ab_ic_background = 2130837570;
        public static final int tw_ic_ab_back_material = 2130837571;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099664;
        public static final int activity_vertical_margin = 2131099665;
        public static final int bottom_layout_width_tablet = 2131099666;
        public static final int bottom_layout_width_zero = 2131099648;
        public static final int icon_height = 2131099667;
        public static final int icon_height_hero = 2131099661;
        public static final int icon_height_tablet = 2131099668;
        public static final int icon_width = 2131099669;
        public static final int icon_width_hero = 2131099662;
        public static final int icon_width_tablet = 2131099670;
        public static final int margin_bottom = 2131099649;
        public static final int progress_bar_height = 2131099650;
        public static final int progress_bar_width = 2131099651;
        public static final int progress_button_margin = 2131099652;
        public static final int runtime_popup_icon_size = 2131099653;
        public static final int runtime_popup_inner_text = 2131099654;
        public static final int runtime_popup_inner_text_left_margin = 2131099655;
        public static final int runtime_popup_margin = 2131099656;
        public static final int runtime_popup_outer_text = 2131099657;
        public static final int runtime_popup_outer_text_bottom_margin = 2131099658;
        public static final int runtime_popup_outer_text_linespace = 2131099659;
        public static final int save_as_edittext_margin = 2131099663;
        public static final int save_as_edittext_margin_k = 2131099671;
        public static final int save_as_edittext_margin_tablet = 2131099672;
        public static final int save_as_edittext_margin_tablet_bottom = 2131099673;
        public static final int save_as_edittext_margin_tablet_top = 2131099674;
        public static final int text_size = 2131099660;
    }

    public static final class id {
        public static final int all_focus = 2131361797;
        public static final int animView = 2131361792;
        public static final int bottom_layout = 2131361794;
        public static final int front_focus = 2131361795;
        public static final int layout_root = 2131361798;
        public static final int menu_save = 2131361802;
        public static final int menu_save_as = 2131361803;
        public static final int rear_focus = 2131361796;
        public static final int refocusProgress = 2131361793;
        public static final int runtime_permission_string = 2131361799;
        public static final int storage_icon = 2131361800;
        public static final int storage_text = 2131361801;
    }

    public static final class layout {
        public static final int activity_sefviewer_outfocus_screen = 2130903040;
        public static final int activity_sefviewer_outfocus_screen_tablet = 2130903041;
        public static final int activity_sefviewer_outfocus_screen_zero = 2130903042;
        public static final int runtime_permission_custom_dialogue = 2130903043;
    }

    public static final class menu {
        public static final int ofviewer_menu = 2131296256;
    }

    public static final class string {
        public static final int All_in_focus = 2131034112;
        public static final int Cancel = 2131034113;
        public static final int Done = 2131034114;
        public static final int Far_focus = 2131034115;
        public static final int Max_Focus = 2131034116;
        public static final int Near_focus = 2131034117;
        public static final int Out_of_Focus = 2131034118;
        public static final int Refocus = 2131034119;
        public static final int app_name = 2131034120;
        public static final int edit_text_max_length = 2131034121;
        public static final int file_name_already_exits = 2131034122;
        public static final int invalid_character = 2131034123;
        public static final int invalid_sef_file = 2131034124;
        public static final int ok = 2131034125;
        public static final int picture_saved = 2131034126;
        public static final int request_permission = 2131034127;
        public static final int request_permission_check_to_unlock_device = 2131034128;
        public static final int save = 2131034129;
        public static final int saveas = 2131034130;
        public static final int settings = 2131034131;
    }

    public static final class style {
        public static final int ActionBarStyle_Transparent = 2131165185;
        public static final int AppBaseTheme = 2131165184;
        public static final int OutfocusViewerTheme = 2131165186;
    }
}
