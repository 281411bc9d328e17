package com.ixronix.ul;

/**
 * A double passed by reference, for in/out parameters.
 */
class DoubleRef {
	/**
	 * As a Java double field, it starts at 0.0.
	 */
	private double mValue;

	double getValue() {
		return mValue;
	}
}
