package com.telveto.android.slideout;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class id {
        public static final int slidedout_cover=0x7f0e00ec;
        public static final int slideout_placeholder=0x7f0e00eb;
    }
    public static final class layout {
        public static final int right_slideout=0x7f030053;
        public static final int slideout=0x7f030058;
    }
    public static final class string {
        public static final int app_name=0x7f070024;
        public static final int hello=0x7f070023;
    }
}
