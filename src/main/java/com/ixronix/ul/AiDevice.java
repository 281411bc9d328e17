package com.ixronix.ul;

import java.util.EnumSet;

/**
 * This class provides access to AI functionality. This class should not be
 * instantiated directly by the user. To get a instance of this class the user
 * should call the DaqDevice.getAiDevice() method. Once this class has been
 * instantiated the user may make get the AI capabilities of the device and make
 * analog input calls as describe in the methods listed below.
 */
public class AiDevice extends IODevice
{

	private Ai_Module mAiModule = null;

	AiDevice(Ai_Module aiModule) {
		mAiModule = aiModule;
   }

	/**
	 * Gets the AiInfo object
	 */
	public AiInfo getInfo() {
		return mAiModule.getInfo();
	}

	/**
	 * Gets the AiConfig object
	 */
   public AiConfig getConfig() {
		return mAiModule.getConfig();
	}

	/**
	 * Reads an analog input value from an analog input channel.
	 * 
	 * @param chanNum
	 *            The A/D input channel to read
	 * @param chanMode
	 *            The channel mode
	 * @param range
	 *            The input voltage range
	 * @param units
	 *            The units to convert the read value to
	 * @return The analog input value read
	 * @throws ULException
	 */
	public double aIn(int chanNum, AiChanMode chanMode, Range range, AiUnit units)
	throws ULException {
		try {
			mAiModule.daqDev().checkConnection();
			return mAiModule.aIn(chanNum, chanMode, range, units);
		} catch (ULException e) {
			// fillInStackTrace records the stack at this point, so the rethrown exception shows
			// the public call rather than the frames inside the module.
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Initializes and starts an analog input scan.
	 * 
	 * This method reads one or more analog input channels. It can be used for a
	 * one-at-a-time acquisition by setting samplesPerChan = 1.
	 * 
	 * @param lowChan
	 *            The first A/D input channel to read
	 * @param highChan
	 *            The last A/D input channel to read
	 * @param chanMode
	 *            The channel mode
	 * @param range
	 *            The voltage range for the channel
	 * @param samplesPerChan
	 *            The total number of samples to be collected per channel
	 * @param rate
	 *            The requested scan rate
	 * @param options
	 *            The scan options {@link AiScanOption}
	 * @param units
	 *            The units to convert the read values to
	 * @param data
	 *            The data buffer for the scan.
	 * @throws ULException
	 */
	public double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range,
			int samplesPerChan, double rate, EnumSet<AiScanOption> options,
			AiUnit units, double[][] data)
	throws ULException {
		try {
			mAiModule.daqDev().checkConnection();

			// Arguments are validated before the scan starts, so bad arguments throw without any
			// scan being started.
			mAiModule.check_AInScan_Args(lowChan, highChan, chanMode, range, samplesPerChan, rate, options, data);

			// The returned double comes from the module's aInScan.
			return mAiModule.aInScan(lowChan, highChan, chanMode, range,
					samplesPerChan, rate, options, units, data);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Sends a load queue command to the specified device.
	 * 
	 * @param elements
	 *            The array of {@link AQueueElement} objects.
	 * @throws ULException
	 */
	public void aLoadQueue(AQueueElement[] elements) throws ULException {
		try {
			mAiModule.daqDev().checkConnection();

			mAiModule.aLoadQueue(elements);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Sets the trigger configuration of this AiDevice.
	 * 
	 * @param triggerType
	 *            The trigger type.
	 * @param channel
	 *            The trigger channel.
	 * @param lowThreshold
	 *            The lower trigger threshold value.
	 * @param highThreshold
	 *            The upper trigger threshold value.
	 * @param thresholdUnits
	 *            The units of the threshold values.
	 * @param retriggerCount
	 *            Auto-rearm trigger count.
	 * @throws ULException
	 */
	public void setTrigger(TriggerType triggerType, int channel,
			double lowThreshold, double highThreshold, ThresholdUnit thresholdUnits, long retriggerCount )
	throws ULException {
		try {
			mAiModule.daqDev().checkConnection();

			// The module takes the channel before the trigger type, the reverse of this method's
			// parameter order. Keep the order when editing.
			mAiModule.setTrigger(channel, triggerType, lowThreshold, highThreshold,
				thresholdUnits, retriggerCount);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Gets the current status of the analog input subsystem.
	 * 
	 * @throws ULException
	 */
	public Status getStatus() throws ULException {
		// Unlike the other methods, this does not throw when the device is disconnected. It still
		// returns the module's status, with errorInfo replaced by DEVNOTCONNECTED, so callers can
		// keep polling after a disconnect.
		Status status = mAiModule.getStatus();
		if(!mAiModule.daqDev().isConnected()) {
			status.errorInfo = ErrorInfo.DEVNOTCONNECTED;
		}
		return status;
	}

	/**
	 * Stops a background data collection for the subsystem.
	 * 
	 * @throws ULException
	 */
	public void stopBackground() throws ULException {
		// Stopping requires a connection. A disconnected device throws here and the module's stop
		// is not reached.
		mAiModule.daqDev().checkConnection();

		mAiModule.stopBackground();
	}

	/**
	 * Reads a temperature value from a analog input channel, using the default options.
	 * @param channel Input channel to read from. 
	 * @param scale The temperature scale to use. See {@link TempScale}
	 * @return The temperature value.
	 * @throws ULException A UL exception is thrown if an error occurs.
	 */
	public double tIn(int channel, TempScale scale) throws ULException 
	{
		try 
		{
			mAiModule.daqDev().checkConnection();

			// The two-argument form leaves option selection to the module. The three-argument form
			// passes the caller's options through.
			return mAiModule.tIn(channel, scale);
		} catch(ULException ex) 
		{
			ex.fillInStackTrace();
			throw ex;
		}
	}

	/**
	 * Reads a temperature value from a analog input channel, using specified options.
	 * @param channel Input channel to read from. 
	 * @param scale The temperature scale to use. See {@link TempScale}
	 * @param options {@link TempOption}
	 * @return The temperature value.
	 * @throws ULException A UL exception is thrown if an error occurs.
	 */
	public double tIn(int channel, TempScale scale, EnumSet<TempOption> options) throws ULException 
	{
		try 
		{
			mAiModule.daqDev().checkConnection();

			return mAiModule.tIn(channel, scale, options);
		} catch(ULException ex) 
		{
			ex.fillInStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Scans thermocouple inputs and stores the data in the input array.
	 * @param lowChan Lowest thermocouple input channel in a sequential range of analog input channels.
	 * @param highChan High thermocouple input channel in a sequential range of analog inputs.
	 * @param scale The temperature scale to use.
	 * @param options {@link TempOption}
	 * @param data The array that receives the data values.
	 * @throws ULException
	 */
	public void tInScan(int lowChan, int highChan, TempScale scale, EnumSet<TempOption> options, double[] data) throws ULException
	{
		try 
		{
			mAiModule.daqDev().checkConnection();

			// Results go into the caller's data array. This method returns nothing itself.
			mAiModule.tInScan(lowChan, highChan, scale, options, data);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

}
