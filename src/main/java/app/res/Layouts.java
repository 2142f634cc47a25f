/*
 * Gives 39 names fixed int values as compile-time constants, all with the upper 16 bits 0x7f0b.
 * Callers read them by field name only, and changes reach callers only after recompilation.
 */
package app.res;

/**
 * The class is final with only static fields. Unlike the other two classes, its first two fields
 * are out of ascending value order, so code should find values by name and not by position.
 */
public final class Layouts
{
    /**
     * This field is declared before abc_action_bar_title_item but holds the larger value, 0x0001
     * against 0x0000. These two are the only pair in the class whose declaration order differs
     * from value order.
     */
    public static final int abc_action_bar_up_container             = 0x7f0b0001;
    public static final int abc_action_bar_title_item               = 0x7f0b0000;
    /**
     * From here the values rise by one per field to 0x001b at abc_tooltip. With the first two
     * lines, the abc_ block covers 0x0000 through 0x001b with no gap, which is 28 fields.
     */
    public static final int abc_action_menu_item_layout             = 0x7f0b0002;
    public static final int abc_action_menu_layout                  = 0x7f0b0003;
    public static final int abc_action_mode_bar                     = 0x7f0b0004;
    public static final int abc_action_mode_close_item_material     = 0x7f0b0005;
    public static final int abc_activity_chooser_view               = 0x7f0b0006;
    public static final int abc_activity_chooser_view_list_item     = 0x7f0b0007;
    public static final int abc_alert_dialog_button_bar_material    = 0x7f0b0008;
    public static final int abc_alert_dialog_material               = 0x7f0b0009;
    public static final int abc_alert_dialog_title_material         = 0x7f0b000a;
    public static final int abc_cascading_menu_item_layout          = 0x7f0b000b;
    public static final int abc_dialog_title_material               = 0x7f0b000c;
    public static final int abc_expanded_menu_layout                = 0x7f0b000d;
    public static final int abc_list_menu_item_checkbox             = 0x7f0b000e;
    public static final int abc_list_menu_item_icon                 = 0x7f0b000f;
    public static final int abc_list_menu_item_layout               = 0x7f0b0010;
    public static final int abc_list_menu_item_radio                = 0x7f0b0011;
    public static final int abc_popup_menu_header_item_layout       = 0x7f0b0012;
    public static final int abc_popup_menu_item_layout              = 0x7f0b0013;
    public static final int abc_screen_content_include              = 0x7f0b0014;
    public static final int abc_screen_simple                       = 0x7f0b0015;
    public static final int abc_screen_simple_overlay_action_mode   = 0x7f0b0016;
    public static final int abc_screen_toolbar                      = 0x7f0b0017;
    public static final int abc_search_dropdown_item_icons_2line    = 0x7f0b0018;
    public static final int abc_search_view                         = 0x7f0b0019;
    public static final int abc_select_dialog_material              = 0x7f0b001a;
    public static final int abc_tooltip                             = 0x7f0b001b;
    /**
     * The value jumps from 0x001b to 0x0026, and the remaining fields are sparse. For example,
     * notification_action_tombstone at 0x0069 is followed by 0x0070, skipping six values.
     */
    public static final int custom_dialog                           = 0x7f0b0026;
    public static final int notification_action                     = 0x7f0b0068;
    public static final int notification_action_tombstone           = 0x7f0b0069;
    public static final int notification_template_custom_big        = 0x7f0b0070;
    public static final int notification_template_icon_group        = 0x7f0b0071;
    public static final int notification_template_part_chronometer  = 0x7f0b0075;
    public static final int notification_template_part_time         = 0x7f0b0076;
    public static final int select_dialog_item_material             = 0x7f0b007c;
    public static final int select_dialog_multichoice_material      = 0x7f0b007d;
    public static final int select_dialog_singlechoice_material     = 0x7f0b007e;
    /**
     * This is the highest value in the class, 0x7f0b0089.
     */
    public static final int support_simple_spinner_dropdown_item    = 0x7f0b0089;
}
