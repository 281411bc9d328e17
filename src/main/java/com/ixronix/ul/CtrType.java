package com.ixronix.ul;

/**
 * Counter types.
 */
public enum CtrType {
	/**
	 * The only counter type; CioInfo reports one per counter.
	 */
	EVENT
}
