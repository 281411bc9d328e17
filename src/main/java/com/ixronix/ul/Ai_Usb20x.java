package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Analog input subsystem for USB-20x devices.
 */
class Ai_Usb20x extends Ai_UsbModule
{
    private static final String TAG = "UL->" + Ai_Usb1608g.class.getSimpleName();
    private static final int CMD_AIN = 0x10;
    private static final int CMD_AINSCAN_START = 0x11;
    private static final int CMD_AINSTOP = 0x12;
    private static final int CMD_AINSCAN_CLEARFIFO = 0x15;
    private static final int CMD_AIN_BULK_FLUSH = 0x16;
    private static final int FIFO_SIZE = 12 * 1024;
    private static final int OVERRUN_BITMASK = 0x04;
    private static final int SCANRUNNING_BITMASK = 0x02;
    private static final byte TRIG_EDGE_RISING = 0x00;
    private static final byte TRIG_EDGE_FALLING = 0x01;
    private static final byte TRIG_LEVEL_HIGH = 0x02;
    private static final byte TRIG_LEVEL_LOW = 0x03;
    private static final long MAX_PACER_PERIOD = 0xFFFFFFFFL;

    /** Trigger mode sent in the scan configuration. */
    private byte mTrigMode;

    Ai_Usb20x(UsbDaqDevice daqDev)
    {
        super(daqDev);

        // The slowest supported rate is the clock divided by the longest 32-bit pacer period.
        double minRate = daqDev().getClockFreq() / (double) MAX_PACER_PERIOD;
        EnumSet<AiScanOption> scanOptions = EnumSet.of(AiScanOption.DEFAULTIO,
                AiScanOption.CONTINUOUS,
                AiScanOption.EXTTRIGGER,
                AiScanOption.EXTCLOCK,
                AiScanOption.BLOCKIO,
                AiScanOption.SINGLEIO,
                AiScanOption.NOCALIBRATEDATA);

        setScanOptions(scanOptions);
        hasPacer(true);
        setTotalNumChans(8);
        setNumChans(AiChanMode.SINGLE_ENDED, 8);
        addChanType(0, 7, AiChanType.VOLTAGE);
        setResolution(12);
        setMinScanRate(minRate);
        // Product IDs 276 and 300 get a 500 kS/s limit. All other IDs get 100 kS/s.
        if((daqDev().getProductId() == 276) ||
            (daqDev().getProductId() == 300))
        {
            setMaxScanRate(500000.0);
            setMaxThroughput(500000.0);
        }
        else
        {
            setMaxScanRate(100000.0);
            setMaxThroughput(100000.0);
        }
        setMaxBurstRate(0.0);
        setMaxBurstThroughput(0.0);
        setFifoSize(FIFO_SIZE);
        setChanModes(EnumSet.of(AiChanMode.SINGLE_ENDED));
        addSupportedRanges();
        setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
        setTriggerTypes(EnumSet.of(TriggerType.TRIG_HIGH,
                TriggerType.TRIG_LOW,
                TriggerType.TRIG_POS_EDGE,
                TriggerType.TRIG_NEG_EDGE));
        setMaxQueueLength(AiChanMode.DIFFERENTIAL, 0);
        setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);
        setQueueTypes(EnumSet.of(AiQueueType.CHANNEL));
        setChanQueueLimitations(EnumSet.of(AiChanQueueLimitation.UNIQUE, AiChanQueueLimitation.ASCENDING));
        setCalCoefsStartAddr(0);
        setCalDateAddr(64);
        setCalCoefCount(8);
        setSampleSize(2);
        setOverrunBitMask(OVERRUN_BITMASK);
        setScanRunningBitMask(SCANRUNNING_BITMASK);
    }


    @Override
    void initialize()
    {
        try
        {
            // Errors here are only printed, so construction continues with whatever coefficients
            // and trigger were set before the failure.
            loadAdcCoefficients();
            //Reset the trigger to a rising edge
            setTrigger(0,TriggerType.TRIG_POS_EDGE,0.0, 0.0, null, 0);
        }
        catch(ULException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Collects an A/D sample from the specified analog input channel.
     * @param chan
     * Input range: Channels 0 - 7
     * single ended
     * @param chanMode
     * Input range: Single ended
     * @param range
     * Input range: bip10volts
     * @param unit
     * Output reading in counts or volts. Input range: AiUnit.COUNTS, AiUnit.VOLTS (Affected by
     * calibration)
     * @throws ULException
     * @return
     * Collected reading in volts or counts
     */
    @Override
    synchronized public double aIn(int chan, AiChanMode chanMode, Range range,
                                   AiUnit unit) throws ULException
    {
        check_AIn_Args(chan, chanMode, range, unit);

        // Called only so that any range other than BIP10VOLTS throws. The returned code is not
        // sent.
        mapRangeCode(chanMode, range);

        ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);

        ErrorInfo errInfo = daqDev().query(CMD_AIN, chan, 0x0000, aiDataBuf.array(), aiDataBuf.capacity(), 1000);
        if(errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errInfo);

        // Masks to 16 bits so readings with the top bit set stay positive counts instead of
        // negative shorts.
        long rawData = aiDataBuf.getShort() & 0x0FFFF;
        return calData(chan, chanMode, range, rawData, unit);
    }


    /**
     * Collects a series of A/D samples at a specified rate, number of samples, channel range, and gain
     * range.
     *
     * @param lowChan
     * The first channel of the scan. Input range: Channels 0 - 7 single ended
     * @param highChan
     * The last channel of the scan. Input range: Channels 0 - 7 single ended.
     * @param chanMode
     * Input range: Single ended
     * @param range
     * Input range: bip10volts
     * @param samplesPerChan
     * Total number of data points to collect for each channel.
     * @param rate
     * Scan rate in scans per second per channel.
     * @param options
     * Data collection options.
     * @param unit
     * Output reading in counts or volts. Input range: AiUnit.COUNTS, AiUnit.VOLTS
     * (Affected by calibration)
     * @param data
     * An array into which the data values will be placed. Each sub array contains data for one channel.
     * @throws ULException
     * @return
     * the actual scan rate that corresponds to the desired rate.
     */
    @Override
    synchronized public double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range,
                               int samplesPerChan, double rate, EnumSet<AiScanOption> options,
                               AiUnit unit, double[][] data) throws ULException
    {
        setTransferMode(options, rate);
        int chanCount;
        if(queueEnabled())
            chanCount = queueLength();
        else
            chanCount = (highChan - lowChan + 1);
        int stageSize = calcStageSize(rate, chanCount, samplesPerChan);
        CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);

        ByteBuffer scanCfg = scanConfigArray(lowChan, highChan, samplesPerChan, rate, options);

        LongRef pipeStatus = new LongRef();
        daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);

        ErrorInfo errInfo;
        // The FIFO is cleared and the transfer buffers are set up before the start command, so the
        // first bulk transfers have somewhere to land.
        errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);
        if(errInfo == ErrorInfo.NOERROR)
        {
            mTransferErrInfo = ErrorInfo.NOERROR;
            daqDev().mTransferIn.setScanInfo(chanCount, samplesPerChan, getSampleSize(), getResolution(),
                    options, getTransferMode(), calCoefs, unit, data);
            daqDev().mTransferIn.initializeTransfers(stageSize);
            errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
        }

        // A failure at either the clear or the start step goes through stopBackground before
        // throwing, so transfers set up above are torn down.
        if(errInfo != ErrorInfo.NOERROR)
        {
            stopBackground();
            throw new ULException(getAppContext(), errInfo);
        }
        setScanState(1);
        startStatusTimer();
        return actualScanRate();
    }

    ByteBuffer scanConfigArray(int lowChan, int highChan, int numPoints, double rate,
                               EnumSet<AiScanOption> options)
    {
        // Layout: bytes 0–3 scan count, 4–7 pacer period, 8 channel mask, 9 option code, 10
        // trigger source, 11 trigger mode.
        ByteBuffer scanCfg = DaqDevice.createByteBuffer(12);
        int scanCount = numPoints;
        byte channelMask = getChannelMask(lowChan, highChan);
        int chanCount = (queueEnabled() ? queueLength() : (highChan - lowChan + 1));
        // Also stores the actual scan rate as a side effect, and aInScan returns that value.
        long period = calcPacerPeriod(rate, chanCount, options);
        byte optionCode = getOptionsCode(options);
        byte trigSource = 0;
        if(options.contains(AiScanOption.EXTTRIGGER))
            trigSource = (byte) 0x01;
        // A scan count of 0 tells the device to run continuously.
        if(options.contains(AiScanOption.CONTINUOUS))
            scanCount = 0;

        scanCfg.putInt(0, scanCount);
        scanCfg.putInt(4, (int) period);
        scanCfg.put(8, channelMask);
        scanCfg.put(9, optionCode);
        scanCfg.put(10, trigSource); // Select trigger source
        scanCfg.put(11, mTrigMode);

        return scanCfg;
    }

    /**
     * One bit per channel. For example, channels 2–4 give 0x1C. Channels 0–7 fill exactly one
     * byte, so the channel order in a queue is not encoded, only membership.
     */
    byte getChannelMask(int lowChan, int highChan)
    {
        byte chanMask = 0;
        if(!queueEnabled())
        {
            for(int chan = lowChan; chan <= highChan; ++chan)
                chanMask = (byte) (chanMask | (byte) (1 << chan));
        }
        else
        {
            for(int i = 0; i < queueLength(); i++)
                chanMask = (byte) (chanMask | (1 << mAQueue.get(i).channel));
        }
        return chanMask;
    }

    long calcPacerPeriod(double rate, int chanCount, EnumSet<AiScanOption> options)
    {
        long period;
        double actualRate;
        if(!options.contains(AiScanOption.EXTCLOCK))
        {
            double clockFreq = daqDev().getClockFreq();
            // With one channel and clockFreq / rate = 100, period becomes 99 and the actual rate
            // is clockFreq / 100, which is exactly the request. The integer truncation can only
            // lower the divisor, so the actual rate can come out above the request. The loop below
            // corrects that when it goes past the limit.
            period = (long) (clockFreq / (chanCount * rate));
            if(period > 0)
                period -= 1;
            actualRate = clockFreq / ((1 + chanCount * period));
            // Make sure actual rate does not exceed the maximum scan rate
            while(actualRate > (getMaxScanRate(options) / chanCount))
            {
                period += 1;
                actualRate = clockFreq / (1.0 + chanCount * period);
            }
            // Clamps the period so it fits the 32-bit period field. scanConfigArray writes it
            // through an int cast, so the low 32 bits carry the unsigned value.
            if(period > MAX_PACER_PERIOD)
                period = MAX_PACER_PERIOD;
        }
        else
        {
            // With an external clock the device ignores the pacer period, so the requested rate is
            // reported unchanged.
            period = 0;
            actualRate = rate;
        }
        setActualScanRate(actualRate);
        return period;
    }

    private byte getOptionsCode(EnumSet<AiScanOption> options)
    {
        // bit 0 is set unless in block transfer mode, bit 7 is always set
        byte optcode = (byte) (mTransferMode == TransferMode.BLOCKIO ? 0 : 1);
        // The cast keeps only the low byte, 0x80.
        optcode |= (byte) (0xFFFFFF80);
        return optcode;
    }

    /** Load hardware a/d channel queue registers */
    @Override
    synchronized void aLoadQueue(AQueueElement[] queue) throws ULException
    {
        // A null or empty queue turns queueing off. Scans then fall back to the lowChan–highChan
        // range.
        if((queue == null) || (queue.length == 0))
        {
            mAQueue = null;
            return;
        }

        ArrayList<AQueueElement> tempAQueue = new ArrayList<>();
        // The first entry's mode sets the mode that every other entry must match.
        AiChanMode chanMode = queue[0] == null ? null : queue[0].mode;

        EnumSet<AiChanMode> supportedChanModes = getChanModes();
        //Queue Entries verifications begins
        for(int i = 0; i < queue.length; ++i) // Queue Entries iterator
        {
            if(queue[i] == null)
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
            if((queue[i].mode == null) || !(supportedChanModes.contains(queue[i].mode)))
                throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);

            if(queue.length > getMaxQueueLength(queue[i].mode))
                throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
            if(chanMode != queue[i].mode)
                throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
            // Channels must be strictly ascending, which also rules out duplicates. This matches
            // the UNIQUE and ASCENDING limitations declared in the constructor.
            if((queue[i].channel >= getNumChans(chanMode)) ||
                    (i > 0 && queue[i].channel <= queue[i - 1].channel))
            {
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
            }
            mapRangeCode(chanMode, queue[i].range);
            tempAQueue.add(queue[i]);
        }
        // mAQueue is replaced only after every entry passes, so a rejected queue leaves the
        // previous one in place.
        mAQueue = tempAQueue;
    }

    /**
     * Configures the scan trigger.
     *
     * <p>
     * Level triggers (TriggerType.TRIG_HIGH or TriggerType.TRIG_LOW)
     * and edge triggers (TriggerType.TRIG_POS_EDGE or TriggerType.TRIG_NEG_EDGE) are
     * supported.
     *
     * @param trigChan
     * Not used by this device
     * @param trigType
     * Input range: TriggerType.TRIG_HIGH, TriggerType.TRIG_LOW,
     * TriggerType.TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE
     * @param level
     * Not used by this device
     * @param variance
     * Not used by this device
     * @param thresholdUnit
     * Not used by this device
     * @param retriggerCount
     * Must not exceed Integer.MAX_VALUE
     * @throws ULException
     */
    @Override
    synchronized void setTrigger(int trigChan, TriggerType trigType, double level, double variance,
                                 ThresholdUnit thresholdUnit, long retriggerCount)
        throws ULException
    {
        if(trigType == null)
            throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
        // Only trigType affects the device. mTrigMode is sent in byte 11 of the next scan
        // configuration.
        switch(trigType)
        {
            case TRIG_HIGH:
                mTrigMode = TRIG_LEVEL_HIGH;
                break;
            case TRIG_LOW:
                mTrigMode = TRIG_LEVEL_LOW;
                break;
            case TRIG_POS_EDGE:
                mTrigMode = TRIG_EDGE_RISING;
                break;
            case TRIG_NEG_EDGE:
                mTrigMode = TRIG_EDGE_FALLING;
                break;
            default:
                throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
        }

        // retriggerCount is only range-checked here and is not otherwise used.
        if(retriggerCount > Integer.MAX_VALUE)
            throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
    }


    /** Only the bip10volts range is supported; it maps to code 0. */
    private int mapRangeCode(AiChanMode chanMode, Range range) throws ULException
    {
        int rangeCode = 0;
        if(range != Range.BIP10VOLTS)
        {
            throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
        }
        return rangeCode;
    }

    @Override
    int getCalCoefIndex(int chan, AiChanMode chanMode, Range range) throws ULException
    {
        check_GetCalCoefIndex_Args(chan, chanMode, range);

        // There is one coefficient per channel, matching the count of 8 set in the constructor.
        return chan;
    }

    void addSupportedRanges()
    {
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);
    }

    @Override
    void stopBackground() throws ULException
    {
        if(mStatusTimer != null)
            mStatusTimer.cancel();

        // Pending requests are counted after the stop command and the 50 ms pause.
        daqDev().mTransferIn.stopTransfer();
        ErrorInfo errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
        try
        {
            Thread.sleep(50);
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        int numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "NumOfRequestPending = " + numOFRequestsPending);
        if(numOFRequestsPending > 0)
        {
            //Consume all pending USB requests
            if((daqDev().getProductId() == 299) ||
                    (daqDev().getProductId() == 300))
            {
                errInfo = aInBulkFlush();
            }
            else
            {
                errInfo = consumePendingRequests();
            }
        }
        // The base cleanup runs before any error from the stop or drain step is thrown.
        super.stopBackground();
        if(errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errInfo);
    }


    /** Drains pending transfer-in requests by running a short scan. */
    ErrorInfo consumePendingRequests()
    {
        ULLog.d(TAG, "ConsumePendingRequests<-----");

        // Stops resubmission so that pending requests drain to zero instead of being requeued.
        daqDev().mTransferIn.stopResubmission();

        // save the queue.
        ArrayList<AQueueElement> tempAQueue = mAQueue;
        // Clearing the queue makes scanConfigArray and getChannelMask use channel 0 alone.
        mAQueue = null;
        double rate = 50000.0;

        // The drain rate is 50 kS/s or the device maximum, whichever is lower.
        if(rate > getMaxScanRate())
            rate = getMaxScanRate();

        EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.SINGLEIO);
        setTransferMode(options, rate);

        // Scan channel 0 only
        int chan = 0;

        //Start the background scan
        int numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "Scan Count:" + numPoints); //Dummy scan count
        ByteBuffer scanCfg = scanConfigArray(chan, chan, numPoints, rate, options);
        ErrorInfo errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0,
                                            scanCfg.array(), scanCfg.limit(), 1000);
        if(errInfo == ErrorInfo.NOERROR)
        {
            // Wait while consuming requests
            while(daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
                Thread.yield();

            //Stop the scan
            errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);

            // Restore the queue
            mAQueue = tempAQueue;
            ULLog.d(TAG, "ConsumePendingRequests----->");
            return errInfo;
        }
        else
        {
            ULLog.d(TAG, "Unable to start scan !!!!");
            mAQueue = tempAQueue;
            return errInfo;
        }
    }

    ErrorInfo aInBulkFlush()
    {
        ULLog.d(TAG, "aInBulkFlush<-----");

        daqDev().mTransferIn.stopResubmission();

        int numRequests = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "Num Requests pending:" + numRequests);
        // The pending request count is passed as the command value.
        ErrorInfo errInfo = daqDev().send(CMD_AIN_BULK_FLUSH, numRequests, 0, null, 0, 1000);
        // Wait while consuming requests
        while(daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
            Thread.yield();
        ULLog.d(TAG, "aInBulkFlush----->");
        return errInfo;
    }

}
