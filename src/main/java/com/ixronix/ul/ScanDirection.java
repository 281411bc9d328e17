package com.ixronix.ul;

/**
 * Direction of a scan.
 */
public enum ScanDirection {
	/**
	 * DioInfo indexes its two-slot arrays by ordinal(), so a third value would need larger arrays.
	 */
	INPUT, OUTPUT
}
