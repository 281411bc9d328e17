package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Class representing the analog input subsystem of the USB-7202 
 * devices. 
 */
class Ai_Usb7202 extends Ai_Usb7000 
{ 
	private static final int FIFO_SIZE = 64*1024; 			
	private static final int CMD_LOAD_QUEUE = 0x13;			// 19
	private static final int CMD_SETSYNC = 0x43;			// 67
	
    /**
     * Construct an Ai_Usb7202 object.
     * 
     * @param dev The DaqDevice to which the analog input subsystem belongs.
     */
    Ai_Usb7202(UsbDaqDevice dev)
    {
    	super(dev);
    	
    	// set options of this object 
    	EnumSet<AiScanOption> scanOptions = EnumSet.of(
    			AiScanOption.DEFAULTIO,
    			AiScanOption.CONTINUOUS,
    			AiScanOption.EXTTRIGGER,
   			   	AiScanOption.EXTCLOCK,
   			   	AiScanOption.BLOCKIO,
   			   	AiScanOption.SINGLEIO,
   			   	AiScanOption.BLOCKIO,
   			   	AiScanOption.NOCALIBRATEDATA,
   			   	AiScanOption.BURSTIO
    			);
    	setScanOptions(scanOptions);
    	hasPacer(true);

    	// set number of channels and channel mode of this object
    	setTotalNumChans(8);
    	setNumChans(AiChanMode.SINGLE_ENDED, 8);
    	addChanType(0, 7, AiChanType.VOLTAGE);
    		
    	// set resolution and max scan rates of this object
    	setResolution(16);
        setMaxScanRate(50000);
        setMaxThroughput(100000);       
        setMaxBurstRate(50000);
        setMaxBurstThroughput(200000);   
        // 64 * 1024 = 65536.
        setFifoSize(FIFO_SIZE);

    	// set channel modes, queue options limitations and max queue size of 
    	// this object
    	setChanModes(EnumSet.of(AiChanMode.SINGLE_ENDED));
    	addSupportedRanges();
    	setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
    	setTriggerTypes(EnumSet.of(
    			TriggerType.TRIG_POS_EDGE,
    			TriggerType.TRIG_NEG_EDGE));
    	// A limit of 0 means no differential queue can be loaded. Differential mode is also absent
    	// from the supported channel modes.
    	setMaxQueueLength(AiChanMode.DIFFERENTIAL, 0);
    	setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);
    	setQueueTypes(EnumSet.of(
    			AiQueueType.GAIN));
    	setChanQueueLimitations(EnumSet.noneOf(AiChanQueueLimitation.class));
    	
    	// constants read in from the eeprom
    	setCalCoefsStartAddr(0xb0);
    	setCalDateAddr(0x50);
    	setCalCoefCount(32);

