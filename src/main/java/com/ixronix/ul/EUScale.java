package com.ixronix.ul;

/**
 * Engineering-unit scaling of a range: value = count / 2^resolution * scale + offset.
 */
class EUScale {
	/**
	 * Example: with a 16-bit resolution, count 32768, scale 20 and offset -10 give 0.0.
	 */
	double scale;
	double offset;
}
