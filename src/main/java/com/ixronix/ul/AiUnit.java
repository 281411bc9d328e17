package com.ixronix.ul;

/**
 * Units of analog input data.
 */
public enum AiUnit {
	/**
	 * COUNTS results are rounded and clipped in calData; VOLTS adds EU scaling.
	 */
	COUNTS, VOLTS
}
