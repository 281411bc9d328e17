package com.ixronix.ul;

import java.util.EnumSet;

/**
 * Used to store analog input subsystem capability information. Users should not
 * instantiate instances of this class directly. To get a instance of this class
 * the user should call the AiDevice.getInfo() method. Once this object has been
 * obtained the user may read the analog input subsystem capabilities from the
 * instance of this class.
 */
public class AiInfo {

	// Data members
	private Ai_Module mAiModule = null;
	/**
	 * Null until setTotalNumChans runs. The getters treat null as zero channels, and the add
	 * methods do nothing while it is null.
	 */
	private AiChanInfo[] mAiChanInfo;

	private int mResolution = 0;

	private double mMinScanRate = 0.0;

	private double mMaxScanRate = 0.0;

	private double mMaxBurstRate = 0.0;

	private double mMaxThroughput = 0.0;

	private double mMaxBurstThroughput = 0.0;

	private int mFifoSize = 0;

	private int mMaxQueueLengthSE = 0;
	private int mMaxQueueLengthDiff = 0;

	private EnumSet<Range> mSERanges;
	private EnumSet<Range> mDiffRanges;
	private EnumSet<AiChanMode> mChanModes;
	private EnumSet<AiScanOption> mScanOptions;
	private EnumSet<AiUnit> mUnits;
	private EnumSet<TriggerType> mTriggerTypes;
	private EnumSet<AiQueueType> mQueueTypes;
	private EnumSet<AiChanQueueLimitation> mChanQueueLimitations;

	private boolean mHasPacer;
	private boolean mHasTempChan;
	private boolean mHasExp;

	private AiExpInfo mExpInfo;
	
	/**
	 * Constructs a AiInfo object with the specified analog input module
	 * 
	 * @param module
	 *            The Ai object managing this subsystem
	 */
   AiInfo(Ai_Module module) {
		mAiModule = module;

		mSERanges = EnumSet.noneOf(Range.class);
		mDiffRanges = EnumSet.noneOf(Range.class);
		mChanModes = EnumSet.noneOf(AiChanMode.class);
		mScanOptions = EnumSet.noneOf(AiScanOption.class);
		mUnits = EnumSet.noneOf(AiUnit.class);
		mTriggerTypes = EnumSet.noneOf(TriggerType.class);
		mQueueTypes = EnumSet.noneOf(AiQueueType.class);
		mChanQueueLimitations = EnumSet.noneOf(AiChanQueueLimitation.class);
		mHasPacer = false;
		mHasTempChan = false;
		mHasExp = false;
		// Expansion info starts with start channel 0, so getExpInfo never returns null, even when
		// hasExp() is false.
		mExpInfo = new AiExpInfo(0);
	}

	void hasExp(boolean hasExp, int startExpChan) {
		mHasExp = hasExp;
		// Replaces the expansion info outright. Only the start channel is carried into the new
		// object.
		mExpInfo = new AiExpInfo(startExpChan);
	}
	
	public boolean hasExp() {
		return mHasExp;
	}

	public AiExpInfo getExpInfo() {
		return mExpInfo;
	}

	void setTotalNumChans(int numChans) {
		// Rebuilding the array discards modes and types added earlier. Call this before
		// setNumChans, addChanType and addTcType.
		mAiChanInfo = new AiChanInfo[numChans];
		
		for(int i=0; i < numChans; i++) {
			mAiChanInfo[i] = new AiChanInfo(i);
		}
	}

	/**
	 * Gets the number of analog input channels available.
	 */
	public int getTotalNumChans() {
		int numChans = 0;
		if(mAiChanInfo != null) {
			numChans = mAiChanInfo.length;
		}
		return numChans;
	}

	void setNumChans(AiChanMode chanMode, int count) {
		if(mAiChanInfo != null) {
			// Marks channels 0 to count-1. For example, 8 channels with setNumChans(DIFFERENTIAL,
			// 4) marks channels 0 to 3. A count above the channel total throws
			// ArrayIndexOutOfBoundsException.
			for(int i=0; i<count; i++) {
				mAiChanInfo[i].addChanMode(chanMode);
			}
		}
	}

