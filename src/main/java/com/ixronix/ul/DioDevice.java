package com.ixronix.ul;

import java.util.BitSet;
import java.util.EnumSet;

/**
 * This class provides access to digital I/O functionality. Users should not instantiate it; they
 * get it from DaqDevice.getDioDevice() and then configure, read and write the digital ports with
 * the methods below.
 */
public class DioDevice extends IODevice
{

	private Dio_Module mDioModule = null;

	DioDevice(Dio_Module dioModule) {
		mDioModule = dioModule;
	}

	/**
	 * Gets the DioInfo object
	 */
	public DioInfo getInfo() {
		return mDioModule.getInfo();
	}

	/**
	 * Gets the DioConfig object
	 */
	public DioConfig getConfig() {
		return mDioModule.getConfig();
	}

	/**
	 * Sets the direction of every bit of a port.
	 *
	 * @throws ULException
	 */
	public void dConfigPort(DigitalPortType portType, DigitalDirection direction) throws ULException {
		try {
			// The connection is checked first, so a disconnected device fails with a ULException
			// before the module is touched.
			mDioModule.daqDev().checkConnection();
			mDioModule.dConfigPort(portType, direction);
		} catch (ULException e) {
			// Resets the trace to this public method, so it shows the caller's path rather than
			// the module's inner calls; the other wrappers repeat this pattern.
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Sets the direction of one bit of a port.
	 *
	 * @throws ULException
	 */
	public void dConfigBit(DigitalPortType portType, int bitNum, DigitalDirection direction) throws ULException {
		try {
			mDioModule.daqDev().checkConnection();
			mDioModule.dConfigBit(portType, bitNum, direction);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Reads a digital port.
	 *
	 * @return The port value
	 * @throws ULException
	 */
	public long dIn(DigitalPortType portType) throws ULException {
		try {
			// The port value is a long, so a 32-bit port reads back unsigned.
			mDioModule.daqDev().checkConnection();
			return mDioModule.dIn(portType);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Writes a value to a digital port.
	 *
	 * @throws ULException
	 */
	public void dOut(DigitalPortType portType, long dataValue) throws ULException {
		try {
			mDioModule.daqDev().checkConnection();
			mDioModule.dOut(portType, dataValue);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Reads one bit of a digital port.
	 *
	 * @throws ULException
	 */
	public boolean dBitIn(DigitalPortType portType, int bitNum) throws ULException {
		try {
			mDioModule.daqDev().checkConnection();
			return mDioModule.dBitIn(portType, bitNum);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Writes one bit of a digital port.
	 *
	 * @throws ULException
	 */
	public void dBitOut(DigitalPortType portType, int bitNum, boolean bitValue) throws ULException {
		try {
			mDioModule.daqDev().checkConnection();
			mDioModule.dBitOut(portType, bitNum, bitValue);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Starts a background scan of the ports lowPort..highPort into data[port][sample].
	 *
	 * @return The actual scan rate
	 * @throws ULException
	 */
	public double dInScan(DigitalPortType lowPort, DigitalPortType highPort, int samplesPerPort, double rate,
			EnumSet<DioScanOption> options, long[][] data) throws ULException {
		try {
			mDioModule.daqDev().checkConnection();
			// Arguments are validated before dInScan is called, so the scan starts only with
			// arguments that passed the check.
			mDioModule.check_DInScan_Args(lowPort, highPort, samplesPerPort, rate, options, data);
			return mDioModule.dInScan(lowPort, highPort, samplesPerPort, rate, options, data);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Starts a background output scan of data[port][sample] to the ports lowPort..highPort.
	 *
	 * @return The actual scan rate
	 * @throws ULException
	 */
	public double dOutScan(DigitalPortType lowPort, DigitalPortType highPort, int samplesPerPort, double rate,
			EnumSet<DioScanOption> options, long[][] data) throws ULException {
		try {
			mDioModule.daqDev().checkConnection();
			// Same order as dInScan: validate every argument first, then start the output scan.
			mDioModule.check_DOutScan_Args(lowPort, highPort, samplesPerPort, rate, options, data);
			return mDioModule.dOutScan(lowPort, highPort, samplesPerPort, rate, options, data);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Sets the trigger of digital scans; pattern and mask are used by the pattern triggers.
	 *
	 * @throws ULException
	 */
	public void setTrigger(TriggerType triggerType, DigitalPortType trigPort, BitSet pattern, BitSet mask,
			long retriggerCount) throws ULException {
		try {
			mDioModule.daqDev().checkConnection();
			// pattern and mask are passed through unchecked here, and the module decides which
			// trigger types use them.
			mDioModule.setTrigger(triggerType, trigPort, pattern, mask, retriggerCount);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Gets the status of the input or output scan. When the device is disconnected, errorInfo is
	 * DEVNOTCONNECTED.
	 *
	 * @throws ULException
	 */
	public Status getStatus(ScanDirection direction) throws ULException {
		// There is no connection check here, so status stays readable after a disconnect; the
		// module's error is then replaced by DEVNOTCONNECTED.
		Status status = mDioModule.getStatus(direction);
		if(!mDioModule.daqDev().isConnected()) {
			status.errorInfo = ErrorInfo.DEVNOTCONNECTED;
		}
		return status;
	}

	/**
	 * Stops the input or output scan.
	 *
	 * @throws ULException
	 */
	public void stopBackground(ScanDirection direction) throws ULException {
		// Unlike the other methods, exceptions here propagate with their original stack trace.
		mDioModule.daqDev().checkConnection();

		mDioModule.stopBackground(direction);
	}

	/**
	 * Enables an alarm on a digital output port.
	 *
	 * @throws ULException
	 */
	public void enableAlarm(DigitalPortType portType, AlarmType alarmType, DoAlarmSettings alarmSettings) throws ULException {
		try {
			mDioModule.daqDev().checkConnection();
			mDioModule.enableAlarm(portType, alarmType, alarmSettings);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Disables an alarm on a digital output port.
	 *
	 * @throws ULException
	 */
	public void disableAlarm(DigitalPortType portType, AlarmType alarmType) throws ULException {
		try {
			mDioModule.daqDev().checkConnection();
			mDioModule.disableAlarm(portType, alarmType);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Gets the settings of an alarm on a digital output port.
	 *
	 * @throws ULException
	 */
	public DoAlarmSettings getAlarmSettings(DigitalPortType portType, AlarmType alarmType) throws ULException {
		try {
			mDioModule.daqDev().checkConnection();
			return mDioModule.getAlarmSettings(portType, alarmType);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Returns true if the alarm is enabled on the digital output port.
	 *
	 * @throws ULException
	 */
	public boolean isAlarmEnabled(DigitalPortType portType, AlarmType alarmType) throws ULException {
		try {
			mDioModule.daqDev().checkConnection();
			return mDioModule.isAlarmEnabled(portType, alarmType);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}
}
