package com.ixronix.ul;

/**
 * This class is used to perform per-channel analog input configuration tasks.
 * Users should not instantiate instances of this class directly. Instead to get
 * a instance of this class the user should call the AiDevice.getConfig() method
 * and then call the AiConfig.getChanConfig() method. Once this class has been
 * instantiated the user may set the per-channel configuration parameters as
 * described in the AiChanConfig methods.
 */
public class AiChanConfig
{
	private Ai_Module mAiModule = null;
	private int mChanNum;
	/**
	 * Fixed at construction. Every call through this object goes to this one channel, on the main
	 * or the expansion side.
	 */
	private boolean mExp;

	/**
	 * AiChanConfig constructor.
	 * 
	 * @param aiModule
	 *            The Ai object managing the subsystem. This object must
	 *            continue to exist for this AiChanConfig object to function. 
	 * @param chanNum
	 *            The channel (TC)
	 * @param exp
	 *            True to specify the expansion subsystem.
	 */
   AiChanConfig(Ai_Module aiModule, int chanNum, boolean exp) {
		mAiModule = aiModule;
		mChanNum = chanNum;
		mExp = exp;
	}

	/**
	 * Gets this instances channel number (TC).
	 */
	public int getChanNum() {
		return mChanNum;
	}

	/**
	 * Sets the type of the channel (TC)
	 * 
	 * @param chanType
	 *            the channel type
	 * @throws ULException
	 */
	public void setChanType(AiChanType chanType) throws ULException {
		// A disconnected device fails here, before the channel type is sent.
		mAiModule.daqDev().checkConnection();

		if(mExp) {
			mAiModule.setExpChanType(mChanNum, chanType);
		} else {
			mAiModule.setChanType(mChanNum, chanType);
		}		
	}

	/**
	 * Gets the type of the channel (TC).
	 * 
	 * @throws ULException
	 */
	public AiChanType getChanType() throws ULException {
		mAiModule.daqDev().checkConnection();

		// Reads the type from the same side, main or expansion, that setChanType writes to.
		return mExp ? mAiModule.getExpChanType(mChanNum) : mAiModule.getChanType(mChanNum);
	}

	/**
	 * Get the thermocouple configuration object that allows the user to configure parameters for a thermocouple channel.
	 */
	public TcConfig getTcConfig() {
		// A new TcConfig is built on each call with this object's module, channel and flag. No
		// connection check is made here.
		return new TcConfig(mAiModule, mChanNum, mExp);
	}
}
