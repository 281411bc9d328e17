/*
 * Analog input for the USB-7000 devices, built on the shared USB module base, with subclasses
 * supplying range codes, channel-queue loading, sync mode and the scan configuration bytes. A
 * single read sends one command and converts the returned raw count, while a scan checks the pipe,
 * applies sync and trigger settings, arms the inbound transfer and then starts the device. The
 * trigger edge chosen by setTrigger is stored in mTrigMode and sent to the device only when a
 * triggered scan starts. Stopping cancels the status timer, stops the device and then drains any
 * bulk requests still pending, either by a flush command or by running a short extra scan.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Analog input implementation shared by the USB-7000 series devices.
 * This class inherits from the Ai_UsbModule class.
 */
abstract class Ai_Usb7000 extends Ai_UsbModule
{
    private static final String TAG = "UL->" + Ai_Usb7000.class.getSimpleName();
    
    private static final int CMD_AIN                = 0x10;
    private static final int CMD_AINSCAN_START      = 0x11;
	private static final int CMD_AINSTOP            = 0x12;
	private static final int CMD_AIN_BULK_FLUSH     = 0x18;
	private static final int CMD_SETTRIG			= 0x42;

	private static final byte TRIG_EDGE_FALLING     = 0;
	private static final byte TRIG_EDGE_RISING      = 1;

	private static final int SCANRUNNING_BITMASK    = 0x0; 
	private static final int OVERRUN_BITMASK        = 0x4;

	/**
	 * Floor applied to the requested rate for burst scans that use the internal clock.
	 */
	private static final double MIN_BURSTIO_RATE    = 20.0D;
	/**
	 * Largest pacer count that fits in 16 bits; the pacer divides the clock by this count plus
	 * one.
	 */
	private static final int MAX_PRELOAD            = 0xFFFF;
    /**
     * Largest clock prescaler, reached after eight doublings from 1.
     */
    private static final int MAX_PRESCALE           = 0x100;

	/**
	 * Edge byte sent by setupTrigger; it holds TRIG_EDGE_RISING or TRIG_EDGE_FALLING.
	 */
	private byte mTrigMode;
		
    Ai_Usb7000(UsbDaqDevice daqDev) 
    {
        super(daqDev);
        
        // The slowest rate uses the largest prescaler and count, so with a 1,000,000 Hz clock it
        // is 1,000,000 / (256 * 65536), about 0.0596 Hz.
        double minScanRate  = daqDev().getClockFreq() / (MAX_PRESCALE * (double) (MAX_PRELOAD + 1));
        setMinScanRate(minScanRate);
        
        setOverrunBitMask(OVERRUN_BITMASK);
        setScanRunningBitMask(SCANRUNNING_BITMASK);
    }
    
    void initialize()
    {
        try
        {
            this.loadAdcCoefficients();
            // Sets the default to a rising edge with no retriggers; failures here are printed
            // rather than thrown.
            this.setTrigger(0, TriggerType.TRIG_POS_EDGE, 0.0, 0.0,
		null, 0);
        }
        catch (ULException ule)
        {
            ule.printStackTrace();
        }
    }
    
    @Override
    public synchronized double aIn(int channel, AiChanMode chanMode, Range range, AiUnit dataMode
		) throws ULException
    {
	    ErrorInfo errInfo = ErrorInfo.NOERROR;
        check_AIn_Args(channel, chanMode, range, dataMode);

        int rangeCode = this.mapRangeCode(chanMode, range);
        
        // The reply is one 16-bit sample.
        ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);
	    ByteBuffer outparams = DaqDevice.createByteBuffer(2);
        outparams.put((byte) channel);
        outparams.put((byte) rangeCode);

	    // The channel and range bytes are read back as one short and sent as the command's value.
	    errInfo = daqDev().query(CMD_AIN,
                                 outparams.getShort(0),
                                 0,
                                 aiDataBuf.array(),
                                 aiDataBuf.limit(),
                                 1000);
	    if(errInfo != ErrorInfo.NOERROR)
	    {
	        throw new ULException(getAppContext(), errInfo);
	    }

