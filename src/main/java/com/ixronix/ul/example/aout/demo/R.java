package com.ixronix.ul.example.aout.demo;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f070000;
        public static final int RelativeLayout1=0x7f070008;
        public static final int button_connect=0x7f070003;
        public static final int button_detect=0x7f070001;
        public static final int button_disconnect=0x7f070004;
        public static final int button_write=0x7f07000d;
        public static final int editText_host=0x7f070013;
        public static final int editText_outputValue=0x7f07000b;
        public static final int editText_port=0x7f070015;
        public static final int scrollView1=0x7f070007;
        public static final int spinner_chan=0x7f070009;
        public static final int spinner_daqDev=0x7f070002;
        public static final int spinner_range=0x7f07000e;
        public static final int spinner_unit=0x7f07000c;
        public static final int textView_chan=0x7f07000a;
        public static final int textView_errInfo=0x7f070006;
        public static final int textView_ipAddr=0x7f070012;
        public static final int textView_port=0x7f070014;
        public static final int textView_range=0x7f070010;
        public static final int textView_status=0x7f070005;
        public static final int textView_unit=0x7f070011;
        public static final int textView_value=0x7f07000f;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int discovery_info=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int cancel_text=0x7f05000c;
        public static final int chan_text=0x7f050006;
        public static final int connect_device=0x7f050002;
        public static final int detect_devices=0x7f050001;
        public static final int disconnect_device=0x7f050003;
        public static final int empty=0x7f050005;
        public static final int ip_addr_text=0x7f05000d;
        public static final int net_detect_text=0x7f05000b;
        public static final int port_text=0x7f05000e;
        public static final int range_text=0x7f050007;
        public static final int status_text=0x7f050004;
        public static final int unit_text=0x7f050008;
        public static final int value_text=0x7f050009;
        public static final int write_button=0x7f05000a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
