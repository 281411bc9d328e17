/*
 * Turns bulk-in USB completions from a data acquisition device into samples stored per channel, in
 * either double arrays (optionally calibrated or scaled) or long arrays (raw counts). A caller
 * first calls one setScanInfo variant to fix the layout, conversion and event settings, then
 * initializeTransfers to queue a batch of requests from a pool of 32. Each finished request comes
 * back through RequestCompletionRoutine, which parses it into the shared write cursor, raises
 * data-available and end-of-scan events, and then either requeues the same request or retires it.
 * Stop and the stop flags end resubmission and parsing, and getStatus reports progress.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * Every pooled request carries this object as its client data, so all completions on the bulk-in
 * endpoint come back to RequestCompletionRoutine.
 */
class UsbTransferIn implements RequestCompletion
{
    private UsbDaqDevice mUsbDaqDevice = null;
    private McUsbRequest[] mRequests = null;
    /**
     * Indexed as [channel][sample]; the channel index changes fastest because incoming values are
     * interleaved one channel after another.
     */
    private double[][] mDataBuffer;
    private int mCurrentWriteLocationChan;
    private boolean mCalibrate;
    private boolean mScaleData;
    private boolean mResubmit;
    private boolean mRecycle;
    private Event_Module mEvent;
    /**
     * mAvailCount is the sample-per-channel step between data-available events, and mCurrentEvent
     * and mNextEvent bound the window that isDataAvailable tests.
     */
    private int mAvailCount = 0;
    EnumSet<DaqEventType> mEnabledEvents;
    private int mCurrentEvent = 0;
    private int mNextEvent = 0;
    private boolean mLongDataType = false;
    private long[][] mDataBuffer_Long;

    private final int MAX_REQUEST_COUNT = 32;
    private int mCurrentWriteLocationSample;
    private int mChanCount;
    private int mSamplePerChanCount;
    private int mSampleSize;
    private int mSampleBitness;
    /**
     * Counts the resubmissions still allowed after the first batch; continuous scans set it to 32
     * and never decrease it, so requeueing goes on until mResubmit is cleared.
     */
    private int mNumOfRequestsNeeded;
    private int mStageSize;
    private TransferMode mTransferMode;
    private CalCoef[] mCalCoefs;
    /**
     * Counts completed scans, meaning one value for every channel, and is masked to 31 bits
     * whenever it is reported.
     */
    private int mTotalSamplePerChanTransfered;
    /**
     * Row of the last completed scan in the data buffer, or -1 before any scan completes.
     */
    private int mCurrentIndex;
    /**
     * Increased for each request queued at start and decreased each time a completion is not
     * requeued.
     */
    private int mNumOfRequestsPending;
    /**
     * Set to 1 by initializeTransfers and back to 0 by Stop or when the last pending request
     * retires.
     */
    private int mTransferStatus;
    private boolean mXferStopped;
    private boolean mAllSamplesReceived;
    private boolean mRetrieveScanStatus;
    private int mFullScale;
    private AiChanMode mChanMode;

    /**
     * Builds all 32 requests up front, each bound to the device connection and bulk-in endpoint
     * and tagged with its pool index.
     */
    UsbTransferIn(UsbDaqDevice usbDaqDevice)
    {
        mUsbDaqDevice = usbDaqDevice;
        mRequests = new McUsbRequest[MAX_REQUEST_COUNT];
        mTransferStatus = 0;

        for (int i = 0; i < MAX_REQUEST_COUNT; i++)
        {
            mRequests[i] = new McUsbRequest();
            mRequests[i].initialize(mUsbDaqDevice.getUsbDeviceConnection(), mUsbDaqDevice.getBulkInEndpoint());
            mRequests[i].setClientData(this);
            mRequests[i].setIndex(i);
        }

        mLongDataType = false;
    }

