package com.ixronix.ul;

/**
 * Output values of an analog output channel for an alarm, in volts.
 */
public class AoAlarmSettings {
	/**
	 * Output while the alarm condition is not present.
	 */
	public double normalStateOutput;

	/**
	 * Output while the alarm condition is present.
	 */
	public double alarmStateOutput;
}
