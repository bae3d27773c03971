package com.pelrovel.towerdefense;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int data
                = 0x7f020000;
        public static final int ic_jump
                = 0x7f020001;
        public static final int ic_launcher
                = 0x7f020002;
        public static final int webview_tb_back
                = 0x7f020003;
        public static final int webview_toolbar
                = 0x7f020004;
    }
    public static final class id {
        public static final int toolBar
                = 0x7f080000;
        public static final int webView
                = 0x7f080002;
        public static final int webViewback
                = 0x7f080001;
        public static final int wd_surfaceViewForVideo
                = 0x7f080004;
        public static final int wd_videoJump
                = 0x7f080005;
        public static final int wd_videoView
                = 0x7f080003;
    }
    public static final class layout {
        public static final int wd_buildin_webview
                = 0x7f040000;
        public static final int wd_playvideo
                = 0x7f040001;
    }
    public static final class mipmap {
        public static final int app_icon
                = 0x7f030000;
        public static final int app_icon_round
                = 0x7f030001;
        public static final int ic_launcher_background
                = 0x7f030002;
        public static final int ic_launcher_foreground
                = 0x7f030003;
    }
    public static final class string {
        public static final int app_name
                = 0x7f060000;
    }
    public static final class style {
        public static final int AppBaseTheme
                = 0x7f070000;
        public static final int AppTheme
                = 0x7f070001;
        public static final int BaseUnityTheme
                = 0x7f070003;
        public static final int UnityThemeSelector
                = 0x7f070002;
        public static final int UnityThemeSelector_Translucent
                = 0x7f070004;
    }
    public static final class xml {
        public static final int file_paths
                = 0x7f050000;
        public static final int network_security_config
                = 0x7f050001;
    }
}