	    // Masks to treat the sample as an unsigned 16-bit count before calibration.
	    long rawData = aiDataBuf.getShort() & 0xffffL;
		
        return calData(channel, chanMode, range, rawData, dataMode);
    }

    @Override
    public synchronized double aInScan(int lowChan, int highChan, AiChanMode chanMode,
                                       Range range, int samplesPerChan,
                                       double rate, EnumSet<AiScanOption> options,
                                       AiUnit dataMode, double [][] dataBuffer
									   ) throws ULException
    {
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        // The 20 Hz floor applies only when the internal pacer sets the rate, since an external
        // clock does not use this value.
        if(!options.contains(AiScanOption.EXTCLOCK))
        {
            if (options.contains(AiScanOption.BURSTIO))
            {
                //if in burst mode, set rate to 20Hz (to validate rate)
                if (rate < MIN_BURSTIO_RATE) rate = MIN_BURSTIO_RATE;
            }
        }
        // Runs before calcStageSize and before the transfer setup, which both depend on the
        // transfer mode chosen for this rate.
        setTransferMode(options, rate);
        
        int chanCount;
        // With a channel queue loaded, its length and not the low-to-high span sets how many
        // channels each scan covers.
        if (queueEnabled())
            chanCount = queueLength();
        else
            chanCount = highChan - lowChan + 1;
            
        int stageSize = calcStageSize(rate, chanCount, samplesPerChan);

        CalCoef [] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, dataMode);

        loadQueue(lowChan, highChan, chanMode, range);
        
        ByteBuffer scanCfg = scanConfigArray(lowChan, highChan, samplesPerChan, rate, options);

        LongRef pipeStatus = new LongRef();
        errInfo = daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);
        
        // setSync and setupTrigger throw straight away on failure, before the transfer is armed.
        setSync(options.contains(AiScanOption.EXTCLOCK));
        
        if (options.contains(AiScanOption.EXTTRIGGER) || options.contains(AiScanOption.RETRIGGER))
        	setupTrigger();
        
        if (errInfo == ErrorInfo.NOERROR)
        {
            mTransferErrInfo = ErrorInfo.NOERROR;
            daqDev().mTransferIn.setScanInfo(chanCount, samplesPerChan, getSampleSize(),
				getResolution(), options, getTransferMode(), calCoefs, dataMode, dataBuffer);
            // The inbound transfer is set up before the start command so that no data arrives
            // before requests are in place.
            daqDev().mTransferIn.initializeTransfers(stageSize);
            errInfo = daqDev().send(CMD_AINSCAN_START,
                                    0,
                                    0,
                                    scanCfg.array(),
                                    scanCfg.limit(),
                                    1000);
        }
                    
        if (errInfo != ErrorInfo.NOERROR)
        {
            // Also runs when only the pipe status check failed, undoing the earlier setup before
            // the error is thrown.
            stopBackground();   //clean up
            throw new ULException(getAppContext(), errInfo);
        }

        setScanState(1);
        
        startStatusTimer();	//must be started after state is set SCANNING
        
        return actualScanRate();
    }

    /**
     * Finds the smallest power-of-two prescaler whose count fits in 16 bits, e.g. a 1,000,000 Hz
     * clock at 10 Hz gives count 99999, too large, so prescaler 2 gives 49999 and an actual rate
     * of 1,000,000 / 2 / 50000 = 10 Hz.
     */
    PacerParams calcPacerPeriod(double rate, EnumSet<AiScanOption> options)
    {
        double clockFreq = daqDev().getClockFreq();

        PacerParams pacerParams = new PacerParams();
        
	    if(!options.contains(AiScanOption.EXTCLOCK))
	    {
	
	        double prescaler = 1.0;
	        int prescaler_index = 0;
            double preload = (clockFreq/(prescaler*rate)) - 1.0;
	        while (preload > MAX_PRELOAD)
            {
		        prescaler *= 2;
                prescaler_index++;
		        preload = (clockFreq/(prescaler*rate)) - 1.0;
            }
	        // The loop can pass index 8 at very low rates, so the prescaler is held at 256 and the
	        // count is clamped below.
	        if(prescaler_index > 8)
	        {
		        prescaler = MAX_PRESCALE;
                prescaler_index = 8;
		        preload = (clockFreq / (prescaler*rate)) - 1;
	        }
	    
	        pacerParams.prescale_index = prescaler_index;
	    
	        // A rate above the clock frequency gives a negative count, clamped to 0 so the actual
	        // rate equals the clock frequency.
	        if(preload < 0.0)
	        {
		        pacerParams.period = 0;
	        }
	        else if(preload > MAX_PRELOAD)
	        {
		        pacerParams.period = MAX_PRELOAD;
	        }
	        else
	        {
		        pacerParams.period = (int) preload;
	        }
	    
	        // The actual rate is recomputed from the truncated count, so it can differ from the
	        // requested rate.
	        double actualrate = clockFreq;
	        actualrate /= prescaler;
	        actualrate /= (double) (pacerParams.period + 1);

	        setActualScanRate(actualrate);
	    }
	    else
	    {
	        // With an external clock no pacer is programmed and the requested rate is reported as
	        // is.
	        pacerParams.prescale_index = 0;
	        pacerParams.period = 0;
	        setActualScanRate(rate);
	    }
    
        return pacerParams;
    }

    synchronized void setTrigger(int trigChan, TriggerType type,
                                 double lowThreshold, double highThreshold,
                                 ThresholdUnit unit, long retriggerCount) throws ULException
    {
        //trigger channel and thresholds are ignored; only edge triggers are supported
        if (type == null)
            throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
        else
            switch(type)
            {
                case TRIG_POS_EDGE:
                    mTrigMode = TRIG_EDGE_RISING;
                    break;
                case TRIG_NEG_EDGE:
                    mTrigMode = TRIG_EDGE_FALLING;
                    break;
                default:
                    throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
            }
            
        // Counts above the int range are rejected because the count is stored as an int.
        if (retriggerCount > Integer.MAX_VALUE)
            throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
            
        this.mRetrigCount = (int)retriggerCount;
    }
    
    void setupTrigger() throws ULException
    {
	    byte[] trigMode = {mTrigMode};
	    // Sends the edge stored by setTrigger, so setTrigger (or initialize) must run first.
	    ErrorInfo errInfo = daqDev().send (CMD_SETTRIG, 0, 0,
			trigMode, trigMode.length, 1000);
	
	    if(errInfo != ErrorInfo.NOERROR)
	    {
	        throw new ULException(getAppContext(), errInfo);
	    }
    }
    
    @Override
    void stopBackground() throws ULException
    {
        if (mStatusTimer != null)
            mStatusTimer.cancel();

        // Transfers stop before the device stop command is sent.
        daqDev().mTransferIn.stopTransfer();

        ErrorInfo errInfo = ErrorInfo.NOERROR;
        errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);

        try {
			Thread.sleep(50);
		}
        catch (InterruptedException e) {
			e.printStackTrace();
		}

        // Requests still pending after the stop and 50 ms wait must be completed before the base
        // cleanup runs.
        int numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "NumOfRequestPending = " + numOFRequestsPending);
        if (numOFRequestsPending > 0)
		{
	        float version = daqDev().getFirmwareVersion();
            // Firmware at 2.05 or above has a flush command; older firmware gets data from a scan
            // started only to fill the pending requests.
            if(version >= 2.05f)
            {
				errInfo = aInBulkFlush();
            }
            else
            {
	            errInfo = consumePendingRequests();
            }
        }
        // Base cleanup runs even when stop or draining failed, and only then is the error thrown;
        // a drain result replaces the stop command's result.
        super.stopBackground();
        if(errInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), errInfo);
        }
    }

    ErrorInfo consumePendingRequests()
    {
        ULLog.d(TAG,"ConsumePendingRequests<-----");
        daqDev().mTransferIn.stopResubmission();
        ErrorInfo errInfo = ErrorInfo.NOERROR; 
        // The channel queue is set aside while the drain scan runs on channel 0, and it is put
        // back afterwards.
        ArrayList<AQueueElement> tempAQueue = mAQueue;
        mAQueue = null;
        double rate = 50000.0;
        if(rate > getMaxScanRate())
        	rate = getMaxScanRate();

        // Each pending request is matched to one sample of the channel-0 drain scan.
        int numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "Scan Count:" + numPoints);
        ByteBuffer scanCfg;
		// A single pending request gets one block-mode sample; otherwise single-IO mode is used
		// with one sample fewer than the pending count.
		if(numPoints == 1)
        {
        	EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.BLOCKIO);
            setTransferMode(options, rate);
            scanCfg = scanConfigArray(0, 0, numPoints, rate, options);
        }
		else
        {
        	EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.SINGLEIO);
            setTransferMode(options, rate);
            scanCfg = scanConfigArray(0, 0, numPoints - 1, rate, options);
        }
        errInfo = daqDev().send(CMD_AINSCAN_START,
                                0,
                                0,
                                scanCfg.array(),
                                scanCfg.limit(),
                                1000);
        if (errInfo == ErrorInfo.NOERROR)
        {
            // Busy-waits until every pending request has completed, then stops the drain scan.
            while(daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
            {
                Thread.yield();
            }
            errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
        }
        else
        {
            ULLog.d(TAG, "Unable to start scan !!!!");
            // The saved queue is restored on both the failure and success paths.
            mAQueue = tempAQueue;
            return errInfo;
        }
        mAQueue = tempAQueue;
        ULLog.d(TAG, "ConsumePendingRequests----->");
        return errInfo;
    }
    
    ErrorInfo aInBulkFlush()
    {
        ULLog.d(TAG, "aInBulkFlush<-----");
        // Resubmission stops first so completed requests are not replaced while the count is taken
        // and drained.
        daqDev().mTransferIn.stopResubmission();
        ErrorInfo errInfo = ErrorInfo.NOERROR;
		int numRequests = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "Num Requests pending:" + numRequests);
        // the number of pending requests is passed to the device with the flush command
        errInfo = daqDev().send(CMD_AIN_BULK_FLUSH, numRequests, 0, null, 0, 1000);

        // Waits for all requests to finish even when the flush command failed, then returns that
        // command's result.
        while (daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
        {
            Thread.yield();
        }
        ULLog.d(TAG, "aInBulkFlush----->");
        return errInfo;
    }

    /**
     * Configures the device for external or internal clocking before a scan starts.
     */
    abstract void setSync(boolean extClock) throws ULException;
    
    /**
     * Converts a mode and range into the device range byte used by aIn and the scan setup.
     */
    protected abstract int mapRangeCode(AiChanMode chanMode, Range range) throws ULException;


    /**
     * Loads the channel and range list for a scan; it runs before scanConfigArray in aInScan.
     */
    protected abstract void loadQueue(int lowChan, int highChan, AiChanMode chanMode, Range range) throws ULException;

    /**
     * Converts scan options into the device's options byte.
     */
    protected abstract byte getOptionsCode(EnumSet<AiScanOption> options);

    /**
     * Builds the payload for the scan start command; aInScan and the drain scan both call it after
     * setTransferMode.
     */
    abstract ByteBuffer scanConfigArray(int lowChan, int highChan, int samplesPerChan,
                                        double rate, EnumSet<AiScanOption> options
										); 
}
