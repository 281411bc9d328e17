/*
 * Drives the analog-input subsystem of a USB acquisition device through vendor command codes:
 * single reads, hardware-paced scans, channel/gain queues, triggers and stopping a running scan.
 * The constructor declares the capabilities the base class validates against, and initialize then
 * loads calibration coefficients, arms a default trigger and programs every channel to
 * differential ±10 V. mStoredMode and mStoredRanges cache the last channel configuration sent, so
 * configAIn can skip commands that would change nothing; every path that sends AINCONFIG keeps
 * that cache in step. A scan runs in this order: check the FPGA, choose the transfer mode, load
 * gains, build the 15-byte scan config, clear the FIFO, arm the inbound transfer, send the start
 * command and hand monitoring to the status timer. stopBackground reverses this, flushing any bulk
 * requests still pending.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * USB_1208 Analog Input subsystem class
 */

class Ai_Usb1208hs extends Ai_UsbModule
{
    /**
     * Prefix for every log message from this class.
     */
    private static final String TAG = "UL->" + Ai_Usb1208hs.class.getSimpleName();
    /**
     * Largest value of the 32-bit pacer period (4294967295). It is used both to clamp the computed
     * period and to derive the slowest scan rate.
     */
    private static final long MAX_PACER_PERIOD = 0xffffffffL;
    private static final int FIFO_SIZE = 8192;
    /**
     * Status bits handed to the base class for detecting FIFO overrun and a running scan.
     */
    private static final int OVERRUN_BITMASK = 0x04;
    private static final int SCANRUNNING_BITMASK = 0x02;
    /*
     * The following are USB_1208HS Single command codes
     */
    private static final int CMD_AIN = 0x10;
    private static final int CMD_AINCONFIG = 0x14;
    private static final int CMD_AINSTOP = 0x13;
    private static final int CMD_AINSCAN_START = 0x12;
    private static final int CMD_AINSCAN_CLEARFIFO = 0x15;
    private static final int CMD_SETTRIG = 0x43;
    private static final int CMD_AIN_BULK_FLUSH = 0x16;

    /**
     * Trigger code that setupTrigger sends, set by setTrigger. The initial 0 is the same code
     * setTrigger uses for TRIG_LOW.
     */
    private byte mTrigCfg = 0x00;
    /**
     * One range code per single-ended slot (8 entries), indexed by the ADC slot from
     * getAdcChanNum. It mirrors bytes 1 to 8 of the last AINCONFIG payload.
     */
    private byte[] mStoredRanges;
    /**
     * Mode code from byte 0 of the last AINCONFIG: 0x00 single-ended, 0x02 differential. Before
     * initialize runs, the zero default matches the single-ended code.
     */
    private byte mStoredMode;