	/**
	 * Gets the number of analog input channels that support the specified
	 * channel mode.
	 * 
	 * @param chanMode
	 *            The channel mode for the requested number of channels
	 */
	public int getNumChans(AiChanMode chanMode) {
		int count = 0;

		if(mAiChanInfo != null) {
			for(int i=0; i<mAiChanInfo.length; i++) {
				// A channel counts once if its mode set contains the mode, so adding a mode twice
				// does not inflate the count.
				if(mAiChanInfo[i].getChanModes().contains(chanMode)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Gets the number of analog input channels that support the specified
	 * channel type.
	 * 
	 * @param chanType
	 *            The channel type for the requested number of channels
	 */
	public int getNumChans(AiChanType chanType) {
		int count = 0;
		
		if(mAiChanInfo != null) {
			for(int i=0; i<mAiChanInfo.length; i++) {
				if(mAiChanInfo[i].getChanTypes().contains(chanType)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Sets the analog input resolution
	 */
	void setResolution(int resolution) {
		mResolution = resolution;
	}

	/**
	 * Gets the analog input resolution
	 */
	public int getResolution() {
		return mResolution;
	}

	/**
	 * Sets the minimum sampling rate
	 */
	void setMinScanRate(double minRate) {
		mMinScanRate = minRate;
	}

	/**
	 * Gets the minimum sampling rate
	 */
	public double getMinScanRate() {
		return mMinScanRate;
	}

	/**
	 * Sets the maximum sampling rate
	 */
	void setMaxScanRate(double maxRate) {
		mMaxScanRate = maxRate;
	}

	/**
	 * Gets the maximum sampling rate.
	 */
	public double getMaxScanRate() {
		return mMaxScanRate;
	}

	/**
	 * Sets the maximum throughput
	 */
	void setMaxThroughput(double maxThroughput) {
		mMaxThroughput = maxThroughput;
	}

	/**
	 * Gets the maximum throughput.
	 */
	public double getMaxThroughput() {
		return mMaxThroughput;
	}

	/**
	 * Sets the maximum burst mode throughput
	 */
	void setMaxBurstThroughput(double maxThroughput) {
		mMaxBurstThroughput = maxThroughput;
	}

	/**
	 * Gets the maximum burst mode throughput.
	 */
	public double getMaxBurstThroughput() {
		return mMaxBurstThroughput;
	}

	/**
	 * Sets the maximum burst mode sampling rate
	 */
	void setMaxBurstRate(double maxRate) {
		mMaxBurstRate = maxRate;
	}

	/**
	 * Gets the maximum burst mode sampling rate.
	 */
	public double getMaxBurstRate() {
		return mMaxBurstRate;
	}

	/**
	 * Sets the size of the analog input FIFO buffer, in samples
	 */
	void setFifoSize(int size) {
		mFifoSize = size;
	}

	/**
	 * Gets the size of the analog input FIFO buffer, in samples.
	 */
	public int getFifoSize() {
		return mFifoSize;
	}

	/**
	 * Sets the analog input options
	 */
	void setScanOptions(EnumSet<AiScanOption> Options) {
		// Replaces the set, unlike setChanModes, setUnits and setTriggerTypes, which merge into
		// the existing set.
		mScanOptions = Options;
	}

	/**
	 * Gets the analog input options.
	 */
	public EnumSet<AiScanOption> getScanOptions() {
		return mScanOptions;
	}

	/**
	 * Adds a supported range for an analog input channel mode
	 */
	void addRange(AiChanMode chanMode, Range range) {
		// Modes other than SINGLE_ENDED and DIFFERENTIAL are ignored.
		if(chanMode == AiChanMode.SINGLE_ENDED) {
			mSERanges.add(range);
		} else if(chanMode == AiChanMode.DIFFERENTIAL) {
			mDiffRanges.add(range);
		}
	}

	/**
	 * Gets the ranges supported for the specified channel mode
	 */
	public EnumSet<Range> getRanges(AiChanMode chanMode) {
		// Any other mode gets an empty set. The stored sets are cloned, so changing the result
		// does not alter this object.
		EnumSet<Range> ranges = EnumSet.noneOf(Range.class);

		if(chanMode == AiChanMode.SINGLE_ENDED) {
			ranges = mSERanges.clone();
		} else if(chanMode == AiChanMode.DIFFERENTIAL) {
			ranges = mDiffRanges.clone();
         }
		return ranges;
	}

	void setChanModes(EnumSet<AiChanMode> chanModes) {
		// addAll merges, so repeated calls accumulate modes and never remove any.
		mChanModes.addAll(chanModes);
	}

	/**
	 * Gets the mode(s) of the analog input channels
	 */
	public EnumSet<AiChanMode> getChanModes() {
		return mChanModes.clone();
	}

	void setUnits(EnumSet<AiUnit> units) {
		mUnits.addAll(units);
	}

	/**
	 * Gets the supported analog input units.
	 */
	public EnumSet<AiUnit> getUnits() {
		return mUnits.clone();
	}

	void setTriggerTypes(EnumSet<TriggerType> triggerTypes) {
		mTriggerTypes.addAll(triggerTypes);
	}

	/**
	 * Gets the list of trigger types supported by the subsystem
	 */
	public EnumSet<TriggerType> getTriggerTypes() {
		return mTriggerTypes.clone();
	}

	/**
	 * Gets the list of trigger types of the specified source type supported by
	 * the subsystem
	 */
	public EnumSet<TriggerType> getTriggerTypes(TriggerSourceType triggerSource) {
		EnumSet<TriggerType> triggerTypes = EnumSet.noneOf(TriggerType.class);

		// Filters the stored trigger types by source type. If none match, the result is an empty
		// set.
		for(TriggerType triggerType : mTriggerTypes) {
			if(triggerType.getSourceType() == triggerSource) {
				triggerTypes.add(triggerType);
			}
		}

		return triggerTypes;
	}

	/**
	 * Set the maximum number of elements in gain/channel queue
	 */
	void setMaxQueueLength(AiChanMode chanMode, int length) {
		// Any other mode leaves both lengths unchanged, and the getter returns 0 for it.
		if(chanMode == AiChanMode.SINGLE_ENDED) {
			mMaxQueueLengthSE = length;
		} else if(chanMode == AiChanMode.DIFFERENTIAL) {
			mMaxQueueLengthDiff = length;
		}
	}

	/**
	 * Returns the maximum number of elements in gain/channel queue
	 * 
	 * @param chanMode
	 *            Channel mode
	 * @return int max queue length
	 */
	public int getMaxQueueLength(AiChanMode chanMode) {
		int length = 0;
		if(chanMode == AiChanMode.SINGLE_ENDED) {
			length = mMaxQueueLengthSE;
		} else if(chanMode == AiChanMode.DIFFERENTIAL) {
			length = mMaxQueueLengthDiff;
		}
		return length;
	}

	/**
	 * Sets the list of queue types supported by the subsystem.
	 * 
	 * @param types
	 *            the supported queue types
	 */
	void setQueueTypes(EnumSet<AiQueueType> types) {
		// Replaces the set rather than merging. getQueueTypes returns a clone of whatever was last
		// set.
		mQueueTypes = types;
	}

	public EnumSet<AiQueueType> getQueueTypes() {
		return mQueueTypes.clone();
	}

	/**
	 * Sets the list of queue type limitations for analog input channels.
	 * 
	 * @param limitations
	 */
	void setChanQueueLimitations(EnumSet<AiChanQueueLimitation> limitations) {
		mChanQueueLimitations = limitations;
	}

	public EnumSet<AiChanQueueLimitation> getChanQueueLimitations() {
		return mChanQueueLimitations.clone();
	}

	/**
	 * Gets a flag indicating whether or not the specified I/O subsystem
	 * contains an internal pacer or an internal counter clock source.
	 */
	public boolean hasPacer() {
		return mHasPacer;
	}

	void hasPacer(boolean hasPacer) {
		this.mHasPacer = hasPacer;
	}

	/**
	 * Gets a flag indicating whether or not the specified I/O subsystem
	 * contains temperature channels.
	 */
	public boolean hasTempChan() {
		return mHasTempChan;
	}

	void hasTempChan(boolean hasTempChan) {
		this.mHasTempChan = hasTempChan;
	}

	void addChanType(int firstChan, int lastChan, AiChanType chanType) {
		if(mAiChanInfo != null) {
			// The range is inclusive at both ends, so lastChan must be below the channel total or
			// the loop throws.
			for(int i=firstChan; i<=lastChan; i++) {
				mAiChanInfo[i].addChanType(chanType);
			}
		}
	}

	/**
	 * Gets the channel specific info object
	 * 
	 * @param chanNum the device relative channel number
	 * @return AiChanInfo channel specific info object or null if the channel number is too large.
	 */
	public AiChanInfo getChanInfo(int chanNum) {
		AiChanInfo chanInfo = null;
		
		if(mAiChanInfo != null) {
			// A channel number at or beyond the channel total gives null instead of throwing.
			if(chanNum < mAiChanInfo.length) {
				chanInfo = mAiChanInfo[chanNum];
			}
		}

		return chanInfo;
	}

	void addTcType(int firstChan, int lastChan, TcType tcType) {
		if(mAiChanInfo != null) {
			for(int i=firstChan; i<=lastChan; i++) {
				// Adds the type to each channel's thermocouple info, firstChan through lastChan
				// inclusive.
				mAiChanInfo[i].getTcInfo().addTcType(tcType);
			}
		}
	}

}
