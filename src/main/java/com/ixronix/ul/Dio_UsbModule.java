/*
 * Holds the USB scan bookkeeping that digital modules share: status-word bit masks set by
 * subclasses, the single or block transfer mode for each direction, and the stage size for a
 * transfer. startStatusTimer runs a StatusTimerTask for a direction every 100 ms.
 * checkScanInStatus and checkScanOutStatus read the device status word, raise enabled events, stop
 * the transfer on error or completion, and record the error. getScanInStatus and getScanOutStatus
 * report that recorded error. Each direction guards its stop-and-record step and its status read
 * with its own lock object.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Timer;

class Dio_UsbModule extends Dio_Module
{
    private static final String TAG = "UL->" + Dio_BthModule.class.getSimpleName();
    protected Timer mStatusTimerIn;
    protected Timer mStatusTimerOut;
    protected StatusTimerTask mStatusTimerTaskIn;
    protected StatusTimerTask mStatusTimerTaskOut;
    /**
     * Holds the error recorded when a status check stops a transfer; the getScan*Status methods
     * return it in place of the transfer's own errorInfo.
     */
    protected ErrorInfo mTransferInErrInfo = ErrorInfo.NOERROR;
    protected ErrorInfo mTransferOutErrInfo = ErrorInfo.NOERROR;
    /**
     * Bit masks for the device status word, set through the setters below. The status checks test
     * the overrun, underrun, done and active masks; the scan-running mask is only stored and
     * returned here.
     */
    private int mOverrunBitMask;
    private int mUnderrunBitMask;
    private int mOutputDoneBitMask;
    private int mOutputActiveBitMask;
    private int mScanRunningMask;

    private Object mScanInLock = new Object();
    private Object mScanOutLock = new Object();

    Dio_UsbModule(UsbDaqDevice daqDevice)
    {
        super(daqDevice);
    }

    @Override
    UsbDaqDevice daqDev()
        { return (UsbDaqDevice)mDaqDevice; }

    void setOverrunBitMask(int bitMask)
    {
        mOverrunBitMask = bitMask;
    }

    int getOverrunBitMask()
    {
        return mOverrunBitMask;
    }

    void setScanRunningBitMask(int bitMask)
    {
        mScanRunningMask = bitMask;
    }

    int getScanRunningBitMask()
    {
        return mScanRunningMask;
    }

    void setUnderrunBitMask(int bitMask)
    {
        mUnderrunBitMask = bitMask;
    }

    int getUnderrunBitMask()
    {
        return mUnderrunBitMask;
    }

    void setOutputActiveBitMask(int bitMask)
    {
        mOutputActiveBitMask = bitMask;
    }

    int getOutputActiveBitMask()
    {
        return mOutputActiveBitMask;
    }

    void setOutputDoneBitMask(int bitMask)
    {
        mOutputDoneBitMask = bitMask;
    }

    int getOutputDoneBitMask()
    {
        return mOutputDoneBitMask;
    }

    @Override
    public Status getStatus(ScanDirection scanDirection)
            throws ULException
    {
        return (scanDirection == ScanDirection.INPUT)?getScanInStatus():getScanOutStatus();
    }

    @Override
    void stopBackground(ScanDirection scanDirection)
            throws ULException
    {
        if(scanDirection == ScanDirection.INPUT )
            stopScanInBackground();
        else
            stopScanOutBackground();
    }

    public void setTransferMode(ScanDirection scanDirection, EnumSet<DioScanOption> options, double scanRate)
    {
        if(scanDirection == ScanDirection.INPUT)
            setTransferInMode(options,scanRate);
        else
            setTransferOutMode(options,scanRate);
    }

    TransferMode getTransferMode(ScanDirection scanDirection)
    {
        return (scanDirection == ScanDirection.INPUT)?mTransferInMode:mTransferOutMode;
    }


    /**
     * In SINGLEIO mode the stage is one scan, chanCount times the sample size. In block mode it
     * aims for about 10 ms of data (the 0.01 factor), rounded up to a whole USB packet. It is then
     * bounded by the acquisition size, by one packet and by MAX_STAGE_SIZE, in that order.
     */
    public int calcStageSize(ScanDirection scanDirection, double rate, int chanCount, int scanCount)
    {
        int totalTransferSize;

        if( getTransferMode(scanDirection) == TransferMode.SINGLEIO )
            totalTransferSize = chanCount * getSampleSize();
        else
        {
            int defaultPacketSize = daqDev().getBulkInEndpoint().getMaxPacketSize();
            // Example: 2 channels at 10000 Hz with 2-byte samples give 2*10000*2*0.01 = 400 bytes.
            // With 64-byte packets, 400 % 64 = 16, so the size rounds up to 448.
            int idealTransferSize = (int)(chanCount * rate * getSampleSize() * 0.01f);
            int totalAcqSize = getSampleSize() * scanCount;

            totalTransferSize = idealTransferSize;

            if( (totalTransferSize % defaultPacketSize) != 0)
                totalTransferSize += (defaultPacketSize - (totalTransferSize % defaultPacketSize));
            // An oversized stage is cut to the acquisition size rounded down to a packet multiple:
            // 100 bytes with 64-byte packets gives 64. If that leaves 0, the next check raises it
            // to one packet.
            if( totalTransferSize > totalAcqSize)
                totalTransferSize = totalAcqSize - (totalAcqSize % defaultPacketSize); // make sure we don't try to transfer too much
            if(totalTransferSize < defaultPacketSize)
                totalTransferSize = defaultPacketSize;
            if(totalTransferSize > McUsbRequest.MAX_STAGE_SIZE) // maximum chunksize in firmware
                totalTransferSize = McUsbRequest.MAX_STAGE_SIZE;
        }

        return totalTransferSize;
    }

    @Override
    ErrorInfo checkScanStatus(ScanDirection scanDirection)
    {
        return (scanDirection == ScanDirection.INPUT)?checkScanInStatus():checkScanOutStatus();
    }

    public Status getScanInStatus()
            throws ULException
    {
        synchronized(mScanInLock)
        {
            Status status = new Status();
            // While a transfer exists, its status is used, but errorInfo is replaced with the
            // error recorded by checkScanInStatus. With no transfer, an idle status is built with
            // count 0 and currentIndex -1.
            if (daqDev().mTransferIn != null) {
                status = daqDev().mTransferIn.getStatus();
                status.errorInfo = mTransferInErrInfo;
            } else {
                status.currentStatus = 0;
                status.currentCount = 0;
                status.currentIndex = -1;
                status.errorInfo = ErrorInfo.NOERROR;
            }
            return status;
        }
    }

    void stopScanInBackground()
        throws ULException
    {
        if(daqDev().mTransferIn != null)
        {
            daqDev().mTransferIn.Stop();
            // The scan state is cleared only after Stop returns; with no transfer this method does
            // nothing.
            setScanState(ScanDirection.INPUT, 0);
        }
    }

    public void setTransferInMode(EnumSet<DioScanOption> options, double scanRate)
    {
        // Block mode is the default, and BURSTIO keeps it even when SINGLEIO is also given.
        // Otherwise SINGLEIO is chosen when requested, or when BLOCKIO is absent and the rate is
        // at most 1000. So 500 Hz with no options gives SINGLEIO, while 500 Hz with BLOCKIO, or
        // 5000 Hz, gives BLOCKIO.
        mTransferInMode = TransferMode.BLOCKIO;

        if (options.contains(DioScanOption.BURSTIO))
        {
            // burst scans keep block transfers
        }
        else if (options.contains(DioScanOption.SINGLEIO) ||
                (!options.contains(DioScanOption.BLOCKIO) && scanRate <= 1000))
        {
            mTransferInMode = TransferMode.SINGLEIO;
        }
    }

    ErrorInfo checkScanInStatus()
    {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        // When the transfer returns false, no device query is made on this pass and the call with
        // true is made instead. The device is read only on passes where the transfer returns true.
        if(daqDev().mTransferIn.retrieveScanStatus())
        {
            ByteBuffer buf = DaqDevice.createByteBuffer(2);

            errInfo = daqDev().query(daqDev().GetCmd_Status(), 0, 0,buf.array(),buf.limit(),1000);

            int overrun_bitmask = getOverrunBitMask();
            // The two reply bytes are read as one short in the buffer's byte order. An overrun
            // needs every bit of the overrun mask set, and is reported only if the query
            // succeeded.
            int status = buf.getShort(0);

            if(errInfo == ErrorInfo.NOERROR && ((status & overrun_bitmask) == overrun_bitmask))
                errInfo = ErrorInfo.OVERRUN;

            if( errInfo != ErrorInfo.NOERROR )
            {
                Event_Module event = daqDev().getEventModule();
                if (event.getEnabledEvents().contains(DaqEventType.ON_INPUT_SCAN_ERROR))
                    event.setCurrentEventAndData(DaqEventType.ON_INPUT_SCAN_ERROR, ( daqDev().mTransferIn.getTotalSamplePerChanTransfered() & 0x7FFFFFFF), errInfo);

                synchronized(mScanInLock)
                {
                    // A failure while stopping is dropped, so the status error still gets
                    // recorded. Doing both under mScanInLock means getScanInStatus sees either
                    // neither change or both.
                    try {
                        stopScanInBackground();
                    } catch (ULException e) {
                    }
                    mTransferInErrInfo = errInfo;
                }
            }
        }
        else
            daqDev().mTransferIn.retrieveScanStatus(true);

        return errInfo;
    }

    public Status getScanOutStatus()
            throws ULException
    {
        synchronized(mScanOutLock) {
            Status status = new Status();

            if (daqDev().mTransferOut != null) {
                status = daqDev().mTransferOut.getStatus();
                status.errorInfo = mTransferOutErrInfo;
            } else {
                status.currentStatus = 0;
                status.currentCount = 0;
                status.currentIndex = -1;
                status.errorInfo = ErrorInfo.NOERROR;
            }
            return status;
        }
    }

    void stopScanOutBackground()
        throws ULException
    {
        if(daqDev().mTransferOut != null)
        {
            daqDev().mTransferOut.Stop();
            setScanState(ScanDirection.OUTPUT, 0);
        }
    }

    public void setTransferOutMode(EnumSet<DioScanOption> options, double scanRate)
    {
        // Makes the same choice as the input side but has no BURSTIO case: SINGLEIO when
        // requested, or when BLOCKIO is absent and the rate is at most 1000.
        mTransferOutMode = TransferMode.BLOCKIO;

        if (options.contains(DioScanOption.SINGLEIO) ||
                (!options.contains(DioScanOption.BLOCKIO) && scanRate <= 1000))
        {
            mTransferOutMode = TransferMode.SINGLEIO;
        }
    }

    ErrorInfo checkScanOutStatus()
    {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        if(daqDev().mTransferOut.RetrieveScanStatus())
        {
            Event_Module event = daqDev().getEventModule();
            ByteBuffer buf = DaqDevice.createByteBuffer(2);
            boolean scanDone = false;
            errInfo = daqDev().query(daqDev().GetCmd_Status(), 0, 0, buf.array(), buf.limit(), 1000);
            int status;

            int underrun_bitmask = getUnderrunBitMask();
            if(errInfo == ErrorInfo.NOERROR)
            {
                status = buf.getShort(0);
                // The scan counts as done when the done bit is set or the active bit is clear; a
                // status of 0 with a non-zero active mask ends the scan.
                scanDone = ((status & mOutputDoneBitMask) != 0 || (status & mOutputActiveBitMask) == 0);
                if((status & underrun_bitmask) == underrun_bitmask)
                    errInfo = ErrorInfo.UNDERRUN;
                // An error event is raised only for an underrun, and not while the transfer is in
                // recycle mode.
                if (errInfo != ErrorInfo.NOERROR && event.getEnabledEvents().contains(DaqEventType.ON_OUTPUT_SCAN_ERROR) && (!daqDev().mTransferOut.recycleMode()))
                    event.setCurrentEventAndData(DaqEventType.ON_OUTPUT_SCAN_ERROR, (daqDev().mTransferOut.getTotalSamplePerChanTransfered() & 0x7FFFFFFF), errInfo );
            }

            // Both an error and normal completion stop the transfer. A failed query also lands
            // here, because errInfo is not NOERROR even though scanDone stays false.
            if (errInfo != ErrorInfo.NOERROR || scanDone)
            {
                synchronized(mScanOutLock)
                {
                    try {
                        stopScanOutBackground();
                    } catch (ULException e) {

                    }
                    mTransferOutErrInfo = errInfo;
                }
                // If enabled, the end-of-output event is raised on every stop made by this check,
                // errors included, and it always carries NOERROR.
                if (event.getEnabledEvents().contains(DaqEventType.ON_END_OF_OUTPUT_SCAN))
                    event.setCurrentEventAndData(DaqEventType.ON_END_OF_OUTPUT_SCAN, (daqDev().mTransferOut.getTotalSamplePerChanTransfered() & 0x7FFFFFFF), ErrorInfo.NOERROR);
            }
        }
        else
            daqDev().mTransferOut.RetrieveScanStatus(true);

        return errInfo;
    }

    void startStatusTimer(ScanDirection scanDirection)
    {
        if (scanDirection == ScanDirection.INPUT)
        {
            // Each call creates a new Timer. Its background thread first runs the task after 100
            // ms and then at a fixed 100 ms rate; the task receives this module and the direction.
            mStatusTimerIn = new Timer();
            mStatusTimerTaskIn = new StatusTimerTask(this,scanDirection);
            mStatusTimerIn.scheduleAtFixedRate(mStatusTimerTaskIn,100,100);
        }
        else
        {
            mStatusTimerOut = new Timer();
            mStatusTimerTaskOut = new StatusTimerTask(this,scanDirection);
            mStatusTimerOut.scheduleAtFixedRate(mStatusTimerTaskOut,100,100);
        }
    }
}
