package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Sends bulk-out data for an output scan through a fixed pool of 32 requests, taking the samples
 * from the caller's per-port buffer interleaved by port. The output twin of UsbTransferIn;
 * completions are routed back to RequestCompletionRoutine.
 */
class UsbTransferOut implements RequestCompletion
{
    private final int MAX_REQUEST_COUNT = 32;

    private UsbDaqDevice mUsbDaqDevice;
    private McUsbRequest[] mRequests;
    private int[] mRequestSampleCount;
    private long[][] mDataBuffer;
    private int mChanCount = 1;	// no division by zero before the first scan
    private int mSamplePerChanCount;
    private int mSampleSize;
    private boolean mRecycle;
    private boolean mResubmit;
    private int mStageSize;
    private int mReadLocationChan;
    private int mReadLocationSample;
    private long mSamplesQueued;
    private long mTotalSamplesTransfered;
    private int mNumOfRequestsPending;
    private int mTransferStatus;
    private boolean mRetrieveScanStatus;

    UsbTransferOut(UsbDaqDevice usbDaqDevice)
    {
        mUsbDaqDevice = usbDaqDevice;
        mRequests = new McUsbRequest[MAX_REQUEST_COUNT];
        mRequestSampleCount = new int[MAX_REQUEST_COUNT];

        for (int i = 0; i < MAX_REQUEST_COUNT; i++)
        {
            mRequests[i] = new McUsbRequest();
            // Requests are bound to the connection and endpoint present at construction; a new
            // connection needs a new UsbTransferOut.
            mRequests[i].initialize(mUsbDaqDevice.getUsbDeviceConnection(), mUsbDaqDevice.getBulkOutEndpoint());
            // The transfer thread hands a completed request back to this object through its client
            // data.
            mRequests[i].setClientData(this);
            // The index ties a completion to its entry in mRequestSampleCount.
            mRequests[i].setIndex(i);
        }
    }

    /**
     * dataBuffer is indexed [channel][sample]; each of chanCount rows needs at least
     * totalSamplePerChanCount samples.
     */
    void setScanInfo(int chanCount, int totalSamplePerChanCount, int sampleSize, boolean recycle, long[][] dataBuffer)
    {
        mChanCount = chanCount;
        mSamplePerChanCount = totalSamplePerChanCount;
        mSampleSize = sampleSize;
        mRecycle = recycle;
        mDataBuffer = dataBuffer;
    }

    synchronized void initializeTransfers(int stageSize)
    {
        // Capped at McUsbRequest.MAX_STAGE_SIZE bytes per request.
        mStageSize = (stageSize > McUsbRequest.MAX_STAGE_SIZE) ? McUsbRequest.MAX_STAGE_SIZE : stageSize;
        mReadLocationChan = 0;
        mReadLocationSample = 0;
        mSamplesQueued = 0;
        mTotalSamplesTransfered = 0;
        mResubmit = true;
        mRetrieveScanStatus = true;
        // 1 while requests are in flight, 0 once all are retired or Stop runs. The queue loop
        // below adds to mNumOfRequestsPending, which must already be 0.
        mTransferStatus = 1;

        // Up to 32 stages go out at once; further stages are queued from completions.
        for (int i = 0; i < MAX_REQUEST_COUNT && queueRequest(mRequests[i]); i++)
            mNumOfRequestsPending++;

        ULLog.d("Xfer Out", "StageSize = " + mStageSize);
    }

    /**
     * Fills the request with the next stage of samples and queues it. A finite scan queues nothing
     * once every sample has been sent; a recycled one wraps back to sample 0.
     */
    private boolean queueRequest(McUsbRequest request)
    {
        ByteBuffer buffer = request.getBuffer();
        ((Buffer) buffer).clear();
        int count = 0;

        // Fills until the next sample would overrun the stage or a finite scan has queued all
        // samples. 2-byte samples in a 64-byte stage give 32 per request; a stage smaller than one
        // sample queues nothing.
        while (buffer.position() + mSampleSize <= mStageSize
                && (mRecycle || mSamplesQueued < (long) mChanCount * mSamplePerChanCount))
        {
            // Interleaved order: for each sample index, one value per channel in channel order.
            long value = mDataBuffer[mReadLocationChan][mReadLocationSample];
            for (int i = 0; i < mSampleSize; i++)
                buffer.put((byte) (value >> (8 * i)));
            count++;
            mSamplesQueued++;

            if (++mReadLocationChan == mChanCount)
            {
                mReadLocationChan = 0;
                // In a finite scan the while condition ends the stage before this wrap is used.
                if (++mReadLocationSample == mSamplePerChanCount)
                    mReadLocationSample = 0;
            }
        }

        // An empty stage is not queued; the caller then retires the request.
        if (count == 0)
            return false;

        mRequestSampleCount[request.getIndex()] = count;
        int length = buffer.position();
        ((Buffer) buffer).rewind();
        // A failed queue returns false, so the request is retired as well.
        return request.queue(buffer, length);
    }

    /**
     * Synchronized with Stop, like the input twin.
     */
    @Override
    public synchronized void RequestCompletionRoutine(McUsbRequest request)
    {
        mRetrieveScanStatus = false;
        // Counted before queueRequest refills the request and overwrites its sample count.
        mTotalSamplesTransfered += mRequestSampleCount[request.getIndex()];

        // Otherwise the request is retired. When none remain, the status drops to 0.
        if (!(mResubmit && mDataBuffer != null && queueRequest(request)))
        {
            mNumOfRequestsPending--;
            ULLog.d("Xfer Out", "mNumOfRequestsPending = " + mNumOfRequestsPending);
        }

        if (mNumOfRequestsPending == 0)
            mTransferStatus = 0;
    }

    /**
     * Every slot in the pool is cancelled and closed, whether queued or not.
     */
    void CancelAndCloseRequests()
    {
        for (int i = 0; i < MAX_REQUEST_COUNT; i++)
        {
            // Each slot is closed after cancel, so the pool cannot be queued again.
            mRequests[i].cancel();
            mRequests[i].close();
        }
    }

    Status getStatus()
    {
        Status status = new Status();
        int count = getTotalSamplePerChanTransfered();
        status.currentStatus = mTransferStatus;
        // The mask keeps the count non-negative after the int cast wraps.
        status.currentCount = count & 0x7fffffff;
        // Position within the buffer of the last sample sent: 250 sent with 100 per channel gives
        // 49.
        status.currentIndex = (count == 0) ? -1 : (count - 1) % mSamplePerChanCount;
        return status;
    }

    /**
     * In-flight requests are not cancelled here; they complete and are retired.
     */
    synchronized void Stop()
    {
        mResubmit = false;
        // With no data buffer, later completions retire their requests instead of refilling them.
        mDataBuffer = null;
        mTransferStatus = 0;
    }

    int getTotalSamplePerChanTransfered()
    {return (int) (mTotalSamplesTransfered / mChanCount);}

    int getNumberOfRequestsPending()
    {return mNumOfRequestsPending;}

    boolean recycleMode()
    {return mRecycle;}

    void RetrieveScanStatus(boolean flag)
    {mRetrieveScanStatus = flag;}

    boolean RetrieveScanStatus()
    {return mRetrieveScanStatus;}

    void stopResubmitingRequests()
    {mResubmit = false;}
}
