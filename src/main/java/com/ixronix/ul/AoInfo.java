package com.ixronix.ul;

import java.util.EnumSet;

/**
 * Holds the analog output capabilities of a device. Users should not create instances of this
 * class; they get one from AoDevice.getInfo().
 */
public class AoInfo {

	/**
	 * The array length is the channel count, and each entry is one channel's type. An entry
	 * addChanType never filled stays null and matches no type in getNumChans.
	 */
	private AoChanType[] mChanTypes = new AoChanType[0];
	private int mResolution = 0;
	private double mMinScanRate = 0.0;
	private double mMaxScanRate = 0.0;
	private double mMaxThroughput = 0.0;
	private int mFifoSize = 0;
	private boolean mHasPacer = false;
	private EnumSet<AoScanOption> mScanOptions = EnumSet.noneOf(AoScanOption.class);
	private EnumSet<Range> mRanges = EnumSet.noneOf(Range.class);
	private EnumSet<AoUnit> mUnits = EnumSet.noneOf(AoUnit.class);
	private EnumSet<TriggerType> mTriggerTypes = EnumSet.noneOf(TriggerType.class);

	AoInfo(Ao_Module module) {
	}

	void setTotalNumChans(int numChans) {
		// This replaces every channel type, so it must come before addChanType.
		mChanTypes = new AoChanType[numChans];
	}

	/**
	 * Gets the number of analog output channels.
	 */
	public int getTotalNumChans() {
		return mChanTypes.length;
	}

	/**
	 * Both bounds are inclusive. lastChan must be below the count from setTotalNumChans, or the
	 * array index throws.
	 */
	void addChanType(int firstChan, int lastChan, AoChanType chanType) {
		for(int i = firstChan; i <= lastChan; i++) {
			mChanTypes[i] = chanType;
		}
	}

	/**
	 * Gets the number of analog output channels of the given type.
	 */
	public int getNumChans(AoChanType chanType) {
		int count = 0;
		for(AoChanType type : mChanTypes) {
			if(type == chanType) {
				count++;
			}
		}
		return count;
	}

	void setResolution(int resolution) {
		mResolution = resolution;
	}

	/**
	 * Gets the D/A resolution in bits.
	 */
	public int getResolution() {
		return mResolution;
	}

	void setMinScanRate(double minRate) {
		mMinScanRate = minRate;
	}

	/**
	 * Gets the minimum output scan rate.
	 */
	public double getMinScanRate() {
		return mMinScanRate;
	}

	void setMaxScanRate(double maxRate) {
		mMaxScanRate = maxRate;
	}

	/**
	 * Gets the maximum output scan rate per channel.
	 */
	public double getMaxScanRate() {
		return mMaxScanRate;
	}

	void setMaxThroughput(double maxThroughput) {
		mMaxThroughput = maxThroughput;
	}

	/**
	 * Gets the maximum output rate summed over all scanned channels.
	 */
	public double getMaxThroughput() {
		return mMaxThroughput;
	}

	void setFifoSize(int size) {
		mFifoSize = size;
	}

	/**
	 * Gets the size of the output FIFO, in samples.
	 */
	public int getFifoSize() {
		return mFifoSize;
	}

	void hasPacer(boolean hasPacer) {
		mHasPacer = hasPacer;
	}

	/**
	 * Returns true if the device can run paced output scans.
	 */
	public boolean hasPacer() {
		return mHasPacer;
	}

	void setScanOptions(EnumSet<AoScanOption> options) {
		// This keeps the caller's set itself, whereas setUnits and setTriggerTypes add into the
		// sets held here.
		mScanOptions = options;
	}

	/**
	 * Gets the supported output scan options.
	 */
	public EnumSet<AoScanOption> getScanOptions() {
		// The getters return clones, so callers cannot change the stored capabilities.
		return mScanOptions.clone();
	}

	void addRange(Range range) {
		mRanges.add(range);
	}

	/**
	 * Gets the supported output ranges.
	 */
	public EnumSet<Range> getRanges() {
		return mRanges.clone();
	}

	void setUnits(EnumSet<AoUnit> units) {
		// This adds to the units already held rather than replacing them.
		mUnits.addAll(units);
	}

	/**
	 * Gets the units in which output values can be given.
	 */
	public EnumSet<AoUnit> getUnits() {
		return mUnits.clone();
	}

	void setTriggerTypes(EnumSet<TriggerType> triggerTypes) {
		mTriggerTypes.addAll(triggerTypes);
	}

	/**
	 * Gets the supported trigger types.
	 */
	public EnumSet<TriggerType> getTriggerTypes() {
		return mTriggerTypes.clone();
	}

	/**
	 * Gets the supported trigger types of the given source type.
	 */
	public EnumSet<TriggerType> getTriggerTypes(TriggerSourceType triggerSource) {
		// A fresh set, which is empty when no supported trigger has that source.
		EnumSet<TriggerType> triggerTypes = EnumSet.noneOf(TriggerType.class);
		for(TriggerType triggerType : mTriggerTypes) {
			if(triggerType.getSourceType() == triggerSource) {
				triggerTypes.add(triggerType);
			}
		}
		return triggerTypes;
	}
}