    /**
     * Must come before initializeTransfers. Values are scaled only when the unit is VOLTS, and
     * calibration applies unless NOCALIBRATEDATA is set.
     */
    void setScanInfo(int chanCount, int totalSamplePerChanCount, int sampleSize, int sampleBitness, EnumSet<AiScanOption> options,
                     TransferMode mode, CalCoef[] calCoef, AiUnit dataType, double[][] bufferForData)
    {
        mChanCount = chanCount;
        mSamplePerChanCount = totalSamplePerChanCount;
        mSampleSize = sampleSize;
        mSampleBitness = sampleBitness;
        mTransferMode = mode;
        mCalCoefs = calCoef;
        mDataBuffer = bufferForData;
        mLongDataType = false;

        mRecycle = options.contains(AiScanOption.CONTINUOUS);
        mScaleData = (dataType == AiUnit.VOLTS);
        mCalibrate = !options.contains(AiScanOption.NOCALIBRATEDATA);

        // Largest raw count for the bit width; for example, 12 bits gives (1 << 12) - 1 = 4095.
        mFullScale = ((1 << mSampleBitness) - 1);


        mEvent = mUsbDaqDevice.getEventModule();
        EnumSet<DaqEventType> events = EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR);
        // The three input-scan events are reset before the enabled set is read, so old event state
        // does not carry into this scan.
        mEvent.resetCurrentEvent(events);

        mEnabledEvents = mEvent.getEnabledEvents();

