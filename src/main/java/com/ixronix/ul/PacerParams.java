package com.ixronix.ul;

/**
 * Pacer settings computed for a scan rate.
 */
class PacerParams
{
	/**
	 * Plain fields with no checks, so whoever computes them must set both.
	 */
	int period;
	int prescale_index;
}
