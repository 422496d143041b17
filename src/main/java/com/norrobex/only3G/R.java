package com.norrobex.only3G;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int data_disabled=0x7f020000;
        public static final int data_enabled=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int logo=0x7f020003;
        public static final int paypal=0x7f020004;
    }
    public static final class id {
        public static final int PayPalButton=0x7f060004;
        public static final int ShowNotifitationsBox=0x7f060002;
        public static final int ShowNotifitationsText=0x7f060003;
        public static final int ToggleButton=0x7f060000;
        public static final int ToggleText=0x7f060001;
        public static final int textView1=0x7f060005;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int copyright=0x7f04000c;
        public static final int data_disabled=0x7f040002;
        public static final int data_enabled=0x7f040001;
        public static final int paypal=0x7f040007;
        public static final int please_disable_before_uninstall=0x7f040005;
        public static final int release_date=0x7f04000a;
        public static final int release_date_pre=0x7f040008;
        public static final int show_notifications=0x7f040006;
        public static final int touch_to_disable=0x7f040004;
        public static final int touch_to_enable=0x7f040003;
        public static final int version=0x7f04000b;
        public static final int version_pre=0x7f040009;
    }
    public static final class style {
        public static final int BigText=0x7f050001;
        public static final int LargeText=0x7f050002;
        public static final int Text=0x7f050000;
    }
}
