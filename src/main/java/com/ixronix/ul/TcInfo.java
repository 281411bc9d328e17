package com.ixronix.ul;

import java.util.EnumSet;

/**
 * Thermocouple information of an analog input channel. To get an instance call
 * AiChanInfo.getTcInfo().
 */
public class TcInfo {
	private EnumSet<TcType> mTcTypes = EnumSet.noneOf(TcType.class);

	TcInfo() {
	}

	void addTcType(TcType tcType) {
		mTcTypes.add(tcType);
	}

	/**
	 * Gets the thermocouple types supported by the channel.
	 */
	public EnumSet<TcType> getTcTypes() {
		// Returns a copy of the set, so callers cannot change the channel's supported types.
		return mTcTypes.clone();
	}
}
