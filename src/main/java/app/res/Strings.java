/*
 * Gives 29 names fixed int values, all compile-time constants with the upper 16 bits 0x7f0e,
 * declared in ascending value order.
 */
package app.res;

/**
 * The class is final with only static fields. A caller compiled against different values keeps the
 * literals it was built with until it is recompiled.
 */
public final class Strings
{
    /**
     * The values start at low bits 0x0000 and rise by one per field to 0x001a at
     * abc_toolbar_collapse_description, which makes 27 contiguous values (0x001a + 1 = 27).
     */
    public static final int abc_action_bar_home_description          = 0x7f0e0000;
    public static final int abc_action_bar_up_description            = 0x7f0e0001;
    public static final int abc_action_menu_overflow_description     = 0x7f0e0002;
    public static final int abc_action_mode_done                     = 0x7f0e0003;
    public static final int abc_activity_chooser_view_see_all        = 0x7f0e0004;
    public static final int abc_activitychooserview_choose_application = 0x7f0e0005;
    public static final int abc_capital_off                          = 0x7f0e0006;
    public static final int abc_capital_on                           = 0x7f0e0007;
    public static final int abc_menu_alt_shortcut_label              = 0x7f0e0008;
    public static final int abc_menu_ctrl_shortcut_label             = 0x7f0e0009;
    public static final int abc_menu_delete_shortcut_label           = 0x7f0e000a;
    public static final int abc_menu_enter_shortcut_label            = 0x7f0e000b;
    public static final int abc_menu_function_shortcut_label         = 0x7f0e000c;
    public static final int abc_menu_meta_shortcut_label             = 0x7f0e000d;
    public static final int abc_menu_shift_shortcut_label            = 0x7f0e000e;
    public static final int abc_menu_space_shortcut_label            = 0x7f0e000f;
    public static final int abc_menu_sym_shortcut_label              = 0x7f0e0010;
    public static final int abc_prepend_shortcut_label               = 0x7f0e0011;
    public static final int abc_search_hint                          = 0x7f0e0012;
    public static final int abc_searchview_description_clear         = 0x7f0e0013;
    public static final int abc_searchview_description_query         = 0x7f0e0014;
    public static final int abc_searchview_description_search        = 0x7f0e0015;
    public static final int abc_searchview_description_submit        = 0x7f0e0016;
    public static final int abc_searchview_description_voice         = 0x7f0e0017;
    public static final int abc_shareactionprovider_share_with       = 0x7f0e0018;
    public static final int abc_shareactionprovider_share_with_application = 0x7f0e0019;
    public static final int abc_toolbar_collapse_description         = 0x7f0e001a;
    /**
     * The value jumps from 0x001a to 0x01e0, leaving 453 values unused (480 - 26 - 1). The two
     * final fields are consecutive at 0x01e0 and 0x01e1.
     */
    public static final int search_menu_title                        = 0x7f0e01e0;
    public static final int status_bar_notification_info_overflow    = 0x7f0e01e1;
}
