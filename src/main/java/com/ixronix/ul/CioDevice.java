package com.ixronix.ul;

/**
 * This class provides access to the counters. Users should not instantiate it; they get it from
 * DaqDevice.getCioDevice() and then read, load and clear the counters with the methods below.
 */
public class CioDevice extends IODevice
{

	/**
	 * Set once by the constructor; every counter call goes through this module.
	 */
	private Cio_Module mCioModule = null;

	CioDevice(Cio_Module cioModule) {
		mCioModule = cioModule;
	}

	/**
	 * Gets the CioInfo object
	 */
	public CioInfo getInfo() {
		return mCioModule.getInfo();
	}

	/**
	 * Gets the CioConfig object
	 */
	public CioConfig getConfig() {
		return mCioModule.getConfig();
	}

	/**
	 * Reads a counter.
	 *
	 * @param counterNum
	 *            The counter to read
	 * @return The count
	 * @throws ULException
	 */
	public long cIn(int counterNum) throws ULException {
		try {
			// Checked first, so a disconnected device fails with DEVNOTCONNECTED before the module
			// is called.
			mCioModule.daqDev().checkConnection();
			return mCioModule.cIn(counterNum);
		} catch (ULException e) {
			// Resets the stack trace to this point, so it starts at the public call and not inside
			// the module.
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Loads a value into a counter.
	 *
	 * @param counterNum
	 *            The counter to load
	 * @param loadValue
	 *            The value to load
	 * @throws ULException
	 */
	public void cLoad(int counterNum, long loadValue) throws ULException {
		try {
			// Same connection check and rethrow as cIn.
			mCioModule.daqDev().checkConnection();
			mCioModule.cLoad(counterNum, loadValue);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}

	/**
	 * Clears a counter.
	 *
	 * @param counterNum
	 *            The counter to clear
	 * @throws ULException
	 */
	public void cClear(int counterNum) throws ULException {
		try {
			mCioModule.daqDev().checkConnection();
			mCioModule.cClear(counterNum);
		} catch (ULException e) {
			e.fillInStackTrace();
			throw e;
		}
	}
}