        if (mEnabledEvents.contains( DaqEventType.ON_DATA_AVAILABLE))
        {
            mAvailCount = ((Number)mEvent.getEventParameter(DaqEventType.ON_DATA_AVAILABLE)).intValue();
            mCurrentEvent = 0;
            mNextEvent = mAvailCount;
        }
    }

    /**
     * Raw-count variant: no calibration or scaling is applied, and the recycle choice is passed in
     * directly rather than read from scan options.
     */
    void setScanInfo(int chanCount, int totalSamplePerChanCount, int sampleSize, boolean recycle,
                     TransferMode mode, long[][] bufferForData)
    {
        mChanCount = chanCount;
        mSamplePerChanCount = totalSamplePerChanCount;
        mSampleSize = sampleSize;
        mTransferMode = mode;
        mDataBuffer_Long = bufferForData;

        mLongDataType = true;

        mRecycle = recycle;
        mScaleData = false;
        mCalibrate = false;

        mEvent = mUsbDaqDevice.getEventModule();
        EnumSet<DaqEventType> events = EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR);
        mEvent.resetCurrentEvent(events);

        mEnabledEvents = mEvent.getEnabledEvents();

        if (mEnabledEvents.contains( DaqEventType.ON_DATA_AVAILABLE))
        {
            mAvailCount = ((Number)mEvent.getEventParameter(DaqEventType.ON_DATA_AVAILABLE)).intValue();
            mCurrentEvent = 0;
            mNextEvent = mAvailCount;
        }
    }

    /**
     * Resets the write cursor and flags, caps the stage size at the request maximum, works out how
     * many requests to queue, and queues them.
     */
    synchronized void initializeTransfers(int stageSize)
    {
        mStageSize = stageSize;
        mCurrentWriteLocationChan = 0;
        mCurrentWriteLocationSample = 0;

        mAllSamplesReceived = false;
        mTotalSamplePerChanTransfered = 0;
        mXferStopped = false;
        mResubmit = true;
        mRetrieveScanStatus = true;

        mCurrentIndex = -1;
        mTransferStatus = 1;

        if (mStageSize > McUsbRequest.MAX_STAGE_SIZE)
        {mStageSize = McUsbRequest.MAX_STAGE_SIZE;}


        int numOfRequests;

        if (mRecycle)
        {
            numOfRequests = MAX_REQUEST_COUNT;
            mNumOfRequestsNeeded =  MAX_REQUEST_COUNT;
        }
        else
        {
            // Integer division truncates, for example 2 channels x 1000 samples x 2 bytes = 4000
            // bytes / 1024 = 3, so the extra request added below covers the remainder, giving 4.
            numOfRequests = (mChanCount * mSamplePerChanCount * mSampleSize) / mStageSize;
            if (mTransferMode != TransferMode.SINGLEIO)
            {numOfRequests++;}
            else if((mUsbDaqDevice.getProductId() == 242) || (mUsbDaqDevice.getProductId() == 240))
            {numOfRequests++;}


            // For example, 100 needed requests queue 32 now and allow 68 more resubmissions.
            if(numOfRequests > MAX_REQUEST_COUNT)
            {
                mNumOfRequestsNeeded = numOfRequests -  MAX_REQUEST_COUNT;
                numOfRequests = MAX_REQUEST_COUNT;
            }
            else
            {mNumOfRequestsNeeded = 0;}
        }
  
        // Each buffer is rewound so the request fills it from position 0.
        for(int i =0; i < numOfRequests; i++)
        {
            ((Buffer) mRequests[i].getBuffer()).rewind();
            mRequests[i].queue(mRequests[i].getBuffer(), mStageSize);
            mNumOfRequestsPending++;
        }

        ULLog.d("Xfer In", "StageSize = " + mStageSize );
    }

    /**
     * Synchronized with initializeTransfers and Stop so the cursor, counters and buffers do not
     * change while a completion is being handled.
     */
    @Override
    public synchronized void RequestCompletionRoutine(McUsbRequest request)
    {

        ByteBuffer buffer = request.getBuffer();
        ((Buffer) request.getBuffer()).rewind();

        mRetrieveScanStatus = false;

        // After the scan completes or stops, the payload is ignored but the requeue and pending
        // bookkeeping below still runs.
        if(!mAllSamplesReceived && !mXferStopped)
        {
            // Product 240 goes through the reformatting parser, the long layout through the raw
            // parser, and all others through the standard parser.
            if(mUsbDaqDevice.getProductId() == 240)
            {usb7204_processInputData(buffer);}
            else if(mLongDataType)
            {processInputData_Long(buffer);}
            else
            {processInputData(buffer);}


            if(mEnabledEvents.contains( DaqEventType.ON_DATA_AVAILABLE))
            {
                // The window restarts from the actual total rather than from the old threshold, so
                // a completion that passes several thresholds raises one event.
                if(isDataAvailable(mTotalSamplePerChanTransfered, mCurrentEvent, mNextEvent))
                {
                    mCurrentEvent = mTotalSamplePerChanTransfered;
                    mNextEvent = mTotalSamplePerChanTransfered + mAvailCount;
                    mEvent.setCurrentEventAndData(DaqEventType.ON_DATA_AVAILABLE, (mCurrentEvent & 0x7fffffff), ErrorInfo.NOERROR);
                }
            }
        }


        // The finished request is requeued with its own buffer while the budget allows and
        // resubmission is enabled; otherwise it is retired.
        if(mNumOfRequestsNeeded > 0 && mResubmit)
        {
            if (!mRecycle)
            {mNumOfRequestsNeeded--;}

            ((Buffer) request.getBuffer()).rewind();
            request.queue(request.getBuffer(), mStageSize);
        }
        else
        {
            mNumOfRequestsPending--;
            ULLog.d("Xfer In", "mNumOfRequestsPending = " + mNumOfRequestsPending );
        }

        if (mNumOfRequestsPending == 0)
        {
            mTransferStatus = 0;
        }

        // Raised on each completion seen after mAllSamplesReceived is set, unless the transfer was
        // stopped.
        if(mEnabledEvents.contains( DaqEventType.ON_END_OF_INPUT_SCAN) && !mXferStopped)
        {
            if (mAllSamplesReceived)
            {mEvent.setCurrentEventAndData(DaqEventType.ON_END_OF_INPUT_SCAN, (mTotalSamplePerChanTransfered & 0x7fffffff), ErrorInfo.NOERROR);}
        }
    }

    // Checks whether the sample count has reached the next event threshold, allowing for wraparound
    boolean isDataAvailable(int count, int current, int next)
    {
        boolean available = false;

        // Masking to 31 bits keeps the comparisons non-negative after the int counters overflow.
        count &= 0x7fffffff;
        current &= 0x7fffffff;
        next &= 0x7fffffff;

        if(count == next)
        {
            {available = true;}
        }
        else if(count > next)
        {
            // Example: current 1000, next 1100, count 1150 gives true; when next wrapped below
            // current, count must also be below current, meaning it wrapped too.
            if(next > current)
            {available = true;}
            else if((next < current) && (count < current))
            {available = true;}
        }
        else
        {
            // Covers a count that wrapped below current while the threshold did not.
            if((count < current) && (count < next) && (next > current))
            {available = true;}
        }

        return available;
    }

    /**
     * Cancels and closes all 32 pooled requests, including those never queued.
     */
    void CancelAndCloseRequests()
    {
        ULLog.d("!!!!!", "CancelAndCloseRequests");
        for(int i = 0; i < MAX_REQUEST_COUNT; i++)
        {
            mRequests[i].cancel();
            mRequests[i].close();
        }
    }

    /**
     * Builds a snapshot from fields read without synchronization.
     */
    Status getStatus()
    {
        Status status = new Status();
        status.currentStatus = mTransferStatus;
        status.currentIndex = mCurrentIndex;
        status.currentCount = mTotalSamplePerChanTransfered & 0x7fffffff;
        return status;
    }

    /**
     * In-flight requests are not cancelled here. Because mResubmit is false, they complete and are
     * retired; mXferStopped keeps them from parsing into the buffers cleared here.
     */
    synchronized void Stop() {
        ULLog.d("Xfer In", "Stop() --->");
        mResubmit = false;
        mXferStopped = true;

        // Late completions do not touch these nulled buffers because mXferStopped is checked
        // before parsing.
        mDataBuffer = null;
        mDataBuffer_Long = null;
        mTransferStatus = 0;
        ULLog.d("Xfer In", "Stop() <---");
    }

    public int getTotalSamplePerChanTransfered() {
        return mTotalSamplePerChanTransfered;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public int getNumberOfRequestsPending() {return mNumOfRequestsPending;}

    /**
     * Cleared by every completion, so a true value means no request has completed since it was
     * set.
     */
    public void retrieveScanStatus(boolean flag)
    {mRetrieveScanStatus = flag;}

    public boolean retrieveScanStatus()
    {return mRetrieveScanStatus;}

    public void stopTransfer()
    {mXferStopped = true;}

    public void stopResubmission()
    {mResubmit = false;}

    public void setChanMode(AiChanMode chanMode)
    {mChanMode = chanMode;}

    /**
     * Parses mStageSize / mSampleSize unsigned 16-bit values; for example, a 512-byte stage with
     * 2-byte samples gives 256 values.
     */
    public void processInputData(ByteBuffer buffer)
    {
        double data;
        long count;
        int numOfSampleCopied = 0;
        int requestSampleCount = mStageSize / mSampleSize;

        while (numOfSampleCopied < requestSampleCount) {
            count = ((long) buffer.getShort()) & 0xffff;
            data = count;

            if (mCalibrate || mScaleData) {
                // Coefficients are chosen by the channel being written, so mCalCoefs needs at
                // least mChanCount entries.
                data = mCalCoefs[mCurrentWriteLocationChan].slope * count + mCalCoefs[mCurrentWriteLocationChan].offset;

                // When calibrating without scaling to volts, the result is rounded to a whole count
                // and clamped to 0..mFullScale.
                if (!mScaleData) {
                    // Example: slope 1.01, offset 2, count 4095 gives 4137.95, which rounds to
                    // 4138 and is clamped to 4095 at 12 bits.
                    data = (long) (data + .5);
                    if (data > mFullScale) {data = mFullScale;} else if (data < 0) {data = 0;}
                }
            }



            mDataBuffer[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = data;
            numOfSampleCopied++;

            // After the last channel of a scan, the scan total grows and mCurrentIndex records the
            // finished row.
            if (mCurrentWriteLocationChan != (mChanCount - 1)) {
                mCurrentWriteLocationChan++;
            } else {
                mCurrentWriteLocationChan = 0;
                mTotalSamplePerChanTransfered++;
                mCurrentIndex = mCurrentWriteLocationSample;

                if (mCurrentWriteLocationSample != (mSamplePerChanCount - 1)) {
                    mCurrentWriteLocationSample++;
                } else {
                    // A finite scan stops mid-buffer once the last row is filled, and any
                    // remaining values are dropped; a continuous scan wraps to row 0 and
                    // overwrites the oldest data.
                    if (!mRecycle) {
                        mAllSamplesReceived = true;
                        break;
                    } else {
                        mCurrentWriteLocationSample = 0;
                    }
                }
            }
        }
    }

    public void usb7204_processInputData(ByteBuffer buffer)
    {
        double data;
        long count;
        int numOfSampleCopied = 0;
        int requestSampleCount = mStageSize / mSampleSize;

        while (numOfSampleCopied < requestSampleCount) {
            count = ((long) buffer.getShort()) & 0xffff;
            // In single-ended mode, values with the top bit set keep bits 4-14 shifted right by 3,
            // so 0x8010 becomes 2, and all other values become 0. In other modes the value is
            // shifted right by 4, so 0xFFF0 becomes 4095.
            if(mChanMode == AiChanMode.SINGLE_ENDED)
            {
                if(count > 0x7fff)
                {count = (count & 0x7ff0)>> 3;}
                else
                {count = 0;}
            }
            else
            {count = count >> 4;}

            data = count;

            if (mCalibrate || mScaleData) {
                data = mCalCoefs[mCurrentWriteLocationChan].slope * count + mCalCoefs[mCurrentWriteLocationChan].offset;


                if (!mScaleData) {
                    data = (long) (data + .5);
                    if (data > mFullScale) {data = mFullScale;} else if (data < 0) {data = 0;}
                }
            }



            mDataBuffer[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = data;
            numOfSampleCopied++;

            if (mCurrentWriteLocationChan != (mChanCount - 1)) {
                mCurrentWriteLocationChan++;
            } else {
                mCurrentWriteLocationChan = 0;
                mTotalSamplePerChanTransfered++;
                mCurrentIndex = mCurrentWriteLocationSample;

                if (mCurrentWriteLocationSample != (mSamplePerChanCount - 1)) {
                    mCurrentWriteLocationSample++;
                } else {
                    if (!mRecycle) {
                        mAllSamplesReceived = true;
                        break;
                    } else {
                        mCurrentWriteLocationSample = 0;
                    }
                }
            }
        }
    }

    /**
     * Stores raw unsigned 16-bit counts with no calibration, using the same cursor, completion and
     * wrap rules as processInputData.
     */
    public void processInputData_Long(ByteBuffer buffer)
    {
        long data;
        int numOfSampleCopied = 0;
        int requestSampleCount = mStageSize / mSampleSize;

        while (numOfSampleCopied < requestSampleCount) {
            data = ((long) buffer.getShort()) & 0xffff;
            mDataBuffer_Long[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = data;
            numOfSampleCopied++;

            if (mCurrentWriteLocationChan != (mChanCount - 1)) {
                mCurrentWriteLocationChan++;
            } else {
                mCurrentWriteLocationChan = 0;
                mTotalSamplePerChanTransfered++;
                mCurrentIndex = mCurrentWriteLocationSample;

                if (mCurrentWriteLocationSample != (mSamplePerChanCount - 1)) {
                    mCurrentWriteLocationSample++;
                } else {
                    if (!mRecycle) {
                        mAllSamplesReceived = true;
                        break;
                    } else {
                        mCurrentWriteLocationSample = 0;
                    }
                }
            }
        }
    }
}
