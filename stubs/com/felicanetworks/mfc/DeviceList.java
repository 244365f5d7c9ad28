/*
 * Stand-in for the FeliCa chip library, for running under Robolectric.
 * The devices an FSC session may drive; the stand-in has none besides the chip.
 */
package com.felicanetworks.mfc;

public class DeviceList {

    public DeviceList() {
    }
}
