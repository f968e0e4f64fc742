/*
 * Maps drawable resource names to fixed int identifiers, so Java code can name each drawable
 * through a constant field instead of a bare number. Every field is a public static final int
 * holding a compile-time constant, and the class has no state, no methods and no usable instances.
 * A caller reads a field and passes its value to whatever API takes a drawable resource
 * identifier; nothing here looks the value up or checks it. Fields are listed alphabetically, and
 * their values rise strictly from top to bottom, but they skip ranges, so the table is a set of
 * named values, not a dense sequence.
 */
package com.google.android.material;

/**
 * Declared final, so it cannot be subclassed. Each field is a constant expression, so javac copies
 * its value into every class that reads it. A changed value here reaches a caller only when that
 * caller is compiled again, so editing one number without rebuilding its users leaves them holding
 * the old identifier.
 */
public final class R$drawable
{
    /**
     * The smallest value in the table. Each field from here down to avd_show_password is exactly
     * one greater than the field above it: 88 fields covering 2131230757 through 2131230844 with
     * no gap. Inside that run, an entry's value equals 2131230757 plus its position counted from
     * zero.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230757;
    public static final int abc_action_bar_item_background_material = 2131230758;
    public static final int abc_btn_borderless_material = 2131230759;
    public static final int abc_btn_check_material = 2131230760;
    public static final int abc_btn_check_material_anim = 2131230761;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230762;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230763;
    public static final int abc_btn_colored_material = 2131230764;
    public static final int abc_btn_default_mtrl_shape = 2131230765;
    public static final int abc_btn_radio_material = 2131230766;
    public static final int abc_btn_radio_material_anim = 2131230767;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230768;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230769;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230770;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230771;
    public static final int abc_cab_background_internal_bg = 2131230772;
    public static final int abc_cab_background_top_material = 2131230773;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230774;
    public static final int abc_control_background_material = 2131230775;
    public static final int abc_dialog_material_background = 2131230776;
    public static final int abc_edit_text_material = 2131230777;
    public static final int abc_ic_ab_back_material = 2131230778;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230779;
    public static final int abc_ic_clear_material = 2131230780;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230781;
    public static final int abc_ic_go_search_api_material = 2131230782;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230783;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230784;
    public static final int abc_ic_menu_overflow_material = 2131230785;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230786;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230787;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230788;
    public static final int abc_ic_search_api_material = 2131230789;
    public static final int abc_ic_star_black_16dp = 2131230790;
    public static final int abc_ic_star_black_36dp = 2131230791;
    public static final int abc_ic_star_black_48dp = 2131230792;
    public static final int abc_ic_star_half_black_16dp = 2131230793;
    public static final int abc_ic_star_half_black_36dp = 2131230794;
    public static final int abc_ic_star_half_black_48dp = 2131230795;
    public static final int abc_ic_voice_search_api_material = 2131230796;
    public static final int abc_item_background_holo_dark = 2131230797;
    public static final int abc_item_background_holo_light = 2131230798;
    public static final int abc_list_divider_material = 2131230799;
    public static final int abc_list_divider_mtrl_alpha = 2131230800;
    public static final int abc_list_focused_holo = 2131230801;
    public static final int abc_list_longpressed_holo = 2131230802;
    public static final int abc_list_pressed_holo_dark = 2131230803;
    public static final int abc_list_pressed_holo_light = 2131230804;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230805;
    public static final int abc_list_selector_background_transition_holo_light = 2131230806;
    public static final int abc_list_selector_disabled_holo_dark = 2131230807;
    public static final int abc_list_selector_disabled_holo_light = 2131230808;
    public static final int abc_list_selector_holo_dark = 2131230809;
    public static final int abc_list_selector_holo_light = 2131230810;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230811;
    public static final int abc_popup_background_mtrl_mult = 2131230812;
    public static final int abc_ratingbar_indicator_material = 2131230813;
    public static final int abc_ratingbar_material = 2131230814;
    public static final int abc_ratingbar_small_material = 2131230815;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230816;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230817;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230818;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230819;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230820;
    public static final int abc_seekbar_thumb_material = 2131230821;
    public static final int abc_seekbar_tick_mark_material = 2131230822;
    public static final int abc_seekbar_track_material = 2131230823;
    public static final int abc_spinner_mtrl_am_alpha = 2131230824;
    public static final int abc_spinner_textfield_background_material = 2131230825;
    public static final int abc_switch_thumb_material = 2131230826;
    public static final int abc_switch_track_mtrl_alpha = 2131230827;
    public static final int abc_tab_indicator_material = 2131230828;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230829;
    public static final int abc_text_cursor_material = 2131230830;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230831;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230832;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230833;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230834;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230835;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230836;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230837;
    public static final int abc_textfield_default_mtrl_alpha = 2131230838;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230839;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230840;
    public static final int abc_textfield_search_material = 2131230841;
    public static final int abc_vector_test = 2131230842;
    /**
     * avd_show_password, at 2131230844, closes the first contiguous run. Any field added between
     * here and btn_checkbox_checked_mtrl must take a value in the gap that follows, or it will
     * break the strictly rising order.
     */
    public static final int avd_hide_password = 2131230843;
    public static final int avd_show_password = 2131230844;
    /**
     * Here the numbering breaks for the first time. This value is 216 above avd_show_password
     * (2131231060 − 2131230844), so no code may derive one constant by adding an offset to another
     * across the table; read each value from its own field.
     */
    public static final int btn_checkbox_checked_mtrl = 2131231060;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231061;
    public static final int btn_checkbox_unchecked_mtrl = 2131231062;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231063;
    /**
     * Another gap: btn_checkbox_unchecked_to_checked_mtrl_animation ends at 2131231063, and this
     * entry starts at 2131231067, skipping three values that no field here names. The four
     * btn_radio entries then run consecutively to 2131231070.
     */
    public static final int btn_radio_off_mtrl = 2131231067;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131231068;
    public static final int btn_radio_on_mtrl = 2131231069;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131231070;
    /**
     * The six design_ entries are consecutive, 2131231082 through 2131231087, and follow eleven
     * unnamed values after 2131231070.
     */
    public static final int design_bottom_navigation_item_background = 2131231082;
    public static final int design_fab_background = 2131231083;
    public static final int design_ic_visibility = 2131231084;
    public static final int design_ic_visibility_off = 2131231085;
    public static final int design_password_eye = 2131231086;
    public static final int design_snackbar_background = 2131231087;
    /**
     * These two icons stand alone. Their values, 2131231193 and 2131231243, differ by 50 with no
     * field between them, so entries next to each other in alphabetical order can be far apart in
     * value.
     */
    public static final int ic_clock_black_24dp = 2131231193;
    public static final int ic_keyboard_black_24dp = 2131231243;
    /**
     * A run of four consecutive values, 2131231285 through 2131231288. The next field,
     * material_cursor_drawable, jumps to 2131231449.
     */
    public static final int ic_mtrl_checked_circle = 2131231285;
    public static final int ic_mtrl_chip_checked_black = 2131231286;
    public static final int ic_mtrl_chip_checked_circle = 2131231287;
    public static final int ic_mtrl_chip_close_circle = 2131231288;
    /**
     * Ten consecutive values, 2131231449 through 2131231458, shared by the material_ entries.
     */
    public static final int material_cursor_drawable = 2131231449;
    public static final int material_ic_calendar_black_24dp = 2131231450;
    public static final int material_ic_clear_black_24dp = 2131231451;
    public static final int material_ic_edit_black_24dp = 2131231452;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231453;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231454;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231455;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231456;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231457;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231458;
    /**
     * Starts after two skipped values (2131231459 and 2131231460). It opens a run of 18
     * consecutive values that ends at notification_icon_background, 2131231478.
     */
    public static final int mtrl_dialog_background = 2131231461;
    public static final int mtrl_dropdown_arrow = 2131231462;
    public static final int mtrl_ic_arrow_drop_down = 2131231463;
    public static final int mtrl_ic_arrow_drop_up = 2131231464;
    public static final int mtrl_ic_cancel = 2131231465;
    public static final int mtrl_ic_error = 2131231466;
    public static final int mtrl_popupmenu_background = 2131231467;
    public static final int mtrl_popupmenu_background_dark = 2131231468;
    public static final int mtrl_tabs_default_indicator = 2131231469;
    public static final int navigation_empty_icon = 2131231470;
    public static final int notification_action_background = 2131231471;
    public static final int notification_bg = 2131231472;
    public static final int notification_bg_low = 2131231473;
    public static final int notification_bg_low_normal = 2131231474;
    public static final int notification_bg_low_pressed = 2131231475;
    public static final int notification_bg_normal = 2131231476;
    public static final int notification_bg_normal_pressed = 2131231477;
    public static final int notification_icon_background = 2131231478;
    /**
     * notification_template_icon_bg is 2131231480, so 2131231479 is skipped. That is the only gap
     * of a single value in the table. The run then continues unbroken to 2131231483.
     */
    public static final int notification_template_icon_bg = 2131231480;
    public static final int notification_template_icon_low_bg = 2131231481;
    public static final int notification_tile_bg = 2131231482;
    public static final int notify_panel_notification_icon_bg = 2131231483;
    /**
     * The last three fields jump to 2131232016 through 2131232018, 533 past
     * notify_panel_notification_icon_bg. tooltip_frame_light, at 2131232018, is the largest value
     * here, and like every value it lies below Integer.MAX_VALUE (2147483647), so it fits a signed
     * int without wrapping negative.
     */
    public static final int test_custom_background = 2131232016;
    public static final int tooltip_frame_dark = 2131232017;
    public static final int tooltip_frame_light = 2131232018;
    
    /**
     * Private and empty, so code outside the class cannot create an instance. The class carries no
     * instance state, so all access goes through the static fields, and an instance would hold
     * nothing.
     */
    private R$drawable() {
    }
}
