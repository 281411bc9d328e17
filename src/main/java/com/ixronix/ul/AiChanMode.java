package com.ixronix.ul;

/**
 * Analog input channel modes.
 */
public enum AiChanMode {
	/**
	 * Ai_Usb1608g encodes DIFFERENTIAL as bit 6 of a scan list entry.
	 */
	SINGLE_ENDED, DIFFERENTIAL
}
