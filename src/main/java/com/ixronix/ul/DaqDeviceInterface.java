package com.ixronix.ul;

/**
 * Interfaces a device is attached through.
 */
public enum DaqDeviceInterface {
	/**
	 * DaqDeviceManager picks both the discovery method and the class table by this value.
	 */
	USB, BLUETOOTH, ETHERNET
}
