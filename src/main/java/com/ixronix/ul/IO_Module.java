package com.ixronix.ul;

import android.content.Context;

/**
 * Base of every module: the owning device and the scan state. The hooks do nothing, or throw
 * BADDEVICETYPE, unless a module overrides them.
 */
class IO_Module
{
	protected DaqDevice mDaqDevice;

	/** 0 = idle, 1 = running */
	private int mScanState = 0;
	private double mActualScanRate = 0.0;

	IO_Module(DaqDevice daqDevice)
	{
		mDaqDevice = daqDevice;
	}

	DaqDevice daqDev()
	{
		return mDaqDevice;
	}

	Context getAppContext()
	{
		return mDaqDevice.getAppContext();
	}

	IODevice getDev()
	{
		// Null unless a module overrides it, so callers must handle null; the same holds for
		// getInfo and getConfig.
		return null;
	}

	Object getInfo()
	{
		return null;
	}

	Object getConfig()
	{
		return null;
	}

	void setScanState(int state)
	{
		mScanState = state;
	}

	int getScanState()
	{
		return mScanState;
	}

	void setActualScanRate(double rate)
	{
		mActualScanRate = rate;
	}

	double actualScanRate()
	{
		return mActualScanRate;
	}

	Status getStatus(FunctionType funcType) throws ULException
	{
		// Modules without background scans report BADDEVICETYPE instead of a status.
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void stopBackground() throws ULException
	{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	/**
	 * Polled by StatusTimerTask while a background scan runs.
	 */
	ErrorInfo checkScanStatus(ScanDirection scanDirection)
	{
		// The default reports no error, so polling a module without scans changes nothing.
		return ErrorInfo.NOERROR;
	}

	/** Runs on every connect. */
	void initialize()
	{
	}

	/** Reapplies the stored configuration. */
	void restore()
	{
	}

	/** Runs when the connection to the device is lost. */
	void reconfigure()
	{
	}
}
