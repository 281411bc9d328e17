package com.ixronix.ul;

import java.util.BitSet;

/**
 * Output states of a digital port for an alarm. Both sets are required, and neither may set a
 * bit at or above the port width.
 */
public class DoAlarmSettings {
	/**
	 * Port output while the alarm condition is not present.
	 */
	public BitSet normalStateOutput;

	/**
	 * Port output while the alarm condition is present.
	 */
	public BitSet alarmStateOutput;
}
