package com.ixronix.ul;

/**
 * Thermocouple configuration of one analog input channel. To get an instance call
 * AiChanConfig.getTcConfig().
 */
public class TcConfig {
	private Ai_Module mAiModule;
	private int mChanNum;
	private boolean mExp;

	TcConfig(Ai_Module aiModule, int chanNum, boolean exp) {
		mAiModule = aiModule;
		mChanNum = chanNum;
		mExp = exp;
	}

	/** Expansion channels are numbered from the expansion's first device channel. */
	private int getDevChan() {
		// Example: channel 2 on an expansion that starts at device channel 8 becomes device
		// channel 10.
		return mExp ? mChanNum + mAiModule.getInfo().getExpInfo().getStartExpChan() : mChanNum;
	}

	/**
	 * Sets the thermocouple type of the channel.
	 * @throws ULException
	 */
	public void setTcType(TcType tcType) throws ULException {
		// The connection is checked before the module is touched, so a disconnected device fails
		// with a ULException.
		mAiModule.daqDev().checkConnection();

		mAiModule.setChanTcType(getDevChan(), tcType);
	}

	/**
	 * Gets the thermocouple type of the channel.
	 * @throws ULException
	 */
	public TcType getTcType() throws ULException {
		mAiModule.daqDev().checkConnection();

		return mAiModule.getChanTcType(getDevChan());
	}
}
