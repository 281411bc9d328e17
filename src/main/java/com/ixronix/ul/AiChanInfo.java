package com.ixronix.ul;

import java.util.EnumSet;

/**
 * Analog input channel information. To get an instance call AiInfo.getChanInfo().
 */
public class AiChanInfo extends ChanInfo {
	/**
	 * Starts empty; only addChanMode, inside the package, fills it.
	 */
	private EnumSet<AiChanMode> mChanModes = EnumSet.noneOf(AiChanMode.class);
	private TcInfo mTcInfo = new TcInfo();

	AiChanInfo(int chanNum) {
		super(chanNum);
	}

	void addChanMode(AiChanMode chanMode) {
		mChanModes.add(chanMode);
	}

	/**
	 * Gets the channel modes supported by this channel.
	 */
	public EnumSet<AiChanMode> getChanModes() {
		// A copy, so callers cannot change the modes this channel reports.
		return mChanModes.clone();
	}

	/**
	 * Gets the thermocouple information of this channel.
	 */
	public TcInfo getTcInfo() {
		return mTcInfo;
	}
}
