package com.ixronix.ul;

/**
 * Events a device can report to a DaqEventListener.
 */
public enum DaqEventType {
	/**
	 * E1608 and ETc enable none of these event types.
	 */
	ON_DATA_AVAILABLE, ON_END_OF_INPUT_SCAN, ON_INPUT_SCAN_ERROR, ON_END_OF_OUTPUT_SCAN, ON_OUTPUT_SCAN_ERROR
}
