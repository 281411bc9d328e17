/*
 * Runs a background scan that repeatedly polls the device for analog-input data, turns each 16-bit
 * count into a calibrated value or a clamped count, and writes it into a per-channel buffer. For
 * continuous scans the buffer is reused from the start. Callers set up the scan with setScanInfo,
 * start the thread, and then call startTransfer or terminateTransfer; run waits until one of those
 * flags is set. Progress counters are shared with getStatus, and data-available, error and
 * end-of-scan events are raised through the device's event module.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;

class Ai_BthScanThread extends Thread {
    private static final String TAG = "UL->" +
            Ai_BthScanThread.class.getSimpleName();
    private static final byte CMD_AINSCAN_SENDDATA = 0x12; // send scan data
    private static final byte CMD_AINSCAN_RESENDDATA = 0x18; // resend scan data

    private static final byte STATUS_SUCCESS = 0;
    private static final byte STATUS_DATAOVERRUN = 4;

    private int mChanCount;
    private int mSamplePerChanCount;
    private int mSampleSize;
    private int mSampleBitness;
    private EnumSet<AiScanOption> mScanOptions;
    private CalCoef[] mCalCoefs;
    private BthDaqDevice mBthDaqDevice = null;
    /**
     * These flags are set from other threads through readyToTransfer, startTransfer and
     * terminateTransfer, and run polls them.
     */
    private volatile boolean mReadyToTransfer = false;
    private volatile boolean mStartTransfer = false;
    private volatile boolean mTerminateTransfer = false;
    private double[][] mDataBuffer;
    private double mSampleRate;
    private boolean mRecycle;
    private int mCurrentWriteLocationChan;
    private int mCurrentWriteLocationSample;
    private TransferMode mTransferMode;
    private int mTotalSamplePerChanTransfered;
    /**
     * Stays -1 until the first full row of samples across all channels is written, then holds the
     * sample index of the last completed row.
     */
    private int mCurrentIndex = -1;
    private int mTransferStatus;
    private AiUnit mUnit;
    private boolean mCalibrate;
    private int mFullScale;
    private ErrorInfo mErrorInfo;

    Ai_BthScanThread(BthDaqDevice daqDevice) {
        this.mBthDaqDevice = daqDevice;
        this.mTransferStatus = 0; // idle
    }

    void setScanInfo(int chanCount,
                     int samplePerChanCount,
                     double scanRate,
                     int sampleSize,
                     int sampleBitness,
                     EnumSet<AiScanOption> scanOptions,
                     CalCoef[] calCoefs,
                     double[][] dataBuffer,
                     AiUnit unit) {
        this.mChanCount = chanCount;
        this.mSamplePerChanCount = samplePerChanCount;
        this.mSampleSize = sampleSize;
        this.mSampleBitness = sampleBitness;
        this.mScanOptions = scanOptions;
        this.mCalCoefs = calCoefs;
        this.mDataBuffer = dataBuffer;
        // Aggregate rate across all channels, used only to derive the poll interval; for example 4
        // channels at 100 Hz give 400.
        this.mSampleRate = chanCount * scanRate;
        this.mUnit = unit;
        if (!this.mScanOptions.contains(AiScanOption.CONTINUOUS)) {
            this.mRecycle = false; // one and done mode
        } else {
            this.mRecycle = true;
        }
        if (this.mScanOptions.contains(AiScanOption.NOCALIBRATEDATA))
            this.mCalibrate = false;
        else
            this.mCalibrate = true;

        // Upper clamp for rounded counts; a 16-bit sample gives 65535.
        this.mFullScale = (1 << this.mSampleBitness) - 1;
    }

    public boolean readyToTransfer() {
        return this.mReadyToTransfer;
    }

    public void startTransfer() {
        this.mStartTransfer = true;
    }

    public void terminateTransfer() {
        this.mTerminateTransfer = true;
    }

    @Override
    public void run() {
        ErrorInfo errorInfo = ErrorInfo.NOERROR;
        this.mErrorInfo = ErrorInfo.NOERROR;
        boolean transferDone = false;
        this.mTransferStatus = 1; // running
        // Set before waiting for startTransfer so a caller polling readyToTransfer knows the loop
        // is live.
        mReadyToTransfer = true;
        // One poll fills at most these 1024 bytes, which is 512 two-byte samples.
        ByteBuffer scanData = DaqDevice.createByteBuffer(1024);
        LongRef status = new LongRef();
        mCurrentWriteLocationChan = 0;
        mCurrentWriteLocationSample = 0;
        mTotalSamplePerChanTransfered = 0;
        mCurrentIndex = -1;
        Event_Module event = mBthDaqDevice.getEventModule();
        EnumSet<DaqEventType> eventTypes = EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR);
        event.resetCurrentEvent(eventTypes);
        EnumSet<DaqEventType> enabledEvents = event.getEnabledEvents();

        int numSampleRead = 0;
        long count;
        int numOfSampleCopied = 0;

        int dataAvailableCount = 0;
        int cEvent = 0;
        int nEvent = 0;
        if (enabledEvents.contains(DaqEventType.ON_DATA_AVAILABLE))
        {
            // dataAvailableCount is the step in per-channel samples between ON_DATA_AVAILABLE
            // events, and nEvent is the first threshold to reach.
            dataAvailableCount = ((Number)event.getEventParameter(DaqEventType.ON_DATA_AVAILABLE)).intValue();
            nEvent = dataAvailableCount;
        }

        // Spins in 1 ms steps; if terminateTransfer arrives first, the main loop below is skipped
        // entirely.
        while(!mStartTransfer && !mTerminateTransfer)
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        // Poll interval derived from the sample rate, at least 1 ms
        int sleepTime;
        // Integer division: at 10 samples/s, 1000/10 = 100 gives a 50 ms sleep; at 400 samples/s,
        // 1000/400 = 2 gives 1 ms.
        if ((int) (1000 / mSampleRate) <= 50) {
            sleepTime = 1;
        } else {
            sleepTime = (int) (1000 / mSampleRate) - 50;
        }

        while (!transferDone && !mTerminateTransfer) {
            numOfSampleCopied = 0;
            scanData.rewind();
            suspendThread(sleepTime);
            errorInfo = mBthDaqDevice.query(CMD_AINSCAN_SENDDATA,  null, scanData, status, 1000, CMD_AINSCAN_RESENDDATA);
            if (errorInfo == ErrorInfo.NOERROR && status.getValue() == STATUS_SUCCESS) {
                // The buffer position after the query is the number of bytes received, at two
                // bytes per sample.
                numSampleRead = scanData.position() / 2;

                scanData.rewind();
                while (numOfSampleCopied < numSampleRead) {
                    // Masking reads the little 16-bit value as unsigned, 0 to 65535.
                    count = (long) scanData.getShort() & 0xFFFF;
                    double calCount;

                    // Coefficients are skipped only when NOCALIBRATEDATA is set and the unit is
                    // COUNTS.
                    if (this.mCalibrate || mUnit != AiUnit.COUNTS) {
                        calCount = (mCalCoefs[mCurrentWriteLocationChan].slope
                                * count + mCalCoefs[mCurrentWriteLocationChan].offset);

                        if (mUnit == AiUnit.COUNTS) {
                            // Adding 0.5, clamping, then truncating rounds to the nearest count;
                            // 1234.6 becomes 1235.1 and then 1235.
                            calCount = calCount + 0.5;

                            if (calCount > this.mFullScale)
                                calCount = this.mFullScale;
                            else if (calCount < 0)
                                calCount = 0;

                            calCount = (long) calCount;
                        }
                    } else {
                        calCount = count;
                    }

                    mDataBuffer[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = calCount;
                    numOfSampleCopied++;
                    // Samples arrive interleaved by channel, so wrapping past the last channel
                    // completes one row and advances the sample index.
                    if (mCurrentWriteLocationChan == mChanCount - 1) {
                        mCurrentWriteLocationChan = 0;
                        mTotalSamplePerChanTransfered++;
                        mCurrentIndex = mCurrentWriteLocationSample;
                        if (mCurrentWriteLocationSample == mSamplePerChanCount - 1) {
                            // A finite scan ends on its last sample and leaves any remaining bytes
                            // of this poll unread; a continuous scan wraps to sample 0.
                            if (!mRecycle) {
                                transferDone = true;
                                break;
                            }
                            mCurrentWriteLocationSample = 0;
                        } else {
                            mCurrentWriteLocationSample++;
                        }
                    } else {
                        mCurrentWriteLocationChan++;
                    }
                }

                // Passes the running total, the total at the previous event, and the next
                // threshold; after firing, the threshold moves dataAvailableCount ahead.
                if (enabledEvents.contains(DaqEventType.ON_DATA_AVAILABLE)
                        && isDataAvailable(mTotalSamplePerChanTransfered, cEvent, nEvent)) {
                    cEvent = mTotalSamplePerChanTransfered;
                    nEvent = mTotalSamplePerChanTransfered + dataAvailableCount;
                    event.setCurrentEventAndData(DaqEventType.ON_DATA_AVAILABLE, cEvent & 0x7FFFFFFF, ErrorInfo.NOERROR);
                }
            } else {
                // A device status of 4 maps to OVERRUN and any other non-zero status to DEADDEV;
                // otherwise the query's own error is kept. Every failure ends the loop.
                if (status.getValue() != STATUS_SUCCESS) {
                    if (status.getValue() == STATUS_DATAOVERRUN)
                        mErrorInfo = ErrorInfo.OVERRUN;
                    else {
                        mErrorInfo = ErrorInfo.DEADDEV;
                        ULLog.d(TAG, "Data transfer failed. Status:" + status);
                    }
                } else if (errorInfo != ErrorInfo.NOERROR) {
                    mErrorInfo = errorInfo;
                }
                transferDone = true;
            }
        }

        this.mTransferStatus = 0; // idle

        if(mErrorInfo != ErrorInfo.NOERROR) {
            if (enabledEvents.contains(DaqEventType.ON_INPUT_SCAN_ERROR)) {
                event.setCurrentEventAndData(DaqEventType.ON_INPUT_SCAN_ERROR, mTotalSamplePerChanTransfered & 0x7FFFFFFF, mErrorInfo);
            }
        }

        // The end event fires only when the loop finished, not when it was stopped by
        // terminateTransfer.
        if(enabledEvents.contains(DaqEventType.ON_END_OF_INPUT_SCAN) && transferDone)
            event.setCurrentEventAndData(DaqEventType.ON_END_OF_INPUT_SCAN, mTotalSamplePerChanTransfered & 0x7FFFFFFF, mErrorInfo);
    }

    /**
     * Reports whether the 31-bit current count has reached nEvent since rEvent, allowing for
     * counter wrap. With current 250, rEvent 0 and nEvent 200: current > nEvent and nEvent >
     * rEvent, so true. With rEvent 2147483600, nEvent 52 after wrap, and current 60: current >
     * nEvent, nEvent < rEvent and current < rEvent, so true. With rEvent 2147483600, nEvent
     * 2147483640 and current 10 after wrap: the else branch is true.
     */
    boolean isDataAvailable(int cEvent, int rEvent, int nEvent)
    {
        boolean dataAvailable = false;
        cEvent &= 0x7FFFFFFF;
        rEvent &= 0x7FFFFFFF;
        nEvent &= 0x7FFFFFFF;

        if (cEvent == nEvent) {
            dataAvailable = true;
        } else if (cEvent > nEvent) {
            if (nEvent > rEvent || (nEvent < rEvent && cEvent < rEvent))
                dataAvailable = true;
        } else {
            if (cEvent < rEvent && cEvent < nEvent && nEvent > rEvent)
                dataAvailable = true;
        }
        return dataAvailable;
    }

    /**
     * Each 1 ms the device keeps the scan suspended comes out of the budget, and only what is left
     * is slept; with a 50 ms budget and 20 ms suspended, 30 ms more are slept.
     */
    void suspendThread(int suspentTime) {
        int sleepTime = suspentTime;
        while (mBthDaqDevice.suspendScanThread()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sleepTime--;
        }

        if (sleepTime > 0)
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    }

    Status getStatus() {
        Status status = new Status();
        status.currentStatus = this.mTransferStatus;
        status.currentIndex = this.mCurrentIndex;

        // Masked like the event data so the count stays non-negative after the int total wraps.
        status.currentCount = mTotalSamplePerChanTransfered & 0x7FFFFFFF;

        status.errorInfo = this.mErrorInfo;
        return status;
    }
}