    	// Two bytes per sample, matching the 16-bit resolution.
    	setSampleSize(2);   // Set sampleSize to the size of integer,2 bytes. 
    }

    /**
     * Return the 10 byte USB_7202 Scan Configuration array.
     * 
     */
    @Override
    ByteBuffer scanConfigArray(int lowChan, int highChan, 
			int userStreamCount, double rate,
			EnumSet<AiScanOption> options) 
    {   
    	// Layout: byte 0 first channel, byte 1 last channel, bytes 2-5 scan count, byte 6
    	// prescaler index, bytes 7-8 pacer period, byte 9 options code.
    	ByteBuffer configArray;
    	
        int firstChan, lastChan;
        int streamCount = userStreamCount;
        byte optCode;

        firstChan = lowChan;
        lastChan = highChan;
        
    	configArray = DaqDevice.createByteBuffer(10);

    	
        // With a queue loaded, its first and last entries override lowChan and highChan.
        // aLoadQueue guarantees they are ascending and contiguous.
        if (queueEnabled()) {
        	firstChan = mAQueue.get(0).channel;
        	lastChan = mAQueue.get(mAQueue.size() - 1).channel;
        }
        
        // A scan count of 0 tells the device to run continuously.
        if(options.contains(AiScanOption.CONTINUOUS)) 
    		streamCount = 0;

        // Find the tput requested and set the pacer scaler and period.
        PacerParams pacerParams = calcPacerPeriod(rate, options);

        // Set the options code
        optCode = getOptionsCode(options);
        // firstChan
        configArray.put(0, (byte)firstChan);  	
        // lastChan
        configArray.put(1, (byte)lastChan);
        // scan count (0 for continuous)
        configArray.putInt(2, streamCount);
        // prescalerIndex
        configArray.put(6, (byte)pacerParams.prescale_index);
        // pacerPeriod
        configArray.putShort(7, (short)pacerParams.period);
        // options code
        configArray.put(9, optCode);
        return configArray;
    }
    
    /**
     * Bit 0 marks a finite scan. Burst (0x2) takes precedence over single I/O (0x4). For example,
     * a finite burst scan with external trigger gives 0x1 | 0x2 | 0x8 = 0x0B.
     */
    @Override
    protected byte getOptionsCode(EnumSet<AiScanOption> options) {
    	byte optCode;
    	
    	optCode = (byte)(options.contains(AiScanOption.CONTINUOUS) ? 0x0 : 0x1);
    	// mBurstIOMode is refreshed on every call and later read by checkScanStatus, so the
    	// options code must be built before status is checked for the same scan.
    	mBurstIOMode = false;
    	if (options.contains(AiScanOption.BURSTIO)) {
    		optCode |= (0x2);
    		mBurstIOMode = true;
    	} else if (mTransferMode == TransferMode.SINGLEIO) {  
    		optCode |= (0x4);
    	}
    	if (options.contains(AiScanOption.EXTTRIGGER)) {
    		optCode |= (0x8);
    	}
    	// The internal pacer output sets the same 0x10 bit as an external clock.
    	// check_AInScan_Args therefore rejects using both.
    	if (options.contains(AiScanOption.EXTCLOCK) || mEnableInternalPacerOutput) {
    		optCode |= (0x10);
    	}
    	
    	return optCode;
    }
    
    
    /**
     * Returns the device gain code associated with the Range specified.
     */
    @Override
    protected int mapRangeCode(AiChanMode chanMode, Range range) throws ULException {
    	int rangeCode;
    	
		// Device gain codes are 0, 1, 3 and 5, not contiguous. Do not confuse them with the 0-3
		// pga index used for calibration coefficients.
		switch (range) {
		case BIP10VOLTS:
			rangeCode = 0;
			break;
		case BIP5VOLTS:
			rangeCode = 1;
			break;
		case BIP2VOLTS:
			rangeCode = 3;
			break;
		case BIP1VOLTS:
			rangeCode = 5;
			break;
		default:
			throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
		}
		
		return rangeCode;
    }
    
    /**
     * Returns the calCoef buffer index.
     *
     * The index is the gain index times the number of channels, plus the channel.
     */
    @Override
	int getCalCoefIndex(int channel, AiChanMode chanMode, Range range)
			throws ULException {
    	int pgaIndex;
    	int calCoefIndex;
    	
		switch (range) {
		case BIP10VOLTS:
			pgaIndex = 0;
			break;
		case BIP5VOLTS:
			pgaIndex = 1;
			break;
		case BIP2VOLTS:
			pgaIndex = 2;
			break;
		case BIP1VOLTS:
			pgaIndex = 3;
			break;
		default:
			throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
		}
		
		// Eight channels per range make 4 x 8 = 32 coefficients, matching setCalCoefCount(32). For
		// example, channel 3 at BIP2VOLTS gives 8 * 2 + 3 = 19.
		calCoefIndex = (getNumChans(chanMode) * pgaIndex) + channel;
    	
    	return calCoefIndex;
	}
	
    void addSupportedRanges() {
    	addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);
    	addRange(AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS);
    	addRange(AiChanMode.SINGLE_ENDED, Range.BIP2VOLTS);
    	addRange(AiChanMode.SINGLE_ENDED, Range.BIP1VOLTS);
    }

    
    
    /**
     * Load the Analog Input channel gain queue.  The channels must be in
     * numerically ascending order without gaps.  A null or empty queue
     * disables the queue.
     */
    @Override
	synchronized void aLoadQueue(AQueueElement[] queue) throws ULException {
    	if (queue == null || queue.length == 0) {
    		mAQueue = null;
    		return;
    	}
    	
		// Elements are collected here and mAQueue is replaced only after every element passes. A
		// failing queue therefore leaves the previous queue in place.
		ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();
		AiChanMode chanMode = queue[0] == null ? null : queue[0].mode;
    	EnumSet<AiChanMode> supportedChanModes = getChanModes();
		
		for (int i = 0; i < queue.length; i++) {
			if (queue[i] == null) {
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			}
			if (queue[i].mode == null || !supportedChanModes.contains(queue[i].mode)) {
				throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
			}
			// With the single-ended limit of 8, a queue longer than 8 entries is rejected.
			if (queue.length > getMaxQueueLength(queue[i].mode)) {
				throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
			}
            if (chanMode != queue[i].mode) {
                throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
            }
			if (queue[i].channel >= getNumChans(chanMode)) {
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			}

            // Each channel must be exactly one greater than the channel it follows, else error.
            if ((i > 0) && (queue[i].channel - 1 != queue[i-1].channel)) {  
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);            	
            }

            // Check range legality. Throws ULException if illegal.
            mapRangeCode(AiChanMode.SINGLE_ENDED, queue[i].range);
            // The range is validated with the single-ended mapping because that is the only
            // supported channel mode.
            tempAQueue.add(queue[i]);
		}
		
		mAQueue = tempAQueue;
    }
    
    /**
     * Send the 8 byte Analog Load Queue array to load
     * the pre-scan gain queue. Each byte holds the range code
     * of the corresponding channel.
     */
	@Override
	protected void loadQueue(int lowChan, int highChan, 
			AiChanMode chanMode, Range range) throws ULException 
    {
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		int rangeCode;
		// One byte per channel, indexed by channel number. Channels outside the scan keep 0, which
		// is the BIP10VOLTS code.
		byte[] rangeArray = new byte[8];
		int i;
		
		for (i = 0; i < rangeArray.length; i++) {
			rangeArray[i] = 0;
		}

		if (!queueEnabled()) {
			rangeCode = mapRangeCode(AiChanMode.SINGLE_ENDED, range);	// do explicit register to channel mapping
			for (int chan = lowChan; chan <= highChan; chan++) {
				rangeArray[chan] = (byte) rangeCode;
			}
		}
		else {
			for(i = 0; i < mAQueue.size(); i++) {
				int chan = mAQueue.get(i).channel;
				rangeCode = mapRangeCode(AiChanMode.SINGLE_ENDED, mAQueue.get(i).range);
				rangeArray[chan] = (byte)rangeCode;
			}
		}
		
		errInfo = daqDev().send(CMD_LOAD_QUEUE, 0, 0, rangeArray, rangeArray.length, 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
    }

	protected boolean mEnableInternalPacerOutput;
	private boolean mBurstIOMode;
	
	@Override
	public void enableInternalPacerOutput(boolean enableOutput)
			throws ULException {
		mEnableInternalPacerOutput = enableOutput;
	}

	@Override
	public boolean isInternalPacerOutputEnabled() throws ULException {
		return mEnableInternalPacerOutput;
	}
    
    
	/**
	 * Set or clear sync mode.
	 * Overridden by 7202 due to additional internal clock pacer output sync mode
	 */
	@Override
	void setSync(boolean extClk) throws ULException {
		ErrorInfo errInfo;
		byte[] mode = new byte[1];
		
		// Sync mode 0 is sent only when the internal clock paces the scan and its output is
		// enabled. Every other case sends 1.
		if(!extClk && mEnableInternalPacerOutput)
			mode[0] = 0;
		else
			mode[0] = 1;
		
		errInfo = daqDev().send(CMD_SETSYNC, 0, 0, mode, 1, 1000);
	    if (errInfo != ErrorInfo.NOERROR) {
	      throw new ULException(getAppContext(),  errInfo);
	    }
	}
	
    /**
     * Checks the scan status of the USB_7202 device.
     * In burst I/O mode no status check is done.
     */    
	@Override
	ErrorInfo checkScanStatus(ScanDirection scanDirection) {
		// Burst I/O scans always report NOERROR here, without querying the device.
		if(!mBurstIOMode)
			return super.checkScanStatus(scanDirection);

		return ErrorInfo.NOERROR;
	}

    /**
     * Checks the analog input scan arguments. An external clock cannot be
     * combined with the internal pacer output.
     */    
    @Override
    void check_AInScan_Args(int lowChan,
			int highChan,
		    AiChanMode chanMode, Range range,
            int streamCount, double rate, EnumSet<AiScanOption> options,
            double[][] data) throws ULException {
    	
    	if (options.contains(AiScanOption.EXTCLOCK) && mEnableInternalPacerOutput)
    		throw new ULException(getAppContext(), ErrorInfo.BADOPTION);
    	
    	super.check_AInScan_Args(lowChan, highChan, chanMode, range,
	            streamCount, rate, options, data);
    }

}
