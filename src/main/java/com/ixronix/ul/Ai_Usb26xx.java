/*
 * Runs the analog-input side of a USB data-acquisition device: single readings, hardware-paced
 * scans and a self-calibration that writes slope and offset pairs to EEPROM. The constructor
 * chooses 16 or 64 channels and one or four voltage ranges from the product id. Every reading or
 * scan first sends a channel/range table with CMD_AINCONFIG. A scan then clears the FIFO, arms
 * bulk-in transfers and only then sends the start command. mTrigCfg and mRetrigCount come from
 * setTrigger and feed the scan configuration, and mAQueue holds a validated channel queue.
 * stopBackground drains leftover bulk requests with a short one-channel scan, and calibration
 * reuses aInScan and stopBackground for each reference voltage.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

/**
 * Device-specific analog-input module: the base class keeps the limits set in the constructor, and
 * the methods here turn requests into vendor commands sent through daqDev().
 */
class Ai_Usb26xx extends Ai_UsbModule
{
    private static final String TAG = "UL->" + Ai_Usb26xx.class.getSimpleName();
    /**
     * Sample FIFO depth passed to setFifoSize.
     */
    private static final int FIFO_SIZE = 8192;
    /**
     * Status bit masks handed to the base class through setOverrunBitMask and
     * setScanRunningBitMask.
     */
    private static final int OVERRUN_BITMASK = 0x04;
    private static final int SCANRUNNING_BITMASK = 0x02;
    /**
     * Accepted window for the fitted slope in calAdc; a result outside 0.9 to 1.2 fails
     * calibration for that range.
     */
    private static final float MAX_SLOPE = 1.2F;
    private static final float MIN_SLOPE = 0.9F;
    /**
     * Offset limits in ADC counts, because calAdc fits desired counts against measured counts.
     */
    private static final int MAX_OFFSET = 10000;
    private static final int MIN_OFFSET = -10000;
    /**
     * Number of reference voltages measured per range; it sizes the arrays in calAdc and is the n
     * of the least-squares fit.
     */
    private static final int CAL_REF_COUNT = 3;
    /**
     * Six bytes: year, month, day, hour, minute, second, as written by storeCalDate.
     */
    private static final int CAL_DATE_SIZE = 6;
    /**
     * EEPROM address of the stored reference voltages read by getVRefs.
     */
    private static final int VREFS_ADDR = 0x7540;
    /**
     * Largest value of the 32-bit pacer period; it limits calcPacerPeriod and sets the slowest
     * scan rate.
     */
    private static final long MAX_PACER_PERIOD = 0xffffffffL;
    private static final int CMD_AIN = 0x10;
    private static final int CMD_AINSCAN_START = 0x12;
    private static final int CMD_AINSTOP = 0x13;
    private static final int CMD_AINCONFIG = 0x14;
    private static final int CMD_AINSCAN_CLEARFIFO = 0x15;
    private static final int CMD_SETTRIG = 0x43;

    /**
     * Trigger configuration byte chosen by setTrigger and sent by setupTrigger.
     */
    private byte        mTrigCfg = 0;

    Ai_Usb26xx(UsbDaqDevice d)
    {
        super(d);

        // Slowest pacer rate: the clock frequency divided by the largest period the counter can
        // hold.
        double         minRate  = d.getClockFreq() / MAX_PACER_PERIOD;

        EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.DEFAULTIO,
                AiScanOption.CONTINUOUS, AiScanOption.EXTTRIGGER, AiScanOption.EXTCLOCK,
                AiScanOption.BLOCKIO, AiScanOption.SINGLEIO,AiScanOption.BURSTMODE,AiScanOption.NOCALIBRATEDATA,AiScanOption.RETRIGGER);

        //Set Scan Options
        setScanOptions(options);

        //this device has a clock pacer
        hasPacer(true);
        // These four product ids get 64 single-ended channels and every other id gets 16; no model
        // has differential channels.
        if(d.getProductId() == 0x118 || d.getProductId() == 0x119 || d.getProductId() == 0x126 || d.getProductId() == 0x122)
        {
            setTotalNumChans(64);
            setNumChans(AiChanMode.DIFFERENTIAL, 0);
            setNumChans(AiChanMode.SINGLE_ENDED, 64);
            addChanType(0,63,AiChanType.VOLTAGE);
        }
        else
        {
            setTotalNumChans(16);
            setNumChans(AiChanMode.DIFFERENTIAL, 0);
            setNumChans(AiChanMode.SINGLE_ENDED, 16);
            addChanType(0, 15, AiChanType.VOLTAGE);
        }

