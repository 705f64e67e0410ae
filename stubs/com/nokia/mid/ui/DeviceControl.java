/*
 * Stand-in for com.nokia.mid.ui.DeviceControl (Nokia UI API, served by no registry):
 * the device's lights, which the emulator does not have. Does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