    Ai_Usb1208hs(UsbDaqDevice daqDevice)
    {
        super(daqDevice);
// Set up all the attributes for this subsystem
        double minScanRate;

        // Slowest internally paced rate: the clock divided by the largest period. If getClockFreq
        // returned 40,000,000, this would be about 0.0093 Hz.
        minScanRate = daqDev().getClockFreq() / ((double) MAX_PACER_PERIOD);

        EnumSet<AiScanOption> scanOptions = EnumSet.of(AiScanOption.DEFAULTIO, AiScanOption
                .CONTINUOUS, AiScanOption.EXTTRIGGER, AiScanOption.EXTCLOCK, AiScanOption
                .BLOCKIO, AiScanOption.SINGLEIO, AiScanOption.BURSTMODE, AiScanOption
                .NOCALIBRATEDATA, AiScanOption.RETRIGGER);

        setScanOptions(scanOptions);
        hasPacer(true);
        // Eight single-ended inputs pair into four differential channels. getAdcChanNum maps
        // differential channel n to slot 2n.
        setTotalNumChans(8);  // total channels of all types on the subsystem
        setNumChans(AiChanMode.DIFFERENTIAL, 4);
        setNumChans(AiChanMode.SINGLE_ENDED, 8);
        addChanType(0, 7, AiChanType.VOLTAGE);
        // 13 bits, matching the 0x1fff mask applied to raw readings in aIn.
        setResolution(13);
        setMinScanRate(minScanRate);
        setMaxScanRate(1000000);
        setMaxThroughput(1000000);
        setMaxBurstRate(0.0);
        setMaxBurstThroughput(0.0);
        setFifoSize(FIFO_SIZE);
        setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL, AiChanMode.SINGLE_ENDED));
        addSupportedRanges();
        setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
        setTriggerTypes(EnumSet.of(TriggerType.TRIG_HIGH, TriggerType.TRIG_LOW, TriggerType
                .TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE));
        // Queue limits equal the channel counts for each mode. aLoadQueue enforces the UNIQUE and
        // ASCENDING limitations declared below.
        setMaxQueueLength(AiChanMode.DIFFERENTIAL, 4);
        setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);
        setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
        setChanQueueLimitations(EnumSet.of(AiChanQueueLimitation.UNIQUE, AiChanQueueLimitation
                .ASCENDING));
        setCalCoefsStartAddr(0x4000);
        setCalCoefCount(16);
        // Two bytes per sample, the same size as the reply buffer in aIn.
        setSampleSize(2);
        setOverrunBitMask(OVERRUN_BITMASK);
        setScanRunningBitMask(SCANRUNNING_BITMASK);

        // Sized by the single-ended count because AINCONFIG carries one range byte per
        // single-ended slot. Differential channels reuse the even slots.
        mStoredRanges = new byte[getNumChans(AiChanMode.SINGLE_ENDED)];
    }

    /**
     * Performs device-specific initialization
     */
    @Override
    void initialize()
    {
        // Any failure here is only printed, so construction and initialize continue with whatever
        // state was reached.
        try
        {
            // Initialize all the calibration coefficients to defaults
            loadAdcCoefficients();
            // Default trigger is positive edge with retrigger count 0; this sends CMD_SETTRIG
            // once.
            setTrigger(0, TriggerType.TRIG_POS_EDGE, 0.0, 0.0, null, 0);
            // Sends a full AINCONFIG and seeds mStoredMode and mStoredRanges, so later configAIn
            // comparisons reflect the hardware.
            configAllAIns(AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS);// reset range and mode
            // The returned value is discarded.
            aIn(0, AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS, AiUnit.COUNTS); // Dummy read to reset the STM
        }
        catch(ULException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns a single A/D  value from the analog input channel (immediate modes<br>
     *
     * @param channel  channel number to read
     * @param chanMode
     * @param range
     * @param unit
     * @return the A/D  value. Can be one of counts, volts, or engUnits,
     *         depending on AiUnit argument.
     * @throws ULException     an error was detected in using this function
     */
    @Override
    synchronized public double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException
    {
        ErrorInfo errorInfo = ErrorInfo.NOERROR;
        long rawData;
        double data;

        // validate arguments
        check_AIn_Args(channel, chanMode, range, unit);

        // Throws BADRANGE when the range is not offered in this mode. For example, BIP20VOLTS is
        // valid only for differential.
        int rangeCode = mapRangeCode(chanMode, range);
        // Sends AINCONFIG only when the cached mode or this slot's cached range differs, so
        // repeated reads on one setup cost a single query each.
        configAIn(channel, chanMode, (byte) rangeCode);  // setup the channel for single acquire

        ByteBuffer recvBuffer = DaqDevice.createByteBuffer(2);
        // The channel number travels as the request value. The device answers with one two-byte
        // sample, and a timeout of 1000 is passed.
        errorInfo = daqDev().query(CMD_AIN, channel, 0, recvBuffer.array(),
                recvBuffer.capacity(), 1000);
        if (errorInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), errorInfo);
        }
        // Keeps the low 13 bits of the sample. For example, a reply of 0xFFFF yields 8191.
        rawData = recvBuffer.getShort() & 0x01fff;
        data = calData(channel, chanMode, range, rawData, unit);// convert raw value to counts or volts
        return data;
    }

    /**
     * Scans Analog Input channels and returns the actual scan rate.
     * Called for immediate as well as background  transfers.
     *
     * @param lowChan       scan start channel
     * @param highChan      scan stop channel
     * @param chanMode
     * @param range
     * @param samplesPerChan
     * @param rate
     * @param options
     * @param unit          the units of each data value
     * @param data          array that receives the scanned values
     * @return the actual scan rate. If EXTCLOCK the argument rate value,
     *         otherwise the actual internal clock rate.
     * @throws ULException an error was detected in using this function
     */
    @Override
    synchronized public double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range,
                                       int samplesPerChan, double rate, EnumSet<AiScanOption> options, AiUnit unit,
                                       double data[][]) throws ULException
    {
        ErrorInfo errorInfo = ErrorInfo.NOERROR;

        // A scan cannot start without the FPGA. In that case NOFPGA is thrown before any scan
        // command is sent.
        if (daqDev().isFpgaLoaded(errorInfo) == false)
        {
            if (errorInfo == ErrorInfo.NOERROR)
            {
                errorInfo = ErrorInfo.NOFPGA;
            }

            throw new ULException(getAppContext(), errorInfo);
        }
        // The mode chosen here from options and rate is read back later by getTransferMode in
        // scanConfigArray and setScanInfo.
        setTransferMode(options, rate);

        // Uses the queue length when a queue is loaded, otherwise the contiguous span. For
        // example, lowChan 2 to highChan 5 gives 4 channels.
        int numChans = 0;
        if (queueEnabled())
        {
            numChans = queueLength();
        }
        else
        {
            numChans  = highChan - lowChan + 1;
        }

        int stageSize = calcStageSize(rate, numChans, samplesPerChan);

        /*
         * This is where we load the CalCoef Array  with the Coefficients For this
         * ChanRanGain configuration Only the coefs for selected ChanRanGains are copied
         */
        CalCoef[] calArray = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);

        // Gains must reach the hardware before the start command, because the scan samples with
        // whatever configuration is loaded.
        loadAInConfigs(chanMode, range, lowChan, highChan);                 // load appropriate gains and channel modes
        // set up the ScanCfg structure
        ByteBuffer scanCfgArray = scanConfigArray(lowChan, highChan, samplesPerChan,
                rate, options);

        LongRef status = new LongRef();
        daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), status);

        // Empties the device FIFO so samples left from an earlier acquisition do not enter this
        // scan.
        errorInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0,
                1000);

        if (errorInfo == ErrorInfo.NOERROR)
        {
            // Clears any error recorded by a previous transfer before a new one is armed.
            mTransferErrInfo = ErrorInfo.NOERROR;
            // The inbound transfer is configured and its requests initialized before
            // CMD_AINSCAN_START, so buffers exist when the device begins sending.
            daqDev().mTransferIn.setScanInfo(numChans, samplesPerChan, getSampleSize(),
                    getResolution(), options, getTransferMode(), calArray, unit, data);
            daqDev().mTransferIn.initializeTransfers(stageSize);
            // Start the Transfer
            errorInfo = daqDev().send(CMD_AINSCAN_START, 0, 0,
                    scanCfgArray.array(), scanCfgArray.limit(), 1000);
        }

        // A failure in either the FIFO clear or the start stops background activity (timer,
        // transfer, AINSTOP) before throwing.
        if (errorInfo != ErrorInfo.NOERROR)
        {
            stopBackground();
            throw new ULException(getAppContext(), errorInfo);
        }
        // Marks the scan as running and starts the base-class timer that watches it.
        setScanState(1);
        startStatusTimer();
        return actualScanRate();
    }


    /**
     * Without a queue, all eight slots get the same range, including channels outside lowChan to
     * highChan. With a queue, each element goes through configAIn, so only slots whose mode or
     * range changes trigger a command, and each such change sends a complete AINCONFIG.
     */
    void loadAInConfigs(AiChanMode chanMode, Range range, int lowChan, int highChan) throws ULException
    {
        ErrorInfo errorInfo = ErrorInfo.NOERROR;
        int rangeCode;

        if (!queueEnabled())
        {
            /* if queue is disabled configure the requested channels
             * with the same gain and the calibration coefficients
             */
            configAllAIns(chanMode, range);
        }
        else
        {
            for (int i = 0; i < queueLength(); i++)
            {
                int chan = mAQueue.get(i).channel;
                rangeCode = mapRangeCode(mAQueue.get(i).mode,
                        mAQueue.get(i).range);
                configAIn(chan, mAQueue.get(i).mode, (byte) rangeCode);
                if (errorInfo != ErrorInfo.NOERROR)
                {
                    throw new ULException(getAppContext(), errorInfo);
                }
            }
        }
    }

    /*
     * Programs all configurable A/D  channels to the given chanMode and range.
     */
    void configAllAIns(AiChanMode chanMode, Range range) throws ULException
    {
        ErrorInfo errorInfo = ErrorInfo.NOERROR;

        // Payload layout: byte 0 is the mode code, and bytes 1 to 8 are one range code per
        // single-ended slot.
        byte[] aiCfg = new byte[9];
        aiCfg[0] = getModeCode(chanMode);

        int rangeCode = mapRangeCode(chanMode, range);
        // Always 8, so every slot is written even in differential mode.
        int maxChan = getNumChans(AiChanMode.SINGLE_ENDED);

        for (int chan = 0; chan < maxChan; chan++)
        {
            mStoredRanges[chan] = (byte) rangeCode;
            aiCfg[chan + 1] = (byte) rangeCode;
        }
        mStoredMode = aiCfg[0];
        errorInfo = daqDev().send(CMD_AINCONFIG, 0, 0, aiCfg, aiCfg.length,
                1000);
        if (errorInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), errorInfo);
        }
    }

    /*
     * Configures the given channel for the given chanMode and range
     */
    void configAIn(int chan, AiChanMode chanMode, byte gainCode) throws ULException
    {
        ErrorInfo errorInfo = ErrorInfo.NOERROR;
        byte[] aiCfg = new byte[9];
        // Single-ended channels map directly. Differential channel 3 maps to slot 6.
        int adcChan = getAdcChanNum(chan, chanMode);
        aiCfg[0] = getModeCode(chanMode);

        // A command goes out only when the cached mode or the cached range code for the slot
        // differs, so mStoredMode and mStoredRanges must always mirror what the hardware holds. The
        // command rewrites all eight slots, copying the others from the cache.
        if (mStoredMode != aiCfg[0] || mStoredRanges[adcChan] != gainCode)
        {
            // Copies the cached codes so the other slots are resent unchanged.
            for (int ch = 0; ch < getNumChans(AiChanMode.SINGLE_ENDED); ch++)
            {
                aiCfg[ch + 1] = mStoredRanges[ch];
            }
            aiCfg[adcChan + 1] = gainCode;
            errorInfo = daqDev().send(CMD_AINCONFIG, 0, 0, aiCfg, aiCfg.length,
                    1000);
            if (errorInfo != ErrorInfo.NOERROR)
            {
                throw new ULException(getAppContext(), errorInfo);
            }
            // The cache is updated only after the device accepted the command, so a failed send
            // leaves it unchanged.
            mStoredMode = aiCfg[0];
            mStoredRanges[adcChan] = gainCode;
        }
    }

    /**
     * Returns the ADC slot for a channel: unchanged for single-ended, doubled for differential.
     * For example, differential 2 gives slot 4.
     */
    int getAdcChanNum(int chan, AiChanMode mode)
    {
        int channelNum;
        if (mode == AiChanMode.SINGLE_ENDED)
        {
            channelNum = chan;
        }
        else
        {
            channelNum = (chan * 2);
        }
        return channelNum;
    }

    /**
     * Mode byte for AINCONFIG. Any mode other than SINGLE_ENDED maps to 0x02.
     */
    byte getModeCode(AiChanMode mode)
    {
        byte modeCode;
        if (mode == AiChanMode.SINGLE_ENDED)
        {
            modeCode = 0x00;
        }
        else
        {
            modeCode = 0x02;
        }
        return modeCode;
    }

    /**
     * Builds the 15-byte scan config. Bytes 0-3 hold the sample count (0 means continuous), bytes
     * 4-7 the retrigger count, bytes 8-11 the pacer period, byte 12 the channel mask, byte 13 the
     * packet size and byte 14 the option code. As a side effect it sets the actual scan rate.
     */
    ByteBuffer scanConfigArray(int lowChan, int highChan,
                               int numPoints, double rate, EnumSet<AiScanOption> options)
    {
        long period;
        int samples = numPoints;
        ByteBuffer scanCfg = DaqDevice.createByteBuffer(15);

        byte chans = getChannelMask(lowChan, highChan);

        int numChans = 0;
        if (queueEnabled())
        {
            numChans = queueLength();
        }
        else
        {
            numChans  = highChan - lowChan + 1;
        }

        // The size is stored minus one. In BLOCKIO it is half the bulk endpoint's maximum packet
        // (two-byte samples), so 512-byte packets give 255. Otherwise it is the channel count, so
        // 4 channels give 3.
        byte packetSize = (byte) (getTransferMode() == TransferMode.BLOCKIO ?
                (daqDev().getBulkInEndpoint().getMaxPacketSize() / 2) - 1 :
                (numChans - 1));

        period = calcPacerPeriod(numChans, rate, options);

        byte opts = getOptionsCode(options); // get scan options

        // Stays 0 unless RETRIGGER is set. A non-positive mRetrigCount means one trigger per full
        // scan (numPoints). A finite scan clamps the count to numPoints, so numPoints 1000 with
        // mRetrigCount 5000 sends 1000. A continuous scan sends mRetrigCount as is.
        int retrigCount = 0;
        if (options.contains(AiScanOption.RETRIGGER))
        {
            if (mRetrigCount <= 0)
            {
                retrigCount = numPoints;
            }
            else
            {
                if (!options.contains(AiScanOption.CONTINUOUS))
                {
                    if (mRetrigCount > numPoints)
                    {
                        retrigCount = numPoints;
                    }
                    else
                    {
                        retrigCount = mRetrigCount;
                    }
                }
                else
                {
                    retrigCount = mRetrigCount;
                }
            }
        }

        // The retrigger count above was already derived from the original numPoints, so zeroing
        // the sample count here does not affect it.
        if (options.contains(AiScanOption.CONTINUOUS))
        {
            samples = 0;// infinite scan
        }

        scanCfg.putInt(0, samples);
        scanCfg.putInt(4, retrigCount);
        // Periods up to MAX_PACER_PERIOD keep their low 32 bits through the int cast, which is all
        // putInt writes.
        scanCfg.putInt(8, (int) period);
        scanCfg.put(12, chans);
        scanCfg.put(13, packetSize);
        scanCfg.put(14, opts);
        return scanCfg;
    }

    /**
     * Sets one bit per scanned channel. For example, channels 2 to 5 give 0x3C; with a queue, the
     * bits come from each element's channel. Channels 0 to 7 fit in the byte.
     */
    byte getChannelMask(final int lowChan, final int highChan)
    {
        byte chans = 0;

        if (!queueEnabled())
        {
            for (int chan = lowChan; chan <= highChan; chan++)
            {
                chans |= ((byte) (1 << chan));
            }
        }
        else
        {
            for (int i = 0; i < queueLength(); i++)
            {
                chans |= ((byte) (1 << mAQueue.get(i).channel));
            }
        }
        return chans;
    }

    /**
     * Returns the clock divider minus one and records the resulting per-channel rate. If
     * getClockFreq returned 40,000,000, a rate of 1000 on 4 channels gives aggRate 4000, period
     * 10000 - 1 = 9999, and actual rate 40,000,000 / 10000 / 4 = 1000.
     */
    long calcPacerPeriod(int chanCount, double rate, EnumSet<AiScanOption> options)
    {
        long period = 0;

        // calculate the pacer period for internally clocked acquisitions. Otherwise,
        // set the actual scan rate variable to the user specified rate
        if (!options.contains(AiScanOption.EXTCLOCK))
        {
            double aggRate = rate;
            if (!options.contains(AiScanOption.BURSTMODE))
            {
                // Outside burst mode the pacer times every individual sample, so the requested
                // per-channel rate is multiplied by the channel count.
                aggRate = rate * chanCount;
            }

            double clockFreq = daqDev().getClockFreq();

            period = (long) (clockFreq / aggRate);

            // The actual rate below divides by period + 1, hence the decrement. A result of 0 (a
            // rate at or above the clock) stays 0.
            if (period > 0)
            {
                period--;
            }

            // Very low rates would overflow the 32-bit register, so the period is clamped, which
            // raises the actual rate to the minimum.
            if (period > MAX_PACER_PERIOD)
            {
                period = MAX_PACER_PERIOD;
            }

            double actualrate = clockFreq / (double) (period + 1);
            if (!options.contains(AiScanOption.BURSTMODE))
            {
                actualrate = actualrate / (double) chanCount;
            }

            setActualScanRate(actualrate);
        }
        else
        {
            // With an external clock the period stays 0, and the requested rate is reported
            // unchanged.
            setActualScanRate(rate);
        }
        return period;
    }

    /**
     * Stops request resubmission, then starts a finite SINGLEIO scan on channel 0 at 50,000 Hz
     * (capped at the max scan rate), with as many samples as there are pending requests. It spins
     * until every request completes, then sends AINSTOP. This changes the transfer mode and the
     * actual scan rate as side effects.
     */
    ErrorInfo consumePendingRequests()
    {
        ULLog.d(TAG, "ConsumePendingRequests<-----");
        double rate = 50000;
        daqDev().mTransferIn.stopResubmission();
        ErrorInfo errorInfo = ErrorInfo.NOERROR;
        ErrorInfo singleCmdErrInfo;

        //Backup the queue and disable it for consume requests loop
        ArrayList<AQueueElement> tempAQueue = mAQueue;
        // The queue is cleared only for this restart scan and restored on both the success and
        // failure paths below.
        mAQueue = null;

        if (rate > getMaxScanRate())
        {
            rate = getMaxScanRate();
        }
        EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.SINGLEIO);
        setTransferMode(options, rate);

        int numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "Scan Count:" + numPoints);
        ByteBuffer bfr;
        bfr = scanConfigArray(0, 0, numPoints, rate, options); // get config array

        // Restart the scan
        singleCmdErrInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, bfr.array(), bfr.limit(), 1000);
        if (singleCmdErrInfo == ErrorInfo.NOERROR)
        {
            // wait until all the requests have been received
            while (daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
            {
                Thread.yield();
            }
            singleCmdErrInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
            errorInfo = singleCmdErrInfo;
            // Re enable the Queue
            mAQueue = tempAQueue;
            ULLog.d(TAG, "ConsumePendingRequests----->");
        }
        else
        {
            errorInfo = singleCmdErrInfo;
            mAQueue = tempAQueue;
            ULLog.d(TAG, "Unable to start scan !!!!");
        }
        return errorInfo;
    }

    /**
     * Stops resubmission and sends CMD_AIN_BULK_FLUSH with the pending request count as its value.
     * It then yields until none remain and returns the result of the flush command itself.
     */
    ErrorInfo aInBulkFlush()
    {
        ULLog.d(TAG, "aInBulkFlush<-----");
        ErrorInfo errorInfo = ErrorInfo.NOERROR;
        daqDev().mTransferIn.stopResubmission();

        int numRequests = 0;
        numRequests = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "Num Requests pending:" + numRequests);

        errorInfo = daqDev().send(CMD_AIN_BULK_FLUSH, numRequests, 0, null, 0,
                1000);

        while (daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
        {
            Thread.yield();
        }
        ULLog.d(TAG, "aInBulkFlush----->");
        return errorInfo;
    }

    /**
     * A null or empty array clears the queue. Otherwise every element must be non-null, use a
     * supported mode, match the first element's mode, name a channel below that mode's count, be
     * strictly above the previous channel and carry a valid range. The length must not exceed the
     * mode's maximum. Elements go into a temporary list, so any exception leaves the previous
     * queue in place. For example, differential channels 0, 2, 1 fail with BADADCHAN at index 2.
     */
    @Override
    synchronized void aLoadQueue(AQueueElement[] aQueue) throws ULException
    {

        if ((aQueue == null) || (aQueue.length == 0))
        {
            mAQueue = null;
            return;
        }

        ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();

        EnumSet<AiChanMode> supportedChanModes = getChanModes();
        // A null first element leaves chanMode null. The loop then throws BADADCHAN at index 0
        // before chanMode is used.
        AiChanMode chanMode = aQueue[0] == null ? null : aQueue[0].mode; // set up the chanMode for the queue
        // validate the elements in queue
        for (int i = 0; i < aQueue.length; i++)
        {
            if (aQueue[i] == null)
            {
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
            }

            if ((aQueue[i].mode == null) || (supportedChanModes.contains(aQueue[i].mode) == false))
            {
                throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
            }

            if (aQueue.length > getMaxQueueLength(aQueue[i].mode))
            {
                throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
            }

            if (chanMode != aQueue[i].mode)
            {
                throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
            }

            if (aQueue[i].channel >= getNumChans(chanMode))
            {
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
            }

            if ((i > 0) && (aQueue[i].channel <= aQueue[i - 1].channel))
            {
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
            }

            mapRangeCode(aQueue[i].mode, aQueue[i].range); // validate gain
            tempAQueue.add(aQueue[i]);
        }
        mAQueue = tempAQueue;
    }

    /**
     * Maps range to the device range code
     */
    private int mapRangeCode(AiChanMode chanMode, Range range) throws ULException
    {
        // Range codes depend on mode, so the same range maps differently: BIP10VOLTS is 0x00
        // single-ended but 0x01 differential.
        int rangeCode;
        if (chanMode == AiChanMode.SINGLE_ENDED)
        {
            switch (range)
            {
                case BIP10VOLTS:
                    rangeCode = 0x00;
                    break;
                case BIP5VOLTS:
                    rangeCode = 0x01;
                    break;
                case BIP2VOLTS:
                    rangeCode = 0x02;
                    break;
                case UNI10VOLTS:
                    rangeCode = 0x03;
                    break;
                default:
                    throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
            }
        }
        else
        {
            switch (range)
            {
                case BIP20VOLTS:
                    rangeCode = 0x00;
                    break;
                case BIP10VOLTS:
                    rangeCode = 0x01;
                    break;
                case BIP5VOLTS:
                    rangeCode = 0x02;
                    break;
                default:
                    throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
            }
        }
        return rangeCode;
    }

    /**
     * returns the index in the CalCoef array for the given range
     */
    @Override
    int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException
    {
        // Validates the arguments first. The returned index follows the same numbering as
        // mapRangeCode for each mode.
        int calCoefIndex;
        check_GetCalCoefIndex_Args(channel, chanMode, range);
        if (chanMode == AiChanMode.SINGLE_ENDED)
        {
            switch (range)
            {
                case BIP10VOLTS:
                    calCoefIndex = 0;
                    break;
                case BIP5VOLTS:
                    calCoefIndex = 1;
                    break;
                case BIP2VOLTS:
                    calCoefIndex = 2;
                    break;
                case UNI10VOLTS:
                    calCoefIndex = 3;
                    break;
                default:
                    throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
            }
        }
        else
        {
            switch (range)
            {
                case BIP20VOLTS:
                    calCoefIndex = 0;
                    break;
                case BIP10VOLTS:
                    calCoefIndex = 1;
                    break;
                case BIP5VOLTS:
                    calCoefIndex = 2;
                    break;
                default:
                    throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
            }
        }

        return (calCoefIndex);
    }

    @Override
    void stopBackground() throws ULException
    {

        // The status timer is cancelled first so it does not poll while the scan is being torn
        // down.
        if (mStatusTimer != null)
        {
            mStatusTimer.cancel();
        }

        daqDev().mTransferIn.stopTransfer();

        ErrorInfo errorInfo = ErrorInfo.NOERROR;

        // Without the FPGA no stop command is sent, but the base-class stop still runs before
        // NOFPGA is thrown.
        if (daqDev().isFpgaLoaded(errorInfo) == false)
        {
            if (errorInfo == ErrorInfo.NOERROR)
            {
                errorInfo = ErrorInfo.NOFPGA;
            }

            super.stopBackground();
            throw new ULException(getAppContext(), errorInfo);
        }

        errorInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);

        try
        {
            // Waits 50 ms after AINSTOP before counting requests that are still outstanding. An
            // interruption is only printed.
            Thread.sleep(50);
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }

        final int numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "NumOfRequestPending = " + numOFRequestsPending);

        // A flush result replaces the AINSTOP result, so only the later error is reported.
        if (numOFRequestsPending > 0)
        {
            errorInfo = aInBulkFlush();
        }
        // Base-class cleanup runs even when an error is about to be thrown.
        super.stopBackground();
        if (errorInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), errorInfo);
        }
    }

    /**
     * Sets up Trigger type and channel settings
     */
    @Override
    synchronized void setTrigger(int trigChan, TriggerType type,
                                 double lowThreshold, double highThreshold,
                                 ThresholdUnit thresholdUnit, long retriggerCount) throws ULException
    {
        // Only the trigger type reaches the hardware; the channel, thresholds and unit are not
        // used here. An unsupported type yields BADTRIGTYPE without sending anything. A count
        // above Integer.MAX_VALUE throws BADCOUNT after the trigger was already sent, leaving
        // mRetrigCount unchanged. Zero or negative counts are stored and later treated as one
        // trigger per full scan.
        ErrorInfo errorInfo = ErrorInfo.NOERROR;
        if (getTriggerTypes().contains(type) == false)
        {
            errorInfo = ErrorInfo.BADTRIGTYPE;
        }
        else
        {
            if (type == TriggerType.TRIG_HIGH)
            {
                mTrigCfg = 0x2;
            }
            else if (type == TriggerType.TRIG_LOW)
            {
                mTrigCfg = 0;
            }
            else if (type == TriggerType.TRIG_POS_EDGE)
            {
                mTrigCfg = 0x3;
            }
            else if (type == TriggerType.TRIG_NEG_EDGE)
            {
                mTrigCfg = 0x1;
            }

            errorInfo = setupTrigger();
        }

        if (errorInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), errorInfo);
        }
        else
        {
            if (retriggerCount > Integer.MAX_VALUE)
            {
                throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
            }
            mRetrigCount = (int) retriggerCount;
        }

    }

    /*
     * configures the trigger settings in the hardware
     */
    ErrorInfo setupTrigger()
    {
        // Sends the cached trigger code as a one-byte payload and returns the device status
        // without throwing.
        ErrorInfo errorInfo = ErrorInfo.NOERROR;
        byte[] cfg = new byte[1];
        cfg[0] = mTrigCfg;
        errorInfo = daqDev().send(CMD_SETTRIG, 0, 0, cfg, cfg.length, 1000);
        return errorInfo;
    }

    /**
     * RETRIGGER takes precedence and gives 0x48, which includes the 0x08 bit used for EXTTRIGGER
     * alone. BURSTMODE adds 0x01, so RETRIGGER with BURSTMODE yields 0x49.
     */
    private byte getOptionsCode(EnumSet<AiScanOption> options)
    {
        byte optcode = 0;
        if (options.contains(AiScanOption.RETRIGGER))
        {
            optcode = 0x48;
        }
        else if (options.contains(AiScanOption.EXTTRIGGER))
        {
            optcode = 0x08;
        }

        if (options.contains(AiScanOption.BURSTMODE))
        {
            optcode |= 0x01;
        }
        return optcode;
    }

    /**
     * Registers exactly the ranges mapRangeCode and getCalCoefIndex accept for each mode.
     */
    void addSupportedRanges()
    {
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP20VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP5VOLTS);
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS);
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP2VOLTS);
        addRange(AiChanMode.SINGLE_ENDED, Range.UNI10VOLTS);
    }
}
