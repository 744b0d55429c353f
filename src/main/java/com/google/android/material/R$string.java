/*
 * Maps string resource names to fixed int identifiers, so Java code can pass an identifier instead
 * of literal text to resource lookups such as Resources.getString. The class has only static final
 * int fields and no methods. Most fields get their value in the declaration; the rest are blank
 * finals that the static initializer at the end fills in once. Every value is distinct, and the
 * values rise in the alphabetical order of the field names, so a new entry keeps that order only
 * if it gets an unused value between its neighbours.
 */
package com.google.android.material;

/**
 * Declared final, so it cannot be subclassed; nothing in it uses instance state, so callers read
 * its fields statically.
 */
public final class R$string {
    /**
     * A field initialized with an int literal is a compile-time constant. The compiler copies its
     * value into every class that reads it, so changing the value here has no effect on those
     * callers until they are recompiled. It can also serve as a switch case label.
     */
    public static final int abc_action_bar_home_description = 0x7f100009;
    public static final int abc_action_bar_up_description = 0x7f10000a;
    public static final int abc_action_menu_overflow_description = 0x7f10000b;
    public static final int abc_action_mode_done = 0x7f10000c;
    public static final int abc_activity_chooser_view_see_all = 0x7f10000d;
    public static final int abc_activitychooserview_choose_application = 0x7f10000e;
    public static final int abc_capital_off = 0x7f10000f;
    public static final int abc_capital_on = 0x7f100010;
    public static final int abc_menu_alt_shortcut_label = 0x7f100011;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f100012;
    public static final int abc_menu_delete_shortcut_label = 0x7f100013;
    public static final int abc_menu_enter_shortcut_label = 0x7f100014;
    public static final int abc_menu_function_shortcut_label = 0x7f100015;
    public static final int abc_menu_meta_shortcut_label = 0x7f100016;
    public static final int abc_menu_shift_shortcut_label = 0x7f100017;
    public static final int abc_menu_space_shortcut_label = 0x7f100018;
    public static final int abc_menu_sym_shortcut_label = 0x7f100019;
    public static final int abc_prepend_shortcut_label = 0x7f10001a;
    public static final int abc_search_hint = 0x7f10001b;
    public static final int abc_searchview_description_clear = 0x7f10001c;
    public static final int abc_searchview_description_query = 0x7f10001d;
    public static final int abc_searchview_description_search = 0x7f10001e;
    public static final int abc_searchview_description_submit = 0x7f10001f;
    public static final int abc_searchview_description_voice = 0x7f100020;
    public static final int abc_shareactionprovider_share_with = 0x7f100021;
    public static final int abc_shareactionprovider_share_with_application = 0x7f100022;
    public static final int abc_toolbar_collapse_description = 0x7f100023;
    /**
     * The values jump from 0x7f100023 to 0x7f10002e here, and no field in this class uses the
     * skipped values.
     */
    public static final int appbar_scrolling_view_behavior = 0x7f10002e;
    public static final int bottom_sheet_behavior = 0x7f10004a;
    /**
     * Blank final: it has no initializer, so it is not a compile-time constant. Reads go through
     * the field at run time, which forces class initialization first, and the name cannot be a
     * switch case label or annotation value. The static block gives it 0x7f100056, between
     * 0x7f10004a above and 0x7f100061 below.
     */
    public static final int character_counter_content_description;
    public static final int character_counter_overflowed_content_description;
    public static final int character_counter_pattern;
    /**
     * Both kinds of field share one alphabetical list, so a field's position does not tell you its
     * kind; only the presence of an initializer does.
     */
    public static final int chip_text = 0x7f100061;
    public static final int clear_text_end_icon_content_description;
    public static final int error_icon_content_description;
    public static final int exposed_dropdown_menu_content_description;
    /**
     * Names that share a prefix get consecutive values, here 0x7f1000d3 and 0x7f1000d4.
     */
    public static final int fab_transformation_scrim_behavior = 0x7f1000d3;
    public static final int fab_transformation_sheet_behavior = 0x7f1000d4;
    public static final int hide_bottom_view_on_scroll_behavior = 0x7f1000f6;
    /**
     * This is the only field ending in content_description that is initialized in its declaration;
     * every other such field here is a blank final.
     */
    public static final int icon_content_description = 0x7f1000f7;
    public static final int item_view_role_description;
    public static final int material_slider_range_end;
    public static final int material_slider_range_start;
    public static final int mtrl_badge_numberless_content_description;
    public static final int mtrl_chip_close_icon_content_description;
    public static final int mtrl_exceed_max_badge_number_content_description;
    public static final int mtrl_exceed_max_badge_number_suffix;
    /**
     * The mtrl_picker fields cover 0x7f10012d through 0x7f10014b with no gaps, mixing both kinds
     * of field, so a switch over them can use only the initialized ones as case labels.
     */
    public static final int mtrl_picker_a11y_next_month = 0x7f10012d;
    public static final int mtrl_picker_a11y_prev_month = 0x7f10012e;
    /**
     * Gets 0x7f10012f in the static block, which fills the step between prev_month (0x7f10012e)
     * and cancel (0x7f100130).
     */
    public static final int mtrl_picker_announce_current_selection;
    public static final int mtrl_picker_cancel = 0x7f100130;
    public static final int mtrl_picker_confirm = 0x7f100131;
    public static final int mtrl_picker_date_header_selected;
    public static final int mtrl_picker_date_header_title = 0x7f100133;
    public static final int mtrl_picker_date_header_unselected;
    public static final int mtrl_picker_day_of_week_column_header;
    public static final int mtrl_picker_invalid_format;
    public static final int mtrl_picker_invalid_format_example;
    public static final int mtrl_picker_invalid_format_use;
    public static final int mtrl_picker_invalid_range;
    public static final int mtrl_picker_navigate_to_year_description;
    public static final int mtrl_picker_out_of_range;
    public static final int mtrl_picker_range_header_only_end_selected;
    public static final int mtrl_picker_range_header_only_start_selected;
    public static final int mtrl_picker_range_header_selected;
    public static final int mtrl_picker_range_header_title = 0x7f10013f;
    public static final int mtrl_picker_range_header_unselected;
    public static final int mtrl_picker_save = 0x7f100141;
    /**
     * The three text input hints take 0x7f100142 to 0x7f100144 in a row, with the shared-prefix
     * range hints after the plain date hint.
     */
    public static final int mtrl_picker_text_input_date_hint = 0x7f100142;
    public static final int mtrl_picker_text_input_date_range_end_hint = 0x7f100143;
    public static final int mtrl_picker_text_input_date_range_start_hint = 0x7f100144;
    public static final int mtrl_picker_text_input_day_abbr;
    public static final int mtrl_picker_text_input_month_abbr;
    public static final int mtrl_picker_text_input_year_abbr;
    public static final int mtrl_picker_toggle_to_calendar_input_mode;
    public static final int mtrl_picker_toggle_to_day_selection;
    public static final int mtrl_picker_toggle_to_text_input_mode;
    public static final int mtrl_picker_toggle_to_year_selection;
    public static final int password_toggle_content_description;
    /**
     * The path_password fields cover 0x7f10017b to 0x7f10017e, just after
     * password_toggle_content_description at 0x7f100179; no field here uses 0x7f10017a.
     */
    public static final int path_password_eye = 0x7f10017b;
    public static final int path_password_eye_mask_strike_through = 0x7f10017c;
    public static final int path_password_eye_mask_visible = 0x7f10017d;
    public static final int path_password_strike_through = 0x7f10017e;
    public static final int search_menu_title = 0x7f1001a0;
    /**
     * The last and highest value in the class, 0x7f1001b5.
     */
    public static final int status_bar_notification_info_overflow = 0x7f1001b5;

