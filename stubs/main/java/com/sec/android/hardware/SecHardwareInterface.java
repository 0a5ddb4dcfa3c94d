/*
 * Stand-in for a device's display engine interface (the phone's hardware, not had here): the
 * display mode is taken and nothing is tuned, so the call reports false, as on a device without
 * that engine.
 */
package com.sec.android.hardware;

public class SecHardwareInterface {
    public static boolean setmDNIeUIMode(int mode) {
        return false;
    }
}
