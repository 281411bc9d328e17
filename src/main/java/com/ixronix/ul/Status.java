package com.ixronix.ul;

/**
 * Status of a background operation.
 */
public class Status
{
	/** 0 = idle, 1 = running */
	public int currentStatus = 0;
	/** Samples per channel transferred so far */
	public int currentCount = 0;
	/** Index of the last sample written to the data array, -1 = none */
	public int currentIndex = -1;
	/**
	 * NOERROR unless the scan failed; DioDevice.getStatus sets DEVNOTCONNECTED after a disconnect.
	 */
	public ErrorInfo errorInfo = ErrorInfo.NOERROR;

	public Status()
	{
	}
}