        setResolution(16);
        setMinScanRate(minRate);
        setMaxScanRate(1000000);
        setMaxThroughput(1000000);
        setMaxBurstRate(0);
        setMaxBurstThroughput(0);
        setFifoSize(FIFO_SIZE);
        setChanModes(EnumSet.of(AiChanMode.SINGLE_ENDED));
        addSupportedRanges();
        setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
        setTriggerTypes(EnumSet.of(TriggerType.TRIG_HIGH, TriggerType.TRIG_LOW, TriggerType.TRIG_POS_EDGE,TriggerType.TRIG_NEG_EDGE));
        // The queue can hold at most one entry per single-ended channel, and aLoadQueue enforces
        // this.
        setMaxQueueLength(AiChanMode.SINGLE_ENDED, getNumChans(AiChanMode.SINGLE_ENDED));
        setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
        setChanQueueLimitations(EnumSet.noneOf(AiChanQueueLimitation.class));
        // The coefficient table starts here with four slope/offset entries, one per range index
        // from getCalCoefIndex; the calibration date is stored at the separate address below.
        setCalCoefsStartAddr(0x7500);//for 26xx
        setCalDateAddr(0x75A0);
        setCalCoefCount(4);
        // Two bytes per sample, matching the 16-bit unsigned results read in aIn.
        setSampleSize(2);
        setOverrunBitMask(OVERRUN_BITMASK);
        setScanRunningBitMask(SCANRUNNING_BITMASK);
    }

    @Override
    void initialize()
    {
        // Loads stored coefficients, selects a positive-edge trigger with retrigger count 0,
        // configures every channel for ±10 V, then takes one throwaway count reading on channel 0.
        // Errors are only printed, so a failed initialization does not stop construction of the
        // device.
        try
        {

            //load calibration coefficients
            loadAdcCoefficients();

            setTrigger(0,TriggerType.TRIG_POS_EDGE,0,0,null,0);
            //Setup AInConfig
            loadAInConfigs(Range.BIP10VOLTS,0,getNumChans(AiChanMode.SINGLE_ENDED)-1,false);
            aIn(0, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.COUNTS);
        }
        catch (ULException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each call reconfigures only the requested channel with the requested range, so a table left
     * by an earlier scan or queue is replaced.
     */
    @Override
    public synchronized double aIn(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException
    {
        ErrorInfo     errInfo = ErrorInfo.NOERROR;
        long rawData   = 0;
        double        data;

        //check arguments
        check_AIn_Args(channel, chanMode, range, unit);
        // A one-entry table is sent with size 0, the index of its last entry.
        loadAInConfigs(range,channel,channel,false);
        //Setup Return Buffer
        ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);

        // The channel number travels as the request value, and the device fills the two-byte
        // buffer with one sample.
        errInfo = daqDev().query(CMD_AIN,channel, 0,aiDataBuf.array(),aiDataBuf.capacity(),1000);

        if(errInfo != ErrorInfo.NOERROR)
        {
            // Argument errors are thrown earlier by check_AIn_Args; this one carries the device's
            // error.
            throw new ULException(getAppContext(),errInfo);
        }
        //Device returns 16bit unsigned data
        rawData = aiDataBuf.getShort() & 0xFFFFL;
        //return the converted data
        data = calData(channel, chanMode, range, rawData, unit);

        // The mask undoes sign extension from getShort; for example, a raw 0x8000 reads as -32768
        // and becomes 32768 before calData scales it.
        return data;

    }

    /**
     * Returns the actual pacer rate, which calcPacerPeriod records as a side effect of
     * scanConfigArray.
     */
    @Override
    public synchronized double aInScan(int lowChan, int highChan, AiChanMode chanMode,
                                          Range range, int samplesPerChan, double rate,
                                          EnumSet<AiScanOption> options, AiUnit unit, double[][] dataBuffer)
        throws ULException
    {
        ErrorInfo     errInfo;
        int                    numChans;
        ByteBuffer scanCfg;
        CalCoef[] calCoefs = null;
        LongRef pipeStatusRef = new LongRef();

        // Must run before scanConfigArray, which reads getTransferMode to choose the packet size.
        setTransferMode(options,rate);

        // With a queue loaded, the channel count comes from the queue and lowChan/highChan only
        // feed the coefficient lookup.
        if(queueEnabled())
            numChans = queueLength();
        else
            numChans = highChan - lowChan +1;

        //set stage size for scan
        int stageSize = calcStageSize(rate,numChans,samplesPerChan);

        //get calibration coefficients
        calCoefs = getScanCalCoefs(lowChan, highChan, chanMode,range,options, unit);

        //setup ain configs
        loadAInConfigs(range,lowChan,highChan,queueEnabled());

        //setup scan parameters - get a byte array for scan configuration
        scanCfg = scanConfigArray(numChans,samplesPerChan,rate,options);

        //get pipe status
        daqDev().getPipeStatus(daqDev().getBulkInEndpoint(),pipeStatusRef);

        //Clear Scan Fifo
        errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);


        // Transfers are set up only if the FIFO clear succeeded. mTransferErrInfo is reset so an
        // error from an earlier scan is not reported for this one. Scan info must be given before
        // initializeTransfers, and both happen before the start command, so requests are waiting
        // when data arrives.
        if(errInfo == ErrorInfo.NOERROR)
        {

            mTransferErrInfo = ErrorInfo.NOERROR;

            //set data transfer settings
            daqDev().mTransferIn.setScanInfo(numChans, samplesPerChan, getSampleSize(),
                    getResolution(), options, getTransferMode(), calCoefs, unit, dataBuffer);

            //Initialise Settings
            daqDev().mTransferIn.initializeTransfers(stageSize);

            //Send Command
            errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
        }

        // A failure of either the clear or the start still goes through stopBackground, which
        // stops the device and drains any requests already queued, before the error is thrown.
        if(errInfo != ErrorInfo.NOERROR)
        {
            stopBackground();
            throw new ULException(getAppContext(),errInfo);
        }

        // The scan is marked running and status polling begins only after the start command was
        // accepted.
        setScanState(1);
        startStatusTimer();

        return actualScanRate();
    }

    /**
     * Builds the 64-byte table sent with CMD_AINCONFIG. Each byte ORs the channel number with the
     * range code shifted left by 5; for example, channel 3 with range code 1 gives 0x23. The
     * request index is the last entry's position, and the request value is 1 when cal mode is on.
     */
    void loadAInConfigs(Range range, int LowChan, int HighChan, boolean QueueEnabled) throws ULException
    {
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        byte[]        aiCfg    = new byte[64];
        int           enableCal;
        int           channel;
        int           rangeCode;
        int           size;

        if(calModeEnabled())
            enableCal = 1;
        else
            enableCal = 0;

        for(int i=0; i < aiCfg.length;i++)
            aiCfg[i] = 0;

        // Without a queue, the channels lowChan..highChan share one range and are packed from
        // entry 0. For example, channels 2 to 5 fill entries 0 to 3 and send size 3.
        if(!QueueEnabled)
        {
            rangeCode = mapRangeCode((range));
            int i = 0;
            for(int j=LowChan;j<=HighChan;i++,j++)
                aiCfg[i] = (byte) (j | (byte)(rangeCode << 5));
            size = i-1;
        }
        else
        {
            // we're using the queue
            // build the Byte Array
            for(int i=0;i<mAQueue.size();i++)
            {
                channel = mAQueue.get(i).channel;
                rangeCode = mapRangeCode(mAQueue.get(i).range);
                aiCfg[i] = (byte) (channel | (byte) (rangeCode << 5));
            }
            size = mAQueue.size()-1;

        }
        //Send the command
        errInfo = daqDev().send(CMD_AINCONFIG,enableCal,size,aiCfg,aiCfg.length,1000);

        if(errInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), errInfo);
        }

    }

    /**
     * Builds the 14-byte CMD_AINSCAN_START payload: scan count at 0, retrigger count at 4, pacer
     * period at 8, packet size at 12 and option code at 13. Absolute puts keep the position at 0,
     * so the caller sends limit(), which is all 14 bytes.
     */
    ByteBuffer    scanConfigArray(int chanCount, int numPoints, double rate,
                                  EnumSet<AiScanOption> options)
    {

        ByteBuffer scanCfg = DaqDevice.createByteBuffer(14);
        byte            packetSize;
        long          period;
        byte            optionCode;
        int             scanCount;
        int             retrigCount = 0;

        scanCount = numPoints;

        // In block mode the packet size is one less than the number of two-byte samples in a bulk
        // packet; a 512-byte endpoint gives 255. Otherwise it is one less than the channel count,
        // so a single-channel scan gives 0.
        if(getTransferMode() ==  TransferMode.BLOCKIO)
            packetSize =  (byte) (daqDev().getBulkInEndpoint().getMaxPacketSize()/2 - 1);
        else
            packetSize = (byte) (chanCount-1);

        // Also stores the actual scan rate that aInScan returns.
        period = calcPacerPeriod(rate,options);

        optionCode = getOptionsCode(options);

        // Retrigger count: a stored count of zero or less means use numPoints. A finite scan caps
        // the stored count at numPoints, so 2500 with 1000 points becomes 1000. A continuous scan
        // keeps 2500. Without RETRIGGER the count stays 0.
        if(options.contains(AiScanOption.RETRIGGER))
        {
            if(mRetrigCount <= 0)
            {
                retrigCount = numPoints;
            }
            else if(!options.contains(AiScanOption.CONTINUOUS))
            {
                // the retrigger count can't exceed the number of points
                if(mRetrigCount > numPoints)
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

        // Continuous scans send a scan count of 0. This happens after the retrigger count has
        // already used numPoints.
        if(options.contains(AiScanOption.CONTINUOUS))
            scanCount = 0;

        //Setup the ByteBuffer

        scanCfg.putInt(0, scanCount);
        scanCfg.putInt(4, retrigCount);
        // The cast keeps the low 32 bits, so the maximum period 0xffffffff is written as all ones.
        scanCfg.putInt(8, (int) (period));
        scanCfg.put(12, packetSize);
        scanCfg.put(13, optionCode);



        return scanCfg;
    }

    //Calcuate the Pacer Period
    long calcPacerPeriod(double rate, EnumSet<AiScanOption> options)
    {
        // Internal pacing uses period = floor(clock / rate) - 1, capped at MAX_PACER_PERIOD, and
        // actual rate = clock / (period + 1). With a 10 MHz clock and 3000 S/s: floor(3333.3) =
        // 3333, the period is 3332 and the actual rate is about 3000.3 S/s. A rate at or above the
        // clock gives period 0 and the full clock rate.
        double         clockFreq;
        double        actualrate;
        long          period = 0;

        if(!options.contains(AiScanOption.EXTCLOCK))
        {
            clockFreq = daqDev().getClockFreq();

            //calculate the clock period,
            //subtract 1 from the period
            period = (long) (clockFreq / rate);

            if(period > 0)
                period = period - 1;

            if(period > MAX_PACER_PERIOD)
                period = MAX_PACER_PERIOD;

            actualrate = clockFreq / (1 + period);

            //set the actual rate
            setActualScanRate(actualrate);
        }
        else
        {
            // With an external clock the device is not paced internally, so the period is 0 and
            // the requested rate is reported as the actual rate.
            period = 0L;
            //set Actual Sample Rate
            setActualScanRate(rate);
        }
        return period;
    }

    //Transfer requests can still be pending after a scan is stopped.
    //Fill them with a short single channel scan (one sample for each
    //pending request) so that BulkTransferIn stops requesting transfers.

    ErrorInfo consumePendingRequests()
    {
        // Resubmission is stopped first, because otherwise each completed request would be
        // replaced and the wait loop below would never end.
        ULLog.d(TAG, "ConsumePendingRequests<-----");
        //Make sure BulkTransferIn stops itself from resubmitting for more transfer
        daqDev().mTransferIn.stopResubmission();
        double         rate;
        int           chanCount;
        ByteBuffer scanCfg;
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        EnumSet<AiScanOption> options = EnumSet.noneOf(AiScanOption.class);
        // The queue is set aside so the drain scan uses a single channel. It is put back after the
        // drain scan has been stopped, or when the drain scan fails to start.
        ArrayList<AQueueElement> tempAQueue = mAQueue;
        mAQueue = null;
        //Scan at 50Khz
        rate = 50000.0;

        // The drain rate of 50 kS/s is capped at the module's maximum scan rate.
        if(rate > getMaxScanRate())
        {
            rate = getMaxScanRate();
        }
        //Add Single TransferIO Option
        options.add(AiScanOption.SINGLEIO);

        // SINGLEIO makes scanConfigArray use chanCount - 1 = 0 as packet size, so each sample
        // completes one request.
        setTransferMode(options, rate);

        //This command is not user executed, use single channel
        chanCount = 1;

        //Setup AInConfig
        try
        {
            // A failure here is only logged, and the drain scan is still attempted with the
            // previous table.
            loadAInConfigs(Range.BIP10VOLTS,0,0,false);
        }
        catch(ULException e)
        {
            ULLog.d(TAG,"Unable to setup scan !!!!");
        }

        int      numPendingTransfer = daqDev().mTransferIn.getNumberOfRequestsPending();
        //num of samples is equal to the outstanding requests, we dont care about what we receive

        int      numPoints = numPendingTransfer;
        ULLog.d(TAG,"Scan Count:"+numPendingTransfer);
        //setup scan parameters - get a byte array for scan configuration
        scanCfg = scanConfigArray(chanCount,numPoints,rate,options);

        //Send Command to start
        errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);

        // Only after every pending request has completed is the stop command sent, and its result
        // becomes the return value. The queue is put back in both outcomes.
        if(errInfo == ErrorInfo.NOERROR)
        {
            //Run thru till its complete, BulkTransferIn will not Schedule further requests
            while(daqDev().mTransferIn.getNumberOfRequestsPending()>0)
            {
                Thread.yield();
            }
            //We have completed the transfer stop.
            errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
            mAQueue = tempAQueue;
            ULLog.d(TAG,"ConsumePendingRequests----->");
            return errInfo;
        }
        else
            ULLog.d(TAG,"Unable to start scan !!!!");

        mAQueue = tempAQueue;
        return errInfo;
    }
    //setup ADCQueue
    @Override
    synchronized void aLoadQueue(AQueueElement[] queue) throws ULException
    {
        // Every element is checked before anything is stored, so any exception leaves the previous
        // queue in place.
        ArrayList<AQueueElement> tempAQueue;
        EnumSet<AiChanMode> supportedChanModes;
        AiChanMode      chanMode;

        // A null or empty array clears the queue rather than storing an empty list.
        if((queue == null) || (queue.length == 0))
            // null the queue
        {
            mAQueue = null;
            return;
        }

        tempAQueue = new ArrayList<AQueueElement>();
        supportedChanModes = getChanModes();
        // A null first element leaves chanMode null, and the loop then throws BADADCHAN at index
        // 0.
        chanMode = queue[0] == null ? null : queue[0].mode;

        for(int i=0; i < queue.length; i++)
        {
            if(queue[i] == null)
                // missing element
            {
                throw new ULException(getAppContext(),ErrorInfo.BADADCHAN);
            }
            //check channel mode
            if((queue[i].mode == null) || (!supportedChanModes.contains(queue[i].mode)))
            {
                throw new ULException(getAppContext(),ErrorInfo.BADCHANMODE);
            }

            // The length limit is looked up for each element's mode; all modes must match the
            // first element's mode.
            if(queue.length > getMaxQueueLength(queue[i].mode))
                // too many elements
            {
                throw new ULException(getAppContext(),ErrorInfo.BADQUEUESIZE);
            }

            if(chanMode != queue[i].mode)
                // mixed channel modes
            {
                throw new ULException(getAppContext(),ErrorInfo.MIXEDCHANMODE);
            }

            // check channel
            if(queue[i].channel >= getNumChans(chanMode))
            {
                throw new ULException(getAppContext(),ErrorInfo.BADADCHAN);
            }

            //check range
            mapRangeCode(queue[i].range);
            tempAQueue.add(queue[i]);
        }

        mAQueue = tempAQueue;
    }

    private int mapRangeCode(Range range)
        throws ULException
    {
        int rangeCode;
        // These four product ids accept four bipolar ranges coded 0 to 3, and every other id
        // accepts only ±10 V as code 0. The lists match addSupportedRanges and calibrate.
        if(daqDev().getProductId() == 0x124 || daqDev().getProductId() == 0x125 || daqDev().getProductId() == 0x126 || daqDev().getProductId() == 0x122)
        {
            switch(range)
            {
                case BIP10VOLTS:
                    rangeCode = 0;
                    break;
                case BIP5VOLTS:
                    rangeCode = 1;
                    break;
                case BIP2VOLTS:
                    rangeCode = 2;
                    break;
                case BIP1VOLTS:
                    rangeCode = 3;
                    break;
                default:
                    throw new ULException(getAppContext(),ErrorInfo.BADRANGE);
            }
        }
        else
        {
            switch(range)
            {
                case BIP10VOLTS:
                rangeCode = 0;
                break;
                default:
                throw new ULException(getAppContext(),ErrorInfo.BADRANGE);
            }
        }
        return rangeCode;
    }


    /**
     * The index depends only on the range, so every channel shares one coefficient pair per range.
     * storeCalCoefs multiplies it by CAL_COEF_SIZE; for example, ±2 V gives index 2.
     */
    @Override
    int getCalCoefIndex(int channel, AiChanMode channelMode, Range range) throws ULException
    {
        int                calCoefIndex;

        //check arguments
        check_GetCalCoefIndex_Args(channel, channelMode, range);

        switch(range)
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
            case BIP1VOLTS:
                calCoefIndex = 3;
                break;
            default:
                throw new ULException(getAppContext(),ErrorInfo.BADRANGE);
        }
        return calCoefIndex;
    }

    /**
     * Order: cancel status polling, stop bulk transfers, then send the stop command. The 50 ms
     * pause lets in-flight requests settle before they are counted. Leftovers are drained by
     * consumePendingRequests, whose result replaces the stop command's result.
     * super.stopBackground runs in every case, and any error is thrown only afterwards.
     */
    @Override
    void stopBackground() throws ULException
    {

        //If there are pending requests, Run them thru as single ops

        if(mStatusTimer != null)
        {
            mStatusTimer.cancel();
        }
        daqDev().mTransferIn.stopTransfer();

        ErrorInfo errInfo = ErrorInfo.NOERROR;
        errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
        //Make sure the pending requestes are not lost during the Cancelation ..Sleep for a while
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that sleep cleared, so callers can still see it.
            Thread.currentThread().interrupt();
        }
        int      numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG,"NumOfRequestPending = "+numOFRequestsPending);

        if(numOFRequestsPending > 0)
            errInfo = consumePendingRequests();

        super.stopBackground();

        if(errInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(),errInfo);
        }
    }

    @Override
    synchronized void setTrigger(int trigChan, TriggerType type, double lowThreshold, double highThreshold, ThresholdUnit units, long retriggerCount) throws ULException
    {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        // The trigger channel, thresholds and units are not used; only the type and retrigger
        // count affect the device.
        if(!getTriggerTypes().contains(type))
        {
            throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
        }

        // Maps the trigger type to the device byte: high 0x02, low 0x00, rising edge 0x03, falling
        // edge 0x01.
        if(type == TriggerType.TRIG_HIGH)
            mTrigCfg = 0x02;
        else if(type == TriggerType.TRIG_LOW)
            mTrigCfg = 0x00;
        else if(type == TriggerType.TRIG_POS_EDGE)
            mTrigCfg = 0x03;
        else if(type == TriggerType.TRIG_NEG_EDGE)
            mTrigCfg = 0x01;

        // The byte is sent right away. If the count check below then throws BADCOUNT, the new
        // trigger type is already on the device and mRetrigCount keeps its old value.
        errInfo = setupTrigger();
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }

        if(retriggerCount > Integer.MAX_VALUE)
        {
            throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
        }

        // Values of zero or below are stored as given; scanConfigArray treats them as "use the
        // scan's point count".
        mRetrigCount = (int)retriggerCount;

    }

    ErrorInfo setupTrigger()
    {
        ErrorInfo      errInfo = ErrorInfo.NOERROR;
        byte[]       cfg     = new byte[1];

        cfg[0] = mTrigCfg;

        errInfo =  daqDev().send(CMD_SETTRIG, 0, 0, cfg, cfg.length, 1000);
        return errInfo;
    }

    /**
     * RETRIGGER gives 0x48, which also contains EXTTRIGGER's 0x08 bit, and BURSTMODE ORs in 0x01.
     * For example, RETRIGGER with BURSTMODE gives 0x49. Other options add nothing to this byte;
     * EXTCLOCK acts only through a zero pacer period.
     */
    byte getOptionsCode(EnumSet<AiScanOption> options)
    {
        byte optcode = 0;
        if(options.contains(AiScanOption.RETRIGGER))
            optcode = 0x48;
        else if(options.contains(AiScanOption.EXTTRIGGER))
            optcode = 0x08;

        if(options.contains(AiScanOption.BURSTMODE))
            optcode |= 0x01;

        return optcode;
    }

    void addSupportedRanges()
    {
        // ±10 V is always supported; the four listed product ids add ±5, ±2 and ±1 V.
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);
        if(daqDev().getProductId() == 0x124 || daqDev().getProductId() == 0x125 || daqDev().getProductId() == 0x126 || daqDev().getProductId() == 0x122)
        {
            addRange(AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS);
            addRange(AiChanMode.SINGLE_ENDED, Range.BIP2VOLTS);
            addRange(AiChanMode.SINGLE_ENDED, Range.BIP1VOLTS);
        }
    }

    //Calibrate each supported range, then store the calibration date
    @Override
    void calibrate() throws ULException
    {
        // Calibration needs the scan machinery, so it is refused while a scan runs.
        if (daqDev().isScanRunning())
            throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);
        try
        {
            // Each calAdc call turns cal mode on and stores and reloads coefficients for its range
            // before the next range starts.
            calAdc(Range.BIP10VOLTS);
            if(daqDev().getProductId() == 0x124 || daqDev().getProductId() == 0x125 || daqDev().getProductId() == 0x126 || daqDev().getProductId() == 0x122)
            {
                calAdc(Range.BIP5VOLTS);
                calAdc(Range.BIP2VOLTS);
                calAdc(Range.BIP1VOLTS);
            }
            // The date is written only after every supported range has been calibrated, then cal
            // mode is turned off. On any failure, cal mode is turned off and the exception is rethrown.
            storeCalDate();
            enableCalMode(false);
        } catch (ULException e) {
            enableCalMode(false);
            throw e;
        }
    }

    /**
     * Measures three reference voltages on channel 0 and fits desired counts against measured
     * counts by least squares. The result is written to EEPROM as this range's slope and offset.
     */
    void calAdc(Range range) throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        // Each reference is averaged over 1000 samples at 250 kS/s. NOCALIBRATEDATA keeps them as
        // raw counts, unaffected by coefficients stored earlier.
        double[][] dataBuffer = new double[1][1000];
        double rate = 250000.0;
        EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.NOCALIBRATEDATA);
        int[] calIdx = new int[3];
        double[] s_desired = new double[3];
        double[] s_avgerage = new double[3];
        double slope = 0.0;

        // enable the calibration mode
        enableCalMode(true);

        // setup the calibration reference index and desired values
        getCalOutputIndexs(range, calIdx);
        getVRefs(range, s_desired);
        // read the vRef samples
        for (int i = 0; i < CAL_REF_COUNT; i++) {
            // select the calibration source
            daqDev().setCalOutput(calIdx[i]);
            try
            {
                // Gives the selected calibration source 500 ms to settle before sampling.
                Thread.sleep(500);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // setup the input scan
            check_AInScan_Args(0, 0, AiChanMode.SINGLE_ENDED, range, dataBuffer[0].length, rate, options, dataBuffer);
            aInScan(0, 0, AiChanMode.SINGLE_ENDED, range, dataBuffer[0].length,
                    rate, options, AiUnit.COUNTS, dataBuffer);
            // wait for the scan to finish
            Status scanStatus;
            // Busy-polls until the status is no longer 1 (running). stopBackground then cleans up
            // the scan before its error is checked.
            while (true) {
                scanStatus = getStatus();

                if (scanStatus.currentStatus == 1)
                    continue;
                else
                    break;
            }
            stopBackground();
            if (scanStatus.errorInfo != ErrorInfo.NOERROR) {
                throw new ULException(getAppContext(), scanStatus.errorInfo);
            }
            // compute the mean of the samples collected
            s_avgerage[i] = 0;
            for (int j = 0; j < dataBuffer[0].length; j++) {
                s_avgerage[i] += dataBuffer[0][j];
            }
            s_avgerage[i] = (s_avgerage[i] / dataBuffer[0].length);
        }
        // compute the linear fit of the samples (this will be used to calibrate the input)
        double s_desired_sum = 0.0, s_avgerage_sum = 0.0, s_avgerage_sqr = 0.0;
        for (int i = 0; i < CAL_REF_COUNT; i++) {
            s_desired_sum += s_desired[i];
            s_avgerage_sum += s_avgerage[i];
            s_avgerage_sqr += s_avgerage[i] * s_avgerage[i];
            slope += (s_avgerage[i] * s_desired[i]);
        }
        // slope = (n·Σxy − Σx·Σy) / (n·Σx² − (Σx)²), offset = (Σy − slope·Σx) / n, with x the
        // measured averages and y the desired counts. If every average reads 10 counts below its
        // target, the slope is 1 and the offset is 10.
        slope = (CAL_REF_COUNT * slope) - (s_avgerage_sum * s_desired_sum);
        slope = slope / ((CAL_REF_COUNT * s_avgerage_sqr) - (s_avgerage_sum * s_avgerage_sum));
        double offset = (s_desired_sum - (slope * s_avgerage_sum)) / (double) CAL_REF_COUNT;

        // validate the slope and offset values
        if (slope < MIN_SLOPE) {
            errInfo = ErrorInfo.MINSLOPEVALREACHED;
        } else if (slope > MAX_SLOPE) {
            errInfo = ErrorInfo.MAXSLOPEVALREACHED;
        }

        // The offset is checked after the slope, so when both are out of range the offset error is
        // the one reported.
        if (offset < MIN_OFFSET)
            errInfo = ErrorInfo.MINOFFSETVALREACHED;
        else if (offset > MAX_OFFSET)
            errInfo = ErrorInfo.MAXOFFSETVALREACHED;
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }

        // Reloading right after the write makes the new pair take effect for later calibrated
        // readings.
        storeCalCoefs(range, (float) slope, (float) offset);
        reloadCalCoefs();
    }

    /**
     * Reference 0 is the same for every range, and each range adds its own pair of output indices.
     * A range not listed leaves entries 1 and 2 at their earlier values.
     */
    void getCalOutputIndexs(Range range, int[] Idx) {
        Idx[0] = 0;
        switch (range) {
            case BIP10VOLTS:
                Idx[1] = 7;
                Idx[2] = 8;
                break;
            case BIP5VOLTS:
                Idx[1] = 5;
                Idx[2] = 6;
                break;
            case BIP2VOLTS:
                Idx[1] = 3;
                Idx[2] = 4;
                break;
            case BIP1VOLTS:
                Idx[1] = 1;
                Idx[2] = 2;
                break;
        }
    }

    /**
     * Reads the shared first reference as a float at VREFS_ADDR. It then reads the range's two
     * floats from VREFS_ADDR plus 4 bytes times getVRefOffset, so the pairs sit at +4, +12, +20
     * and +28. Each voltage is converted to counts as v / (scale / 65536) + 32768; with a scale of
     * 20, 5 V gives 16384 + 32768 = 49152.
     */
    void getVRefs(Range range, double[] Refs) throws ULException {
        float[] vrefs = new float[3];
        int vrefs_addr = VREFS_ADDR;
        int blockSize = 4;
        ByteBuffer buffer = DaqDevice.createByteBuffer(blockSize);
        daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, vrefs_addr, buffer, blockSize);
        vrefs[0] = buffer.getFloat(0);
        vrefs_addr += (blockSize * getVRefOffset(range));
        blockSize *= 2;
        buffer = DaqDevice.createByteBuffer(blockSize);
        daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, vrefs_addr, buffer, blockSize);
        // Relative reads follow, so the position is reset to read the two floats from the start of
        // the buffer.
        buffer.rewind();
        vrefs[1] = buffer.getFloat();
        vrefs[2] = buffer.getFloat();

        EUScale euScale = daqDev().getEUScaling(range);
        double lsb = euScale.scale / Math.pow(2, getResolution());
        long midpoint = 1 << (getResolution() - 1);
        for (int i = 0; i < CAL_REF_COUNT; i++) {
            Refs[i] = (vrefs[i] / lsb) + midpoint;
        }
    }

    /**
     * Offsets are in 4-byte float units; each range's pair takes two slots after the shared first
     * value.
     */
    int getVRefOffset(Range range) {
        int offset = 0;
        switch (range) {
            case BIP10VOLTS:
                offset = 1;
                break;
            case BIP5VOLTS:
                offset = 3;
                break;
            case BIP2VOLTS:
                offset = 5;
                break;
            case BIP1VOLTS:
                offset = 7;
                break;
        }
        return offset;
    }

    /**
     * The EEPROM write is bracketed: the unlock code goes to the unlock address, then slope and
     * offset are written, then 0 is written to the same address to lock it again.
     */
    void storeCalCoefs(Range range, float slope, float offset) throws ULException {

        //get adc index
        int calCoefIndex = getCalCoefIndex(0, AiChanMode.SINGLE_ENDED, range);

        //write the unlock code to memory
        int memUnlockCode = daqDev().getMemUnlockCode();
        ByteBuffer unlockBuffer = DaqDevice.createByteBuffer(2);

        //Write the CAL coeff WR Key
        unlockBuffer.putShort((short) memUnlockCode);
        int unlockAddr = daqDev().getMemUnlockAddr();

        //unlock the EEPROM
        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, unlockBuffer, unlockBuffer.capacity());

        //write the coefficients
        ByteBuffer calCoefBuffer = DaqDevice.createByteBuffer(CAL_COEF_SIZE);
        //write the Slope
        calCoefBuffer.putFloat(slope);
        //Write the Offset
        calCoefBuffer.putFloat(offset);

        //calculate the coefficient address location (slope and offset, 8 bytes per coefficient)
        int calCoefsAddr = getCalCoefsStartAddr() + (calCoefIndex * CAL_COEF_SIZE);

        //write new coefficients to memory
        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, calCoefsAddr, calCoefBuffer, calCoefBuffer.capacity());

        //clear the Write Key
        ByteBuffer lockBuffer = DaqDevice.createByteBuffer(2);
        lockBuffer.putShort((short) 0);
        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, lockBuffer, lockBuffer.capacity());
    }

    /**
     * Uses the same unlock, write and lock sequence as storeCalCoefs, this time for the six date
     * bytes.
     */
    void storeCalDate() throws ULException {
        //store calibration date for 26xx
        int memUnlockCode = daqDev().getMemUnlockCode();
        ByteBuffer unlockBuffer = DaqDevice.createByteBuffer(2);

        //Write the CAL coeff WR Key
        unlockBuffer.putShort((short) memUnlockCode);
        int unlockAddr = daqDev().getMemUnlockAddr();

        //unlock the EEPROM
        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, unlockBuffer, unlockBuffer.capacity());
        Date date = new Date();

        //write calibration date
        ByteBuffer calDateBuffer = ByteBuffer.allocate(CAL_DATE_SIZE);
        calDateBuffer.order(ByteOrder.BIG_ENDIAN); //26xx endian type
        int calDateAddr = getCalDateAddr();
        // getYear counts from 1900, so adding 1900 and subtracting 2000 leaves years since 2000 in
        // one byte. The month gets + 1 because getMonth counts from 0.
        calDateBuffer.put((byte) (date.getYear() + 1900 - 2000));
        calDateBuffer.put((byte) (date.getMonth() + 1));
        calDateBuffer.put((byte) (date.getDate()));
        calDateBuffer.put((byte) (date.getHours()));
        calDateBuffer.put((byte) (date.getMinutes()));
        calDateBuffer.put((byte) (date.getSeconds()));
        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, calDateAddr, calDateBuffer, calDateBuffer.capacity());

        //clear the Write Key
        ByteBuffer lockBuffer = DaqDevice.createByteBuffer(2);
        lockBuffer.putShort((short) 0);
        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.CAL, unlockAddr, lockBuffer, lockBuffer.capacity());

    }

    /**
     * Re-reads the coefficient table so values just written by storeCalCoefs are used for later
     * conversions.
     */
    void reloadCalCoefs() throws ULException {
        loadAdcCoefficients();
    }
}
