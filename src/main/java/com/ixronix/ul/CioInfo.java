package com.ixronix.ul;

/**
 * Holds the counter capabilities of a device. Users get it from CioDevice.getInfo().
 */
public class CioInfo {

	/**
	 * Empty until setNumCounters, so getNumCounters is 0 and any index throws.
	 */
	private CtrType[] mCounterTypes = new CtrType[0];
	private int[] mCounterResolutions = new int[0];
	private boolean mHasPacer = false;

	CioInfo() {
	}

	/**
	 * Sizes the per-counter settings, so it is called before the other setters.
	 */
	void setNumCounters(int numCtrs) {
		// Replaces both arrays, dropping any types and resolutions already set.
		mCounterTypes = new CtrType[numCtrs];
		mCounterResolutions = new int[numCtrs];
	}

	/**
	 * Gets the number of counters.
	 */
	public int getNumCounters() {
		return mCounterTypes.length;
	}

	void setCounterType(int ctrNum, CtrType type) {
		// ctrNum must be below the count given to setNumCounters, or the array access throws.
		mCounterTypes[ctrNum] = type;
	}

	/**
	 * Gets the type of a counter.
	 */
	public CtrType getCounterType(int ctrNum) {
		return mCounterTypes[ctrNum];
	}

	void setCounterResolution(int ctrNum, int resolution) {
		mCounterResolutions[ctrNum] = resolution;
	}

	/**
	 * Gets the resolution of a counter in bits.
	 */
	public int getCounterResolution(int ctrNum) {
		return mCounterResolutions[ctrNum];
	}

	void hasPacer(boolean hasPacer) {
		mHasPacer = hasPacer;
	}

	/**
	 * Returns true if the counters can be scanned with a pacer.
	 */
	public boolean hasPacer() {
		return mHasPacer;
	}
}
