/*
 * Stand-in for FTDI's D2xxManager (Java D2xx for Android), which no registry serves: only the
 * members the app calls. It finds one device, the stand-in radio modem, unless system property
 * standin.modem is NONE.
 */
package com.ftdi.j2xx;

import android.content.Context;

public class D2xxManager {
    public static D2xxManager getInstance(Context context) {
        return new D2xxManager();
    }

    public int createDeviceInfoList(Context context) {
        return "NONE".equals(System.getProperty("standin.modem")) ? 0 : 1;
    }

    public FT_Device openByIndex(Context context, int index) {
        return index < createDeviceInfoList(context) ? new FT_Device() : null;
    }
}
