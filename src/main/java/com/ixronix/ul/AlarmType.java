package com.ixronix.ul;

/**
 * Alarm conditions that drive outputs to their alarm state.
 */
public enum AlarmType {
	/**
	 * The only alarm condition; every AoDevice alarm call takes it.
	 */
	BLUETOOTH_CONNECTION
}
