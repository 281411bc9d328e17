package com.ixronix.ul;

/**
 * Network interfaces of the Android host.
 */
enum NetInterfaceType {
	/**
	 * These are the kinds of local interface the host may use to reach a device.
	 */
	ETHERNET, WIFI, MOBILE
}
