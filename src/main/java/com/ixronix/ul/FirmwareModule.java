package com.ixronix.ul;

/**
 * Firmware parts with their own version.
 */
enum FirmwareModule {
	/**
	 * Each constant names a firmware part that has its own version.
	 */
	MAIN, MEASUREMENT
}
