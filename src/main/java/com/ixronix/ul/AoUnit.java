package com.ixronix.ul;

/**
 * Units of analog output data.
 */
public enum AoUnit {
	/**
	 * The modules turn values in either unit into D/A counts before writing.
	 */
	COUNTS, VOLTS
}
