package com.taldatec.mosecure;

public final class R {
    public static final class drawable {
        public static final int black_button_2x = 2130837541;
        public static final int blue_button_l_2x = 2130837542;
        public static final int blue_button_m_2x = 2130837543;
        public static final int bubble_2x = 2130837580;
        public static final int icon = 2130837601;
        public static final int icon_2_1_2x = 2130837602;
        public static final int icon_2_2_2x = 2130837603;
        public static final int icon_capitaloff_2x = 2130837605;
        public static final int icon_capitalon_2x = 2130837606;
        public static final int icon_delete_2x = 2130837607;
        public static final int icon_hide_2x = 2130837608;
        public static final int icon_letter_2x = 2130837609;
        public static final int icon_num_2x = 2130837615;
        public static final int keyboard_bg_2x = 2130837616;
        public static final int space_null_2x = 2130837631;
    }
    public static final class id {
        public static final int LinearLayout_bubble = 2131296276;
        public static final int LinearLayout_line1 = 2131296266;
        public static final int LinearLayout_line2 = 2131296267;
        public static final int LinearLayout_line3 = 2131296268;
        public static final int LinearLayout_line3_context = 2131296270;
        public static final int LinearLayout_line4 = 2131296272;
        public static final int bubble = 2131296277;
        public static final int imgCapsLock = 2131296269;
        public static final int imgDelete = 2131296271;
        public static final int imgHide = 2131296275;
        public static final int imgShift = 2131296273;
        public static final int imgSpace = 2131296274;
        public static final int key_board_container = 2131296265;
        public static final int layout_keyborad = 2131296264;
    }
    public static final class layout {
        public static final int dynamickeybraod = 2130903044;
    }
    public static final class string {
        public static final int app_name = 2131034113;
        public static final int hello = 2131034112;
    }
}
