/*
 * Holds named integer constants, grouped into the nested classes d, c, a_2 and b, for other code
 * to look up by field name. Most fields get their value in the declaration, which makes them
 * compile-time constants that javac copies into any class that reads them. The rest are blank
 * finals set in a static block, so readers load them at run time and the first such read
 * initializes the nested class. There is no method or instance state; every member is static and
 * final.
 */
package android.support.c;

public final class a {
    /**
     * Fifteen constants whose values run consecutively, with no gaps, in declared order from
     * notification_action up to notification_template_part_time; seven of them are assigned in the
     * static block below instead of inline.
     */
    public static final class d {
        public static final int notification_action = 2131296313;
        public static final int notification_action_tombstone = 2131296314;
        /**
         * Blank final: Java requires exactly one assignment before the class finishes
         * initializing, and the static block provides it; removing that assignment is a compile
         * error.
         */
        public static final int notification_media_action;
        public static final int notification_media_cancel_action = 2131296316;
        public static final int notification_template_big_media;
        public static final int notification_template_big_media_custom;
        public static final int notification_template_big_media_narrow;
        public static final int notification_template_big_media_narrow_custom;
        public static final int notification_template_custom_big = 2131296321;
        public static final int notification_template_icon_group = 2131296322;
        public static final int notification_template_lines_media = 2131296323;
        public static final int notification_template_media;
        public static final int notification_template_media_custom;
        public static final int notification_template_part_chronometer = 2131296326;
        public static final int notification_template_part_time = 2131296327;

        static {
            // Each blank final from the field list must be assigned here exactly once; the values
            // fill the gaps between the inline constants, e.g. 2131296315 sits between 2131296314
            // and 2131296316.
            notification_media_action = 2131296315;
            notification_template_big_media = 2131296317;
            notification_template_big_media_custom = 2131296318;
            notification_template_big_media_narrow = 2131296319;
            notification_template_big_media_narrow_custom = 2131296320;
            notification_template_media = 2131296324;
            notification_template_media_custom = 2131296325;
        }
    }

    /**
     * Two constants; cancel_button_image_alpha is the only one here that is not a compile-time
     * constant, because it is set in the static block.
     */
    public static final class c {
        public static final int cancel_button_image_alpha;
        public static final int status_bar_notification_info_maxnum = 2131230724;

        static {
            cancel_button_image_alpha = 2131230722;
        }
    }

    /**
     * Seven constants, one of which is set in the static block rather than inline.
     */
    public static final class a_2 {
        public static final int notification_action_color_filter = 2130968658;
        public static final int notification_icon_bg_color = 2130968659;
        /**
         * Blank final, read by other classes at run time instead of being copied into them at
         * compile time.
         */
        public static final int notification_material_background_media_default_color;
        public static final int primary_text_default_material_dark = 2130968665;
        public static final int ripple_material_light = 2130968670;
        public static final int secondary_text_default_material_dark = 2130968671;
        public static final int secondary_text_default_material_light = 2130968672;

        static {
            notification_material_background_media_default_color = 2130968660;
        }
    }

    /**
     * The largest group, with thirty-three constants whose values rise in declared order; five are
     * blank finals filled by the static block.
     */
    public static final class b {
        public static final int action0;
        public static final int action_container = 2131165198;
        public static final int action_divider = 2131165200;
        public static final int action_image = 2131165201;
        public static final int action_text = 2131165207;
        public static final int actions = 2131165209;
        public static final int async = 2131165221;
        public static final int blocking = 2131165225;
        public static final int cancel_action;
        public static final int chronometer = 2131165237;
        public static final int end_padder;
        public static final int forever = 2131165268;
        public static final int icon = 2131165278;
        public static final int icon_group = 2131165279;
        public static final int info = 2131165284;
        public static final int italic = 2131165287;
        public static final int line1 = 2131165291;
        public static final int line3 = 2131165292;
        public static final int media_actions;
        public static final int normal = 2131165309;
        public static final int notification_background = 2131165310;
        public static final int notification_main_column = 2131165311;
        public static final int notification_main_column_container = 2131165312;
        public static final int right_icon = 2131165329;
        public static final int right_side = 2131165330;
        public static final int status_bar_latest_event_content;
        public static final int tag_transition_group = 2131165371;
        public static final int tag_unhandled_key_event_manager = 2131165372;
        public static final int tag_unhandled_key_listeners = 2131165373;
        public static final int text = 2131165374;
        public static final int text2 = 2131165375;
        public static final int time = 2131165380;
        public static final int title = 2131165381;

        static {
            // Values assigned here are read by other classes at run time, so changing one takes
            // effect without recompiling those readers, unlike the inline constants above.
            action0 = 2131165190;
            cancel_action = 2131165231;
            end_padder = 2131165259;
            media_actions = 2131165297;
            status_bar_latest_event_content = 2131165367;
        }
    }
}
