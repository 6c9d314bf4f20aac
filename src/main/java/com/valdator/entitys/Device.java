/*
 * Maps device codes to devices, with OTHER as the fallback for unknown or missing codes.
 */
package com.valdator.entitys;

public enum Device {

    /**
     * OTHER matches a null code as well as an empty one.
     */
    OTHER("", "") {
        @Override
        public boolean equals(String code) {
            return code == null || this.code.equals(code);
        }
    },
    BB("bb", "BlackBerry"),
    IPHONE("iphone", "iPhone"),
    ANDROID("android", "Android");
    protected String code;
    protected String deviceName;

    Device(String code, String deviceName) {
        this.code = code;
        this.deviceName = deviceName;
    }

    public String getCode() {
        return code;
    }

    public boolean equals(String code) {
        return this.code.equals(code);
    }

    /**
     * Checks each known code in turn, so "iphone" gives IPHONE while "ipad" or null falls through
     * to OTHER.
     */
    public static Device getDevice(String code) {
        return BB.equals(code) ? BB : IPHONE.equals(code) ? IPHONE : ANDROID.equals(code) ? ANDROID : OTHER;
    }

    @Override
    public String toString() {
        return deviceName;
    }
}
