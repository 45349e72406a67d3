package syrelio.sdk.sample;

public final class R {
    public static final class array {
        public static final int lmon_col=0x7f080000;
        public static final int lpalette=0x7f080001;
        public static final int lrotation=0x7f080002;
        public static final int lunits=0x7f080003;
        public static final int mon_col=0x7f080004;
        public static final int palette=0x7f080005;
        public static final int rotation=0x7f080006;
        public static final int units=0x7f080007;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f090000;
        public static final int ga_reportUncaughtExceptions=0x7f090001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f06000a;
        public static final int activity_vertical_margin=0x7f06000b;
        public static final int image_height=0x7f060000;
        public static final int image_top=0x7f060001;
        public static final int image_top_margin=0x7f060002;
        public static final int image_width=0x7f060003;
        public static final int logo_top_margin=0x7f060004;
        public static final int temp_from_top=0x7f060005;
        public static final int terms_lay_top=0x7f060006;
        public static final int text1_top=0x7f060007;
        public static final int text2_top=0x7f060008;
        public static final int text_top_margin=0x7f060009;
    }
    public static final class drawable {
        public static final int accept=0x7f020000;
        public static final int background=0x7f020001;
        public static final int camera=0x7f020002;
        public static final int cursor=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int logo_sdk=0x7f020005;
        public static final int logo_sdk_inner=0x7f020006;
        public static final int minus_icon=0x7f020007;
        public static final int night_vision_nt=0x7f020008;
        public static final int night_vision_t=0x7f020009;
        public static final int plus_icon=0x7f02000a;
        public static final int settings=0x7f02000b;
        public static final int settings_bg=0x7f02000c;
        public static final int settings_bg_in=0x7f02000d;
        public static final int topshow=0x7f02000e;
        public static final int topshow_l=0x7f02000f;
    }
    public static final class id {
        public static final int ImageView01=0x7f0b0011;
        public static final int Rel_Nocam=0x7f0b0010;
        public static final int Rel_Splash=0x7f0b000d;
        public static final int RelativeLayout_bar=0x7f0b0006;
        public static final int TextView_max=0x7f0b000a;
        public static final int TextView_min=0x7f0b0008;
        public static final int TextView_status=0x7f0b0005;
        public static final int btn_bg=0x7f0b0003;
        public static final int btn_hot=0x7f0b0002;
        public static final int btn_pic=0x7f0b0004;
        public static final int button_not_accept=0x7f0b0022;
        public static final int button_tofu=0x7f0b0020;
        public static final int close_button=0x7f0b001a;
        public static final int donwload_lay=0x7f0b001b;
        public static final int hyperlikedText=0x7f0b0015;
        public static final int imageButton_accept=0x7f0b0021;
        public static final int imageView1=0x7f0b000b;
        public static final int imageView3=0x7f0b000e;
        public static final int imageView6=0x7f0b0013;
        public static final int imageView_barBck=0x7f0b0007;
        public static final int imageView_inset1=0x7f0b000c;
        public static final int imageView_tst=0x7f0b0009;
        public static final int progressBar_download=0x7f0b001d;
        public static final int relativeLayout2=0x7f0b0000;
        public static final int retry_button=0x7f0b0019;
        public static final int retry_lay=0x7f0b0017;
        public static final int setting_btn=0x7f0b0001;
        public static final int terms_lay=0x7f0b001f;
        public static final int textView2=0x7f0b0012;
        public static final int textView3=0x7f0b0014;
        public static final int textViewRetry=0x7f0b0018;
        public static final int textView_perc=0x7f0b001e;
        public static final int textView_rec=0x7f0b001c;
        public static final int textView_serial=0x7f0b000f;
        public static final int webView_terms=0x7f0b0016;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_terms_of_use=0x7f030001;
        public static final int activity_welcome=0x7f030002;
    }
    public static final class raw {
        public static final int notify=0x7f050000;
        public static final int thermappsdk_ipd=0x7f050001;
        public static final int thermappsdk_ipn=0x7f050002;
    }
    public static final class string {
        public static final int action_settings=0x7f0a0000;
        public static final int app_name=0x7f0a0001;
        public static final int ga_trackingId=0x7f0a0002;
        public static final int title_activity_ac_tst=0x7f0a0003;
        public static final int title_activity_ftpdownload=0x7f0a0004;
        public static final int title_activity_settings=0x7f0a0005;
        public static final int title_activity_slpash=0x7f0a0006;
        public static final int title_activity_splah_screen=0x7f0a0007;
        public static final int title_activity_terms_of_use=0x7f0a0008;
        public static final int welcome_download_text_lower=0x7f0a0009;
        public static final int welcome_download_text_upper=0x7f0a000a;
        public static final int welcome_download_text_upper_downloading=0x7f0a000b;
        public static final int welcome_retry_btn_close=0x7f0a000c;
        public static final int welcome_retry_btn_retry=0x7f0a000d;
        public static final int welcome_retry_text=0x7f0a000e;
        public static final int welcome_retry_text_no_internet=0x7f0a000f;
        public static final int welcome_retry_text_unrecognized_begin=0x7f0a0010;
        public static final int welcome_retry_text_unrecognized_end=0x7f0a0011;
        public static final int welcome_terms_decline=0x7f0a0012;
        public static final int welcome_terms_text=0x7f0a0013;
        public static final int welcome_terms_welcome=0x7f0a0014;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class xml {
        public static final int device_filter=0x7f040000;
        public static final int prefs=0x7f040001;
    }
}
