package com.ixronix.ul;

/**
 * A long passed by reference, for out-parameters.
 */
class LongRef {
	private long mValue;

	long getValue() {
		return mValue;
	}

	void setValue(long value) {
		mValue = value;
	}

	/**
	 * Prints the bare number, so logging a LongRef shows its value.
	 */
	@Override
	public String toString() {
		return Long.toString(mValue);
	}
}
