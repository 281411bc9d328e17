package com.ixronix.ul;

/**
 * Analog input expansion information. To get an instance call AiInfo.getExpInfo().
 */
public class AiExpInfo {
	private int mStartExpChan;

	AiExpInfo(int startExpChan) {
		// Ai_UsbTc32 passes 32, its base channel count.
		mStartExpChan = startExpChan;
	}

	/**
	 * Gets the device channel number of the first expansion channel.
	 */
	public int getStartExpChan() {
		return mStartExpChan;
	}
}
