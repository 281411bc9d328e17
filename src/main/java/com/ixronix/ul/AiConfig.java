package com.ixronix.ul;

/**
 * Gives access to the analog input configuration. Users should not instantiate this class; to get
 * an instance call AiDevice.getConfig().
 */
public class AiConfig {
	private Ai_Module mAiModule;

	AiConfig(Ai_Module aiModule) {
		mAiModule = aiModule;
	}

	/**
	 * Gets the calibration configuration of the AI subsystem.
	 */
	public AiCalConfig getCalConfig() {
		// A new object per call, bound to the module; false selects the base subsystem, true the
		// expansion.
		return new AiCalConfig(mAiModule, false);
	}

	/**
	 * Gets the calibration configuration of the expansion's AI subsystem.
	 */
	public AiCalConfig getExpCalConfig() {
		return new AiCalConfig(mAiModule, true);
	}

	/**
	 * Gets the configuration of a channel.
	 */
	public AiChanConfig getChanConfig(int chanNum) {
		return new AiChanConfig(mAiModule, chanNum, false);
	}

	/**
	 * Gets the configuration of an expansion channel; chanNum counts from the first expansion
	 * channel.
	 */
	public AiChanConfig getExpChanConfig(int chanNum) {
		return new AiChanConfig(mAiModule, chanNum, true);
	}

	/**
	 * Enables or disables the internal pacer output.
	 * @throws ULException
	 */
	public void enableInternalPacerOutput(boolean enable) throws ULException {
		// The connection is checked first, so a lost device is reported before the module call.
		mAiModule.daqDev().checkConnection();

		mAiModule.enableInternalPacerOutput(enable);
	}

	/**
	 * @throws ULException
	 */
	public boolean isInternalPacerOutputEnabled() throws ULException {
		mAiModule.daqDev().checkConnection();

		return mAiModule.isInternalPacerOutputEnabled();
	}

	/**
	 * Enables or disables open thermocouple detection.
	 * @throws ULException
	 */
	public void enableOpenTcDetection(boolean enable) throws ULException {
		mAiModule.daqDev().checkConnection();

		mAiModule.enableOpenTcDetection(enable);
	}

	/**
	 * @throws ULException
	 */
	public boolean isOpenTcDetectionEnabled() throws ULException {
		mAiModule.daqDev().checkConnection();

		return mAiModule.isOpenTcDetectionEnabled();
	}
}
