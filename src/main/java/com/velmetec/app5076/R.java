package com.velmetec.app5076;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int balloon_overlay_bg_selector=0x7f020001;
        public static final int balloon_overlay_close=0x7f020002;
        public static final int balloon_overlay_focused=0x7f020003;
        public static final int balloon_overlay_unfocused=0x7f020004;
        public static final int blue_seekbar=0x7f020005;
        public static final int button2_bg_black=0x7f020006;
        public static final int button2_bg_blue=0x7f020007;
        public static final int button2_bg_orange=0x7f020008;
        public static final int button2_bg_yellow=0x7f020009;
        public static final int close=0x7f02000a;
        public static final int icon=0x7f02000b;
        public static final int icon_play=0x7f02000c;
        public static final int icon_stop=0x7f02000d;
        public static final int map_pin=0x7f02000e;
        public static final int nav_states=0x7f02000f;
        public static final int seek_blue=0x7f020010;
        public static final int seek_gray=0x7f020011;
        public static final int song_bg=0x7f020012;
        public static final int spodde_info_nappi=0x7f020013;
        public static final int vola_bg=0x7f020014;
        public static final int volume_down=0x7f020015;
        public static final int volume_slider=0x7f020016;
        public static final int volume_up=0x7f020017;
    }
    public static final class layout {
        public static final int balloon_overlay=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class anim {
        public static final int pulse=0x7f040000;
        public static final int slide_from_left_to_middle=0x7f040001;
        public static final int slide_from_middle_to_left=0x7f040002;
        public static final int slide_from_middle_to_right=0x7f040003;
        public static final int slide_from_right_to_middle=0x7f040004;
    }
    public static final class id {
        public static final int HeaderBarBack_RelativeLayout=0x7f050008;
        public static final int HeaderBar_RelativeLayout=0x7f050009;
        public static final int Back_Button=0x7f05000a;
        public static final int Title_TextView=0x7f05000b;
        public static final int ButtonBarBack_LinearLayout=0x7f05000c;
        public static final int ButtonBar_LinearLayout=0x7f05000d;
        public static final int WebSubscreen=0x7f05000e;
        public static final int RadioSubscreen=0x7f05000f;
        public static final int RootView_RelativeLayout=0x7f050005;
        public static final int MainLayout=0x7f050006;
        public static final int Background=0x7f050007;
        public static final int Controls_LinearLayout=0x7f050010;
        public static final int Start_Button=0x7f050011;
        public static final int Stop_Button=0x7f050012;
        public static final int VolumeDown_Layout=0x7f050013;
        public static final int VolumeDown_ImageView=0x7f050014;
        public static final int VolumeLayout=0x7f050015;
        public static final int Volume_SeekBar=0x7f050016;
        public static final int VolumeUp_Layout=0x7f050017;
        public static final int VolumeUp_ImageView=0x7f050018;
        public static final int InfoButtonLayout=0x7f050019;
        public static final int SpodtronicLink_Button=0x7f05001a;
        public static final int Ticker=0x7f05001b;
        public static final int StreamSelectLayout=0x7f05001c;
        public static final int ChannelWheel_Gallery=0x7f05001d;
        public static final int WebBusyIndicator_ProgressBar=0x7f05001e;
        public static final int VideoLayout=0x7f05001f;
        public static final int VideoView=0x7f050020;
        public static final int AdLayout=0x7f050021;
        public static final int AdView=0x7f050022;
        public static final int AdControl_Layout=0x7f050023;
        public static final int AdCounter=0x7f050024;
        public static final int AdClose=0x7f050025;
        public static final int LogView=0x7f050026;
        public static final int balloon_main_layout=0x7f050000;
        public static final int balloon_inner_layout=0x7f050001;
        public static final int balloon_item_title=0x7f050002;
        public static final int balloon_item_snippet=0x7f050003;
        public static final int close_img_button=0x7f050004;
        public static final int SecondaryProgress=0x01010000;
    }
}
