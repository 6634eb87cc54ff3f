/*
 * Stand-in for the phone maker's device API (no registry serves it). Only setLights, the one
 * member the MIDlet calls, and it does nothing: an emulator has no backlight to switch.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
