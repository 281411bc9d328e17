package com.ixronix.ul;

import java.util.EnumSet;

/**
 * Holds the digital I/O capabilities of a device: the ports, and the scan capabilities for each
 * scan direction. Users get it from DioDevice.getInfo().
 */
public class DioInfo {

	/**
	 * All three port arrays share one length, and setNumPorts reallocates them together.
	 */
	private DigitalPortType[] mPortTypes = new DigitalPortType[0];
	private DigitalPortIOType[] mPortIOTypes = new DigitalPortIOType[0];
	private int[] mNumBits = new int[0];
	private boolean mHasPacer = false;
	private boolean mHasExp = false;
	/**
	 * Non-null from the start, so getExpInfo never returns null.
	 */
	private DioExpInfo mExpInfo = new DioExpInfo(0);
	private double mMaxBurstRate = 0.0;
	private double mMaxBurstThroughput = 0.0;

	// Scan capabilities, indexed by ScanDirection.ordinal()
	private double[] mMinScanRate = new double[2];
	private double[] mMaxScanRate = new double[2];
	private double[] mMaxThroughput = new double[2];
	private int[] mFifoSize = new int[2];
	/**
	 * Empty sets rather than null, so the getters can clone them even on an unconfigured device.
	 */
	@SuppressWarnings("unchecked")
	private EnumSet<DioScanOption>[] mScanOptions = new EnumSet[] {
			EnumSet.noneOf(DioScanOption.class), EnumSet.noneOf(DioScanOption.class)};
	@SuppressWarnings("unchecked")
	private EnumSet<TriggerType>[] mTriggerTypes = new EnumSet[] {
			EnumSet.noneOf(TriggerType.class), EnumSet.noneOf(TriggerType.class)};

	DioInfo() {
	}

	void setNumPorts(int numPorts) {
		// Replaces the arrays, so call this before setPortType, setNumBits or setPortIOType; any
		// earlier entries are lost.
		mPortTypes = new DigitalPortType[numPorts];
		mPortIOTypes = new DigitalPortIOType[numPorts];
		mNumBits = new int[numPorts];
	}

	/**
	 * Gets the number of digital ports.
	 */
	public int getNumPorts() {
		return mPortTypes.length;
	}

	void setPortType(int portNum, DigitalPortType portType) {
		mPortTypes[portNum] = portType;
	}

	/**
	 * Gets the type of a port, or null for a port number that does not exist.
	 */
	public DigitalPortType getPortType(int portNum) {
		// Only this getter checks bounds; getNumBits and getPortIOType throw
		// ArrayIndexOutOfBoundsException on a bad index.
		return (portNum >= 0 && portNum < mPortTypes.length) ? mPortTypes[portNum] : null;
	}

	void setNumBits(int portNum, int numBits) {
		mNumBits[portNum] = numBits;
	}

	/**
	 * Gets the number of bits of a port.
	 */
	public int getNumBits(int portNum) {
		return mNumBits[portNum];
	}

	void setPortIOType(int portNum, DigitalPortIOType portIOType) {
		mPortIOTypes[portNum] = portIOType;
	}

	/**
	 * Gets the I/O type of a port.
	 */
	public DigitalPortIOType getPortIOType(int portNum) {
		return mPortIOTypes[portNum];
	}

	void hasPacer(boolean hasPacer) {
		mHasPacer = hasPacer;
	}

	/**
	 * Returns true if the device can run paced digital scans.
	 */
	public boolean hasPacer() {
		return mHasPacer;
	}

	void hasExp(boolean hasExp, int firstPortNum) {
		mHasExp = hasExp;
		// This always creates a fresh, empty DioExpInfo, even when hasExp is false, so fill in the
		// expansion layout after this call.
		mExpInfo = new DioExpInfo(firstPortNum);
	}

	/**
	 * Returns true if a digital I/O expansion is present.
	 */
	public boolean hasExp() {
		return mHasExp;
	}

	/**
	 * Gets the expansion port layout; never null, empty without an expansion.
	 */
	public DioExpInfo getExpInfo() {
		return mExpInfo;
	}

	void setMinScanRate(ScanDirection direction, double minRate) {
		mMinScanRate[direction.ordinal()] = minRate;
	}

	public double getMinScanRate(ScanDirection direction) {
		return mMinScanRate[direction.ordinal()];
	}

	void setMaxScanRate(ScanDirection direction, double maxRate) {
		mMaxScanRate[direction.ordinal()] = maxRate;
	}

	public double getMaxScanRate(ScanDirection direction) {
		return mMaxScanRate[direction.ordinal()];
	}

	void setMaxThroughput(ScanDirection direction, double maxThroughput) {
		mMaxThroughput[direction.ordinal()] = maxThroughput;
	}

	public double getMaxThroughput(ScanDirection direction) {
		return mMaxThroughput[direction.ordinal()];
	}

	void setMaxBurstRate(double maxRate) {
		mMaxBurstRate = maxRate;
	}

	public double getMaxBurstRate() {
		return mMaxBurstRate;
	}

	void setMaxBurstThroughput(double maxThroughput) {
		mMaxBurstThroughput = maxThroughput;
	}

	public double getMaxBurstThroughput() {
		return mMaxBurstThroughput;
	}

	void setFifoSize(ScanDirection direction, int size) {
		mFifoSize[direction.ordinal()] = size;
	}

	public int getFifoSize(ScanDirection direction) {
		return mFifoSize[direction.ordinal()];
	}

	void setScanOptions(ScanDirection direction, EnumSet<DioScanOption> options) {
		// The set is stored as given; the getter's clone keeps callers from changing it.
		mScanOptions[direction.ordinal()] = options;
	}

	public EnumSet<DioScanOption> getScanOptions(ScanDirection direction) {
		// Cloned so callers cannot change the stored capabilities.
		return mScanOptions[direction.ordinal()].clone();
	}

	void setTriggerTypes(ScanDirection direction, EnumSet<TriggerType> triggerTypes) {
		mTriggerTypes[direction.ordinal()] = triggerTypes;
	}

	public EnumSet<TriggerType> getTriggerTypes(ScanDirection direction) {
		return mTriggerTypes[direction.ordinal()].clone();
	}
}
