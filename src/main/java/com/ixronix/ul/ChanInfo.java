package com.ixronix.ul;

import java.util.EnumSet;

/**
 * Channel-specific capability information: the channel number and its channel types.
 */
public class ChanInfo {
	private int mChanNum;
	/**
	 * Starts empty and is filled by addChanType; adding a type twice has no effect.
	 */
	private EnumSet<AiChanType> mChanTypes = EnumSet.noneOf(AiChanType.class);

	ChanInfo(int chanNum) {
		mChanNum = chanNum;
	}

	/**
	 * Gets the channel number.
	 */
	public int getChanNum() {
		return mChanNum;
	}

	void addChanType(AiChanType chanType) {
		mChanTypes.add(chanType);
	}

	/**
	 * Gets the types supported by this channel.
	 */
	public EnumSet<AiChanType> getChanTypes() {
		// Returns a copy, so callers cannot change this channel's types.
		return mChanTypes.clone();
	}
}
