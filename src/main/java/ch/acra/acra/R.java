package ch.acra.acra;

public final class R {

    public static final class attr {
        public static final int fontProviderAuthority = 0x7f03009a;
        public static final int fontProviderCerts = 0x7f03009b;
        public static final int fontProviderFetchStrategy = 0x7f03009c;
        public static final int fontProviderFetchTimeout = 0x7f03009d;
        public static final int fontProviderPackage = 0x7f03009e;
        public static final int fontProviderQuery = 0x7f03009f;
        public static final int keylines = 0x7f0300bd;
        public static final int layout_anchor = 0x7f0300c0;
        public static final int layout_anchorGravity = 0x7f0300c1;
        public static final int layout_behavior = 0x7f0300c2;
        public static final int layout_dodgeInsetEdges = 0x7f0300c5;
        public static final int layout_insetEdge = 0x7f0300c6;
        public static final int layout_keyline = 0x7f0300c7;
        public static final int statusBarBackground = 0x7f030114;
        public static final int coordinatorLayoutStyle = 0x7f030070;
        public static final int font = 0x7f030098;
        public static final int fontWeight = 0x7f0300a1;
        public static final int fontStyle = 0x7f0300a0;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f040000;
    }
    public static final class color {
        public static final int notification_action_color_filter = 0x7f05005b;
        public static final int notification_icon_bg_color = 0x7f05005c;
        public static final int ripple_material_light = 0x7f050067;
        public static final int secondary_text_default_material_light = 0x7f050072;
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f06004d;
        public static final int compat_button_inset_vertical_material = 0x7f06004e;
        public static final int compat_button_padding_horizontal_material = 0x7f06004f;
        public static final int compat_button_padding_vertical_material = 0x7f060050;
        public static final int compat_control_corner_material = 0x7f060051;
        public static final int notification_action_icon_size = 0x7f06008b;
        public static final int notification_action_text_size = 0x7f06008c;
        public static final int notification_big_circle_margin = 0x7f06008d;
        public static final int notification_content_margin_start = 0x7f06008e;
        public static final int notification_large_icon_height = 0x7f06008f;
        public static final int notification_large_icon_width = 0x7f060090;
        public static final int notification_main_column_padding_top = 0x7f060091;
        public static final int notification_media_narrow_margin = 0x7f060092;
        public static final int notification_right_icon_size = 0x7f060093;
        public static final int notification_right_side_padding_top = 0x7f060094;
        public static final int notification_small_icon_background_padding = 0x7f060095;
        public static final int notification_small_icon_size_as_large = 0x7f060096;
        public static final int notification_subtext_size = 0x7f060097;
        public static final int notification_top_pad = 0x7f060098;
        public static final int notification_top_pad_large_text = 0x7f060099;
    }
    public static final class drawable {
        public static final int notification_action_background = 0x7f0700ac;
        public static final int notification_bg = 0x7f0700ad;
        public static final int notification_bg_low = 0x7f0700ae;
        public static final int notification_bg_low_normal = 0x7f0700af;
        public static final int notification_bg_low_pressed = 0x7f0700b0;
        public static final int notification_bg_normal = 0x7f0700b1;
        public static final int notification_bg_normal_pressed = 0x7f0700b2;
        public static final int notification_icon_background = 0x7f0700b3;
        public static final int notification_template_icon_bg = 0x7f0700b4;
        public static final int notification_template_icon_low_bg = 0x7f0700b5;
        public static final int notification_tile_bg = 0x7f0700b6;
        public static final int notify_panel_notification_icon_bg = 0x7f0700b7;
    }
    public static final class id {
        public static final int action_container = 0x7f080010;
        public static final int action_divider = 0x7f080012;
        public static final int action_image = 0x7f080013;
        public static final int action_text = 0x7f080019;
        public static final int actions = 0x7f08001a;
        public static final int async = 0x7f080026;
        public static final int blocking = 0x7f080029;
        public static final int bottom = 0x7f08002a;
        public static final int chronometer = 0x7f080038;
        public static final int end = 0x7f080053;
        public static final int forever = 0x7f08005f;
        public static final int icon = 0x7f080069;
        public static final int icon_group = 0x7f08006a;
        public static final int info = 0x7f08006f;
        public static final int italic = 0x7f080072;
        public static final int left = 0x7f080079;
        public static final int line1 = 0x7f08007b;
        public static final int line3 = 0x7f08007c;
        public static final int none = 0x7f080098;
        public static final int normal = 0x7f080099;
        public static final int notification_background = 0x7f08009a;
        public static final int notification_main_column = 0x7f08009b;
        public static final int notification_main_column_container = 0x7f08009c;
        public static final int right = 0x7f0800af;
        public static final int right_icon = 0x7f0800b0;
        public static final int right_side = 0x7f0800b1;
        public static final int start = 0x7f0800de;
        public static final int tag_transition_group = 0x7f0800e3;
        public static final int text = 0x7f0800e4;
        public static final int text2 = 0x7f0800e5;
        public static final int time = 0x7f0800eb;
        public static final int title = 0x7f0800ec;
        public static final int top = 0x7f0800ef;
    }
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 0x7f09000c;
    }
    public static final class layout {
        public static final int notification_action = 0x7f0a0038;
        public static final int notification_action_tombstone = 0x7f0a0039;
        public static final int notification_template_custom_big = 0x7f0a0040;
        public static final int notification_template_icon_group = 0x7f0a0041;
        public static final int notification_template_part_chronometer = 0x7f0a0045;
        public static final int notification_template_part_time = 0x7f0a0046;
    }
    public static final class string {
        public static final int not_used = 0x7f0b0066;
        public static final int status_bar_notification_info_overflow = 0x7f0b0085;
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f0c00f3;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0c00f4;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0c00f6;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0c00f9;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0c00fb;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0c0188;
        public static final int Widget_Compat_NotificationActionText = 0x7f0c0189;
        public static final int Widget_Support_CoordinatorLayout = 0x7f0c0195;
    }
    public static final class styleable {
        public static final int[] CoordinatorLayout = {
            0x7f0300bd, 0x7f030114
        };
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = {
            0x010100b3, 0x7f0300c0, 0x7f0300c1, 0x7f0300c2, 0x7f0300c5,
            0x7f0300c6, 0x7f0300c7
        };
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] FontFamily = {
            0x7f03009a, 0x7f03009b, 0x7f03009c, 0x7f03009d, 0x7f03009e, 0x7f03009f
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x7f030098, 0x7f0300a0, 0x7f0300a1
        };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }
}
