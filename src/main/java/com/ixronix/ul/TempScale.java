package com.ixronix.ul;

/**
 * Temperature scales; VOLTS and NOSCALE return the unconverted reading.
 */
public enum TempScale {
	/**
	 * Declaration order fixes ordinal(); keep it if ordinals are stored anywhere.
	 */
	CELSIUS, FAHRENHEIT, KELVIN, VOLTS, NOSCALE
}
