package com.ixronix.ul;

/**
 * Calibration tables of a device.
 */
public enum CalTableType {
	/**
	 * Ordinals follow declaration order: FACTORY is 0 and FIELD is 1.
	 */
	FACTORY, FIELD
}
