package com.ixronix.ul;

/**
 * Analog output channel types.
 */
public enum AoChanType {
	/**
	 * The USB-26xx and USB-7204 modules give all their channels this type.
	 */
	VOLTAGE
}
