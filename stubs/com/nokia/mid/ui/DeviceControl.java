// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: the device's backlight,
// whose level it only keeps.
package com.nokia.mid.ui;

public final class DeviceControl {
    public static int lightsLevel = -1;

    public static void setLights( int num, int level ) {
        lightsLevel = level;
    }
}
