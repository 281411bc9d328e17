/*
 * Runs a loop that repeatedly does a blocking bulk-in USB transfer into one reusable little-endian
 * buffer and passes each buffer and byte count to a completion callback. terminateTransfer sets a
 * volatile flag that is checked only between transfers, so stopping waits for the current transfer
 * to return or time out. getStatus reports 1 while looping and 0 after run ends.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class BulkInSyncTransferThread extends Thread
{
	public static final int MAX_STAGE_SIZE = (16 * 1024);
	
	private ByteBuffer mBuffer;
	private UsbDaqDevice mUsbDaqDevice = null;
	private BulkInSyncRequestCompletion mBulkInRequestCompletion = null;
	private volatile int mTransferStatus = 0;
	private volatile boolean mTerminateTransfer;
	private int mStageSize;
	private int mTransferTimeout;
	
	public BulkInSyncTransferThread(UsbDaqDevice usbDaqDevice, BulkInSyncRequestCompletion requestCompletion,
			int stageSize, int timeoutMilliSeconds)
	{
		mUsbDaqDevice = usbDaqDevice;
		mBulkInRequestCompletion = requestCompletion;
		mTerminateTransfer = false;
		mStageSize = stageSize;
		mTransferTimeout = timeoutMilliSeconds;
		// Larger requests are capped, so the buffer and each transfer are at most 16384 bytes; for
		// example, 20000 becomes 16384.
		if (mStageSize > MAX_STAGE_SIZE)
			mStageSize = MAX_STAGE_SIZE;
		mBuffer = ByteBuffer.allocate(mStageSize);
		mBuffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
	}
	
	
	public void terminateTransfer()
	{
		mTerminateTransfer = true;
	}
	
	int getStatus()
	{
		return mTransferStatus;
	}
	
	public void run()
	{
		int count;
		if (mUsbDaqDevice != null)
		{
			while (mTerminateTransfer == false)
			{
				mTransferStatus = 1;
				mBuffer.rewind();
				count = mUsbDaqDevice.getUsbDeviceConnection().bulkTransfer(mUsbDaqDevice.getBulkInEndpoint(),
						mBuffer.array(), mStageSize, mTransferTimeout);
				// The buffer is reused, so the callback must consume its data before returning,
				// because the next pass overwrites it.
				if (mBulkInRequestCompletion != null)
					mBulkInRequestCompletion.BulkInRequestCompletionRoutine(mBuffer, count);
			}
		}
		mTransferStatus = 0;
	}

}