    static {
        // Runs once, when the class is initialized and before any of these fields can be read.
        // Java's definite-assignment rule requires each blank final above to be assigned exactly
        // once here, so dropping or repeating an assignment is a compile error.
        character_counter_content_description = 0x7f100056;
        character_counter_overflowed_content_description = 0x7f100057;
        character_counter_pattern = 0x7f100058;
        clear_text_end_icon_content_description = 0x7f100065;
        error_icon_content_description = 0x7f1000cd;
        exposed_dropdown_menu_content_description = 0x7f1000d2;
        // The assignments follow declaration order and the same rising values. For example,
        // item_view_role_description gets 0x7f10010a, between icon_content_description
        // (0x7f1000f7) and material_slider_range_end (0x7f10011f).
        item_view_role_description = 0x7f10010a;
        material_slider_range_end = 0x7f10011f;
        material_slider_range_start = 0x7f100120;
        mtrl_badge_numberless_content_description = 0x7f100129;
        mtrl_chip_close_icon_content_description = 0x7f10012a;
        mtrl_exceed_max_badge_number_content_description = 0x7f10012b;
        mtrl_exceed_max_badge_number_suffix = 0x7f10012c;
        mtrl_picker_announce_current_selection = 0x7f10012f;
        mtrl_picker_date_header_selected = 0x7f100132;
        mtrl_picker_date_header_unselected = 0x7f100134;
        mtrl_picker_day_of_week_column_header = 0x7f100135;
        mtrl_picker_invalid_format = 0x7f100136;
        mtrl_picker_invalid_format_example = 0x7f100137;
        mtrl_picker_invalid_format_use = 0x7f100138;
        mtrl_picker_invalid_range = 0x7f100139;
        mtrl_picker_navigate_to_year_description = 0x7f10013a;
        mtrl_picker_out_of_range = 0x7f10013b;
        mtrl_picker_range_header_only_end_selected = 0x7f10013c;
        mtrl_picker_range_header_only_start_selected = 0x7f10013d;
        mtrl_picker_range_header_selected = 0x7f10013e;
        mtrl_picker_range_header_unselected = 0x7f100140;
        // The three abbreviation identifiers are consecutive, 0x7f100145 to 0x7f100147, right
        // after the text input hints that end at 0x7f100144.
        mtrl_picker_text_input_day_abbr = 0x7f100145;
        mtrl_picker_text_input_month_abbr = 0x7f100146;
        mtrl_picker_text_input_year_abbr = 0x7f100147;
        mtrl_picker_toggle_to_calendar_input_mode = 0x7f100148;
        mtrl_picker_toggle_to_day_selection = 0x7f100149;
        mtrl_picker_toggle_to_text_input_mode = 0x7f10014a;
        mtrl_picker_toggle_to_year_selection = 0x7f10014b;
        // The last assignment in the block; any blank final added above needs its own assignment
        // line here.
        password_toggle_content_description = 0x7f100179;
    }
}
