package com.ixronix.ul;

/**
 * Analog output scan options.
 */
public enum AoScanOption {
	/**
	 * Ao_Usb26xx picks its transfer mode from SINGLEIO/BLOCKIO; EXTCLOCK skips the pacer period.
	 */
	SINGLEIO, BLOCKIO, EXTCLOCK, NOCALIBRATEDATA
}
