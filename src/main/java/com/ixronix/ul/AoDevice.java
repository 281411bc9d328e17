package com.ixronix.ul;

import java.util.EnumSet;

/**
 * This class provides access to AO functionality. Users should not instantiate it; they get it
 * from DaqDevice.getAoDevice() and then read the AO capabilities and write analog outputs with the
 * methods below.
 */
public class AoDevice extends IODevice
{

	/**
	 * Set once by the constructor, and every call below delegates to it.
	 */
	private Ao_Module mAoModule = null;

	/**
	 * Package-private, so only the library creates AoDevice objects.
	 */
	AoDevice(Ao_Module aoModule) {
		mAoModule = aoModule;
	}

	/**
	 * Gets the AoInfo object
	 */
	public AoInfo getInfo() {
		return mAoModule.getInfo();
	}

	/**
	 * Gets the AoConfig object
	 */
	public AoConfig getConfig() {
		return mAoModule.getConfig();
	}

	/**
	 * Writes a value to an analog output channel.
	 *
	 * @param channel
	 *            The D/A output channel
	 * @param range
	 *            The output range
	 * @param units
	 *            The units of value
	 * @param value
	 *            The value to write
	 * @throws ULException
	 */
	public void aOut(int channel, Range range, AoUnit units, double value) throws ULException {
		try {
			// The connection is checked before any module call that talks to the device.
			mAoModule.daqDev().checkConnection();
			mAoModule.aOut(channel, range, units, value);
		} catch (ULException e) {
			// fillInStackTrace re-records the trace from this frame. The rethrown exception then
			// shows the public call rather than the module internals.
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Starts a background analog output scan of data[channel - lowChan][sample].
	 *
	 * @param lowChan
	 *            The first D/A output channel
	 * @param highChan
	 *            The last D/A output channel
	 * @param range
	 *            The output range
	 * @param samplesPerChan
	 *            The number of samples to output per channel
	 * @param rate
	 *            The requested rate per channel
	 * @param options
	 *            The scan options {@link AoScanOption}
	 * @param units
	 *            The units of the data
	 * @param data
	 *            The data to output, one row per channel
	 * @return The actual scan rate
	 * @throws ULException
	 */
	public double aOutScan(int lowChan, int highChan, Range range, int samplesPerChan, double rate,
			EnumSet<AoScanOption> options, AoUnit units, double[][] data)
	throws ULException {
		try {
			mAoModule.daqDev().checkConnection();

			// Ao_Usb26xx.aOutScan relies on this check. Without checking, it indexes data per
			// channel and builds its channel mask from lowChan and highChan.
			mAoModule.check_AOutScan_Args(lowChan, highChan, range, samplesPerChan, rate, options, data);

			// The returned rate can differ from the requested one, because the pacer only divides
			// its clock by whole numbers.
			return mAoModule.aOutScan(lowChan, highChan, range, samplesPerChan, rate, options, units, data);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Sets the trigger configuration of the output scan.
	 *
	 * @throws ULException
	 */
	public void setTrigger(TriggerType triggerType, int channel,
			double lowThreshold, double highThreshold, ThresholdUnit thresholdUnits, long retriggerCount)
	throws ULException {
		try {
			mAoModule.daqDev().checkConnection();

			// The module takes the channel before the trigger type.
			mAoModule.setTrigger(channel, triggerType, lowThreshold, highThreshold,
				thresholdUnits, retriggerCount);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Gets the status of the analog output scan. When the device is disconnected, errorInfo is
	 * DEVNOTCONNECTED.
	 *
	 * @throws ULException
	 */
	public Status getStatus() throws ULException {
		// The module status is read even when disconnected, so counts stay available and only
		// errorInfo is overridden.
		Status status = mAoModule.getStatus();
		if(!mAoModule.daqDev().isConnected()) {
			status.errorInfo = ErrorInfo.DEVNOTCONNECTED;
		}
		return status;
	}

	/**
	 * Stops a running analog output scan.
	 *
	 * @throws ULException
	 */
	public void stopBackground() throws ULException {
		// Unlike the other calls, a ULException from here propagates without its trace being
		// refilled.
		mAoModule.daqDev().checkConnection();

		mAoModule.stopBackground();
	}

	/**
	 * Enables an alarm on a D/A channel.
	 *
	 * @throws ULException
	 */
	public void enableAlarm(int channel, AlarmType alarmType, AoAlarmSettings alarmSettings) throws ULException {
		try {
			mAoModule.daqDev().checkConnection();
			mAoModule.enableAlarm(channel, alarmType, alarmSettings);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Disables an alarm on a D/A channel.
	 *
	 * @throws ULException
	 */
	public void disableAlarm(int channel, AlarmType alarmType) throws ULException {
		try {
			mAoModule.daqDev().checkConnection();
			mAoModule.disableAlarm(channel, alarmType);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Gets the settings of an alarm on a D/A channel.
	 *
	 * @throws ULException
	 */
	public AoAlarmSettings getAlarmSettings(int channel, AlarmType alarmType) throws ULException {
		try {
			mAoModule.daqDev().checkConnection();
			return mAoModule.getAlarmSettings(channel, alarmType);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Returns true if the alarm is enabled on the D/A channel.
	 *
	 * @throws ULException
	 */
	public boolean isAlarmEnabled(int channel, AlarmType alarmType) throws ULException {
		try {
			mAoModule.daqDev().checkConnection();
			return mAoModule.isAlarmEnabled(channel, alarmType);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}
}
