package com.ixronix.ul;

/**
 * Direction of a digital bit.
 */
public enum DigitalDirection {
	/**
	 * Passed to dConfigPort and dConfigBit to set a port's or a bit's direction.
	 */
	INPUT, OUTPUT
}
