package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * The Ai_Usb1208fs_Plus class extends the Ai_UsbModule class to implement
 * Analog Input functionality for USB1208FS-Plus devices.
 */
class Ai_Usb1208fs_Plus  extends Ai_UsbModule {
    
    private static final String TAG = "UL->" + Ai_Usb1208fs_Plus.class.getSimpleName();
    
	private static final int CMD_AIN = 0x10;
	private static final int CMD_AINSCAN_START = 0x11;
	private static final int CMD_AINSTOP = 0x12;
	private static final int CMD_AINCONFIG = 0x14;
	private static final int CMD_AINSCAN_CLEARFIFO = 0x15;
	
	private byte mTrigMode;

	private static final int FIFO_SIZE = (1024*16);

	private static final byte TRIG_EDGE_RISING = 1;
	private static final byte TRIG_EDGE_FALLING = 2;
	private static final byte TRIG_LEVEL_HIGH = 3;
	private static final byte TRIG_LEVEL_LOW = 4;

	/**
	 * This is the largest value a 32-bit unsigned pacer period can hold.
	 */
	private static final long MAX_PACER_PERIOD =  4294967295L;
	private static final int OVERRUN_BITMASK = 0x4;
	private static final int SCANRUNNING_BITMASK = 0x2;
	
	// used by consume buffered requests
	AiChanMode mCurrentScanChanMode;
	
	/**
	 * 
	 * @param daqDev
	 * 			The DaqDevice object associated with this Ai object.
	 */
	Ai_Usb1208fs_Plus(UsbDaqDevice daqDev) {
		super(daqDev);
		double minRate;
		
		minRate = daqDev().getClockFreq()/MAX_PACER_PERIOD;
		
		EnumSet<AiScanOption> so = EnumSet.of(AiScanOption.DEFAULTIO,
				AiScanOption.CONTINUOUS,
				AiScanOption.EXTTRIGGER,
				AiScanOption.EXTCLOCK,
				AiScanOption.BLOCKIO,
				AiScanOption.SINGLEIO,
				AiScanOption.BLOCKIO,
				AiScanOption.NOCALIBRATEDATA,
				AiScanOption.RETRIGGER);
		
		setScanOptions(so);
		hasPacer(true);
		setTotalNumChans(8);
		setNumChans(AiChanMode.DIFFERENTIAL, 4);
		setNumChans(AiChanMode.SINGLE_ENDED, 8);
		addChanType(0, 7, AiChanType.VOLTAGE);
		setMinScanRate(minRate);
		
		// product id 233 has a 14-bit A/D
		if(daqDev().getProductId() == 233) {
			setResolution(14);
			setMaxScanRate(48000);
			setMaxThroughput(48000);
		} else 
		{
			setResolution(12);
			setMaxScanRate(52000);
			setMaxThroughput(52000);
		}
		
		setMaxBurstRate(0);
		setMaxBurstThroughput(0);
		setFifoSize(FIFO_SIZE);
		setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL,AiChanMode.SINGLE_ENDED));
		addSupportedRanges();
		setUnits(EnumSet.of(AiUnit.VOLTS,AiUnit.COUNTS));
		setTriggerTypes(EnumSet.of(TriggerType.TRIG_HIGH,
								TriggerType.TRIG_LOW,
								TriggerType.TRIG_POS_EDGE,
								TriggerType.TRIG_NEG_EDGE));
		
		setMaxQueueLength(AiChanMode.DIFFERENTIAL, 4);
		setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);
		setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
		setChanQueueLimitations(EnumSet.of(AiChanQueueLimitation.UNIQUE,AiChanQueueLimitation.ASCENDING));
		setCalCoefsStartAddr(0);
		setCalDateAddr(512);
		// 40 coefficients cover every index getCalCoefIndex can return: 8 differential ranges × 4
		// channels plus 8 single-ended channels.
		setCalCoefCount(10*4);
		setSampleSize(2); // 2 bytes per sample
		setOverrunBitMask(OVERRUN_BITMASK);
		setScanRunningBitMask(SCANRUNNING_BITMASK);
		
	}
	
	/**
	 * Overrides the inherited method.  Loads the calibration coefficients and sets the default trigger.
	 */
	@Override
	void initialize() {
		try {
			loadAdcCoefficients();
			// This sets the default trigger to rising edge with no retrigger count. Errors are
			// printed, not propagated.
			setTrigger(0, TriggerType.TRIG_POS_EDGE, 0, 0, null, 0);
		} catch (ULException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overrides the inherited aIn() method to provide
	 *  functionality specific to the USB-1208FS and USB-1208FS-Plus devices.
	 */
    @Override
	public synchronized double aIn(int channel, 
									AiChanMode chanMode, 
									Range range, 
									AiUnit unit)
					throws ULException {
		ErrorInfo errInfo;
		long data;
		double dataValue;
		ByteBuffer aiDataBuf;

		//set default error (no error), can be replaced with a different value based on inputs
		errInfo = ErrorInfo.NOERROR;

		//check the input arguments.
		check_AIn_Args(channel, chanMode, range, unit);

		// Send the command to the DAQ device passing the range code, chan and channel mode.
		int inLen=2;
		int rangeCode = mapRangeCode(chanMode, range);
		aiDataBuf = DaqDevice.createByteBuffer(inLen);
		
		int chanModeBits = (chanMode == AiChanMode.SINGLE_ENDED ? 0 : 1); 
		
		//Send command from host; the channel mode goes in the upper byte
		errInfo = daqDev().query(CMD_AIN, 
					channel | (chanModeBits << 8), 
					rangeCode, 
					aiDataBuf.array(), 
					aiDataBuf.limit(), 
					1000);		
		if(errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(),errInfo);
		
		//get counts as an unsigned 16-bit value
		data = (long) aiDataBuf.getShort() & 0xffff;
		
		//calibrate the data
		dataValue = calData(channel, chanMode, range, data, unit);
	
		return dataValue;	
	}
		
	/**
	 * Overrides the inherited aInScan() method to provide
	 *  functionality specific to the USB-1208FS and USB-1208FS-Plus devices.
	 */
	@Override
	public synchronized double aInScan( int lowChan, 
										int highChan, 
										AiChanMode chanMode, 
										Range range, 
										int samplesPerChan,
										double rate, 
										EnumSet<AiScanOption> options, 
										AiUnit unit, 
										double[][] data)
						throws ULException {

		ErrorInfo errInfo;
		CalCoef[] coefs;
		
		errInfo = ErrorInfo.NOERROR;
		
		//set the transfer mode from the options
		setTransferMode(options, rate);

		// With a queue loaded, the queue's channel mode and length replace the chanMode argument
		// and the channel span.
		if(queueEnabled())
			chanMode = mAQueue.get(0).mode;
		
		int chanCount;
		
		if(queueEnabled())
			chanCount = queueLength(); // numChans is ignored if queue is enabled
		else
			chanCount = highChan - lowChan + 1;
		
		// This must follow setTransferMode, because calcStageSize reads the transfer mode.
		int stageSize = calcStageSize(rate, chanCount, samplesPerChan);
		
		//load the scan calibration coefficients
		coefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);
		
		// configure the A/D channels
		aInConfig(lowChan, highChan, chanMode, range);

		/*
		 * configure the scan with scan count, retrigger count,
		 * pacer period, channel mask and options
		 */

		//setup the scan configuration command parameters
		ByteBuffer scanCfg = scanConfigArray(lowChan, 
				highChan, 
				chanMode,
				samplesPerChan,
				rate,
				options);
		
		//clear the scan
		LongRef numPackets = new LongRef();
		
		// The endpoint status is read and the FIFO is cleared before transfers are armed, so stale
		// data does not enter the new scan.
		daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), numPackets);
		
		errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 
				0, 
				0, 
				null, 
				0, 
				1000);
		
		if(errInfo == ErrorInfo.NOERROR) {

			mTransferErrInfo = ErrorInfo.NOERROR; // clear previous status
			daqDev().mTransferIn.setScanInfo(chanCount, samplesPerChan, getSampleSize(), getResolution(), options, getTransferMode(), coefs, unit, data);

			// Transfers are set up before the start command so that buffers are ready when the
			// device starts sending data.
			daqDev().mTransferIn.initializeTransfers(stageSize);
			
			//send the scan configuration command
			errInfo = daqDev().send(CMD_AINSCAN_START, 
					0, 
					0, 
					scanCfg.array(), 
					scanCfg.limit(), 
					1000);
		}
		
		if(errInfo != ErrorInfo.NOERROR) {
			// Stopping here also cleans up any transfers armed above before the error is reported.
			stopBackground();
			throw new ULException(getAppContext(),errInfo);
		}
		
		// The scan state and status timer are set only after the start command has succeeded.
		setScanState(1);
		
        startStatusTimer();
				
		return actualScanRate();
	}

	
	/**
	 * Create a ByteBuffer that represents the configuration array for the scan 
	 * @param lowChan
	 * 		The lowest channel included in the scan.
	 * @param highChan
	 * 		The highest channel included in the scan.
	 * @param chanMode
	 * 		The scan's channel mode.
	 * @param inScanCount
	 * 		The number of samples per channel in the scan.
	 * @param frequency
	 * 		The rate at which data values in the scan are retrieved (samples/sec).
	 * @param options
	 * 		The EnumSet inputted by the user for the scan.
	 * @return
	 * 		The ByteBuffer representing the configuration array.
	 */
	ByteBuffer scanConfigArray (int lowChan, int highChan, AiChanMode chanMode, int inScanCount, double frequency, EnumSet<AiScanOption> options)
	{
		long inPeriod;
		byte optsCode;
		int inCount = 0;
		
		// The 14-byte layout is: scan count at 0, retrigger count at 4, pacer period at 8, channel
		// mask at 12 and options at 13.
		ByteBuffer scanCfg = DaqDevice.createByteBuffer(14);
		
		byte chanMask = getChannelMask(lowChan, highChan);

		int chanCount;
		
		if(queueEnabled())
			chanCount = queueLength(); // numChans is ignored if queue is enabled
		else
			chanCount = highChan - lowChan + 1;

		// This is the total sample count across all channels. For example, 100 per channel × 4
		// channels = 400.
		int scanCount = (inScanCount * chanCount);

		//calculate the paced scan parameters
		inPeriod = calcPacerPeriod(frequency, chanCount, options);

		//setup the options vector
		optsCode = getOptionsCode(chanMode, options);

		if (options.contains(AiScanOption.RETRIGGER))
		{
			// A retrigger count of zero or less means each trigger acquires the whole scan.
			if(mRetrigCount <= 0)
			{
				inCount = inScanCount * chanCount;
			}
			else
			{
				if(!options.contains(AiScanOption.CONTINUOUS))
				{
					// In a finite scan, a retrigger count larger than the samples per channel is
					// capped at the whole scan. For example, with 100 samples, a count of 25 and 4
					// channels, each trigger acquires 100 samples.
					if(mRetrigCount > inScanCount)
						inCount = inScanCount * chanCount;
					else 
						inCount = mRetrigCount * chanCount;
				}
				else
					inCount = mRetrigCount * chanCount;
			}
		}
		else
		{
			inCount = 0;
		}
			
		if (options.contains(AiScanOption.CONTINUOUS))
		{
			// A count of 0 tells the device to run until stopped.
			scanCount = 0; // infinite count or continuous scan
		}

		scanCfg.putInt(0, scanCount);
		scanCfg.putInt(4, inCount);
		scanCfg.putInt(8, (int) inPeriod);
		scanCfg.put(12, chanMask);
		scanCfg.put(13, optsCode);
		
		return scanCfg;
	}

	/**
	 * Calculate the channel mask given a set of channel inputs
	 * @param lowChan
	 * 		The lowest channel included in the scan.
	 * @param highChan
	 * 		The highest channel included in the scan.
	 * @return
	 * 		The channel mask.
	 */
	byte getChannelMask(int lowChan, int highChan)
	{
		byte chanMask = 0x0;

		// calculate the channel mask
		if(!queueEnabled())
		{
			for (int chan = lowChan; chan <= highChan; chan++)
			{
				// Each channel sets its own bit, so channels 2..4 give 0x1C. With a queue enabled,
				// lowChan and highChan are ignored.
				chanMask |= (0x1 << chan);
			}	
			return chanMask;
		}
		
		for(int i = 0; i < queueLength(); i++)
		{
			chanMask |= (0x1 << mAQueue.get(i).channel);
		}
		
		return chanMask;		
	}

	/**
	 * Calculate the pacer rate and set actual rate.
	 * 
	 * @param rate
     *       The rate at which to acquire data per channel, in Hz.
	 *       If the rate is &lt; the minimum supported A/D rate, then the minimum supported A/D
	 *       rate is used.
     * @param chanCount
	 *       The number of channels in the scan.
     * @param options
	 *       The scan options.
	 * @return
	 * 		Returns the pacer period.
	 */
	long calcPacerPeriod(double rate, int chanCount, EnumSet<AiScanOption> options)
	{
		long inPeriod;
		
		if (!options.contains(AiScanOption.EXTCLOCK))
		{
			double clockFreq = daqDev().getClockFreq();
			
			// This is the lowest rate the pacer can produce, the clock divided by 2^32.
			double minADCRate = (clockFreq/(MAX_PACER_PERIOD+1)); 
			
			// prevent rate from trying to set the freq below the minimum rate
			if(rate < minADCRate)
				rate = minADCRate;

			// Example with a 40,000,000 Hz clock, 2 channels and 1000 Hz: 40e6/2000 = 20000,
			// stored as 19999, giving an actual rate of 40e6/(1+2*19999), about 1000.03 Hz.
			inPeriod = (long)(clockFreq/(chanCount * rate));
			
			// The guard keeps the period from going negative when the requested rate is at or
			// above clockFreq/chanCount.
			if(inPeriod > 0)
				inPeriod -= 1;

	 		double actualRate = clockFreq / (1 + (chanCount * inPeriod));

	 		// adjust pacer period so the actual rate does not exceed
	 		// the device max rate.
	 		while(actualRate > (getMaxScanRate(options) / (double)chanCount))
	 		{
	 			inPeriod++;
	 			actualRate = clockFreq / (1.0 + (chanCount * inPeriod)); 
	 		}
	 		
			// The period is clamped to the 32-bit unsigned limit. The int cast in scanConfigArray
			// then writes the same 32-bit pattern.
			if (inPeriod > MAX_PACER_PERIOD)
				inPeriod = MAX_PACER_PERIOD;
			
			setActualScanRate (actualRate);
		}
		else
		{
			// With an external clock no pacer period is sent, and the reported rate is the
			// requested one.
			inPeriod = 0;
			setActualScanRate(rate);
		}
		return inPeriod;
	}

	/**
	 * Configure each A/D channel to be included in the scan thread.
	 * 
	 * @param lowChan
	 * 		The lowest channel included in the scan.
	 * @param highChan
	 * 		The highest channel included in the scan.
	 * @param chanMode
	 * 		The scan's channel mode.
	 * @param range
	 * 		The analog input range.
	 * @throws ULException
	 */
	void aInConfig(int lowChan, int highChan, AiChanMode chanMode, Range range) throws ULException {
		
		ErrorInfo errInfo = ErrorInfo.NOERROR;

		// create array to set gain needed by AinConfig
		byte[] aiCfg = new byte[8];
		
		// set ranges to default.
		for(int i = 0 ; i < aiCfg.length; i++)
			aiCfg[i] = 0x0;
		
		int rangeCode;
		
		if(!queueEnabled())
		{
			rangeCode = mapRangeCode(chanMode, range);
			for(int chan = lowChan; chan <= highChan; chan++) {
				// Channels outside the scan keep range code 0.
				aiCfg[chan] = (byte)rangeCode; // used in aInScan
			}
		}
		else
		{
			for(int i = 0; i < mAQueue.size(); i++) {
				int chan = mAQueue.get(i).channel;
				rangeCode=mapRangeCode(mAQueue.get(i).mode, mAQueue.get(i).range);
				// Each queue element sets the range for its own channel.
				aiCfg[chan] = (byte) rangeCode;
			}
		}

		// send the analog input config command
		errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, aiCfg, aiCfg.length, 1000);	

		if(errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(),errInfo);
	}

	/**
	 * Determine the options code needed by the scan thread.
	 * @param chanMode
	 * 			The scan's channel mode.
	 * @param options
	 * 			The EnumSet inputted by the user for the scan.
	 * @return
	 * 			The resulting options code.
	 */
	private byte getOptionsCode(AiChanMode chanMode, EnumSet<AiScanOption> options) {
		byte optCode;
		byte chanModeBits;
		
		// Options byte layout: bit 0 is 0 for BLOCKIO and 1 otherwise, bit 1 is the channel mode,
		// bits 2-4 hold the trigger mode, and bit 5 marks retrigger.
		optCode = (byte) (mTransferMode == TransferMode.BLOCKIO ? 0 : 1);
		chanModeBits = (byte) (chanMode == AiChanMode.SINGLE_ENDED ? 0 : 1);
		
		// Recorded here so that consumePendingRequests can rerun a short scan in the same channel
		// mode as the last scan.
		mCurrentScanChanMode = chanMode;
		
		optCode |= (byte) (chanModeBits << 1);
		
		if (options.contains(AiScanOption.RETRIGGER)) {
			optCode |= (byte)0x20; // set bit 5
			// mTrigMode is one of the TRIG_ constants (1-4), so it fits in the three bits starting
			// at bit 2.
			optCode |= (byte)(mTrigMode << 2);
		} else if(options.contains(AiScanOption.EXTTRIGGER)) {
			optCode |= (byte) (mTrigMode << 2);
		}

		// The int mask is narrowed back to a byte by the compound assignment, so only bit 7 is
		// set. The options byte is therefore always negative as a Java byte.
		optCode |= 0xffffff80; // set bit 7
		
		return optCode;
	}

	/**
	 * Map the input gain range and the channel mode to a range code. 
	 * @param chanMode
	 * 		The ADC's channel mode, SINGLE_ENDED or DIFFERENTIAL.
	 * @param range
	 * 		The desired voltage.
	 * @return
	 * 		The range code constant.
	 * @throws ULException
	 */
	private int mapRangeCode(AiChanMode chanMode, Range range) throws ULException
	{
		int rangeCode;

		// Single-ended accepts only BIP10VOLTS, and differential accepts codes 0-7 from 20 V down
		// to 1 V. Any other range throws BADRANGE, which aLoadQueue relies on for validation.
		if(chanMode == AiChanMode.SINGLE_ENDED)
		{
		  switch (range)
		  {
			  case BIP10VOLTS:
				  rangeCode = 0x0;
				  break;
			  default:
				  throw new ULException(getAppContext(),ErrorInfo.BADRANGE);
		  }
		}
		else
		{
		  switch(range)
		  {
			case BIP20VOLTS:
				rangeCode = 0x0;
				break;
			case BIP10VOLTS:
				rangeCode = 0x1;
				break;
			case BIP5VOLTS:
				rangeCode = 0x2;
				break;
			case BIP4VOLTS:
				rangeCode = 0x3;
				break;
			case BIP2PT5VOLTS:
				rangeCode = 0x4;
				break;
			case BIP2VOLTS:
				rangeCode = 0x5;
				break;
			case BIP1PT25VOLTS:
				rangeCode = 0x6;
				break;
			case BIP1VOLTS:
				rangeCode = 0x7;
				break;
			default:
				throw new ULException(getAppContext(),ErrorInfo.BADRANGE);
		  }
		}
		return rangeCode;
	}
	
	/**
	 * Calculate the index of the given channel's calibration coefficients based on 
	 * the given channel mode and range.
	 * @param chan
	 * 		The analog input channel.
	 * @param chanMode
	 * 		The channel mode of the input.
	 * @param range
	 * 		The range of the input desired.
	 * @return
	 * 		The index of that channel's calibration data.
	 */
	@Override
	int getCalCoefIndex(int chan, AiChanMode chanMode, Range range) throws ULException {

		int gainIndex, calCoefIndex;
		check_GetCalCoefIndex_Args(chan, chanMode, range);
		
		if(chanMode == AiChanMode.SINGLE_ENDED)
		{
		  switch (range)
		  {
			  case BIP10VOLTS:
				  gainIndex = 8;
				  break;
			  default:
				  throw new ULException(getAppContext(),ErrorInfo.BADRANGE);
		  }
		}
		else
		{
		  switch(range)
		  {
			case BIP20VOLTS:
				gainIndex = 0;
				break;
			case BIP10VOLTS:
				gainIndex = 1;
				break;
			case BIP5VOLTS:
				gainIndex = 2;
				break;
			case BIP4VOLTS:
				gainIndex = 3;
				break;
			case BIP2PT5VOLTS:
				gainIndex = 4;
				break;
			case BIP2VOLTS:
				gainIndex = 5;
				break;
			case BIP1PT25VOLTS:
				gainIndex = 6;
				break;
			case BIP1VOLTS:
				gainIndex = 7;
				break;
			default:
				throw new ULException(getAppContext(),ErrorInfo.BADRANGE);
		  }
		}
		// Differential ranges occupy gain slots 0-7 and single-ended uses slot 8, with four
		// entries per slot. For example, single-ended chan 5 gives 8*4+5 = 37, and differential
		// BIP5VOLTS chan 2 gives 2*4+2 = 10.
		calCoefIndex = (gainIndex*getNumChans(AiChanMode.DIFFERENTIAL)) + chan;
		return calCoefIndex;
	}
	
	/**
	 * Overrides the inherited setTrigger() method to provide
	 *  functionality specific to the USB-1208FS and USB-1208FS-Plus devices.
	 */
	@Override
	synchronized void setTrigger(int trigChan, 
									TriggerType type, 
									double lowThreshold, 
									double highThreshold,
									ThresholdUnit unit, 
									long retrigCount)
			throws ULException {

		if (type == null)
			throw new ULException(getAppContext(),ErrorInfo.BADTRIGTYPE);
			
		switch (type)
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
			throw new ULException(getAppContext(),ErrorInfo.BADTRIGTYPE);
		}

		// Negative counts are accepted and reach scanConfigArray as "whole scan per trigger".
		if (retrigCount > Integer.MAX_VALUE) // value does not fit in an int
			throw new ULException(getAppContext(),ErrorInfo.BADCOUNT);
		else
			mRetrigCount = (int)retrigCount;
	}

	
	/**
	 * Overrides the inherited aLoadQueue() method to provide
	 *  functionality specific to the USB-1208FS and USB-1208FS-Plus devices.
	 */
	@Override
	synchronized void aLoadQueue(AQueueElement[] queue) throws ULException
	{
		// A null or empty array disables the queue.
		if(queue == null || queue.length == 0) {
			mAQueue=null;
			return;
		
		}
		
		ArrayList<AQueueElement> tempAQueue = new ArrayList<AQueueElement>();
        AiChanMode chanMode = queue[0] == null ? null : queue[0].mode;
        
        EnumSet<AiChanMode> supportedChanModes = getChanModes();
        
        for(int i = 0; i < queue.length; i++) {
        	
        	if(queue[i] == null)
        	{
        		throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
        	}
        	
        	if(queue[i].mode == null || !supportedChanModes.contains(queue[i].mode))
        		throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
        	
        	// can't have a too long of queue
        	if(queue.length > getMaxQueueLength(queue[i].mode))
        		throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
        	
        	// verify channel modes are all the same
        	if(chanMode != queue[i].mode)
        		throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);

        	// check channel limits
        	if(queue[i].channel >= getNumChans(chanMode) ||
        		((i > 0) && (queue[i].channel <= queue[i-1].channel))) 
        		throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

        	// check ranges
        	mapRangeCode(chanMode, queue[i].range);
        		
        	tempAQueue.add(queue[i]);
        }
		
    	// The queue is replaced only after every element passes, so a rejected array leaves the
    	// previous queue in place.
    	mAQueue = tempAQueue;		
	}	
	
	/**
	 * A method that adds all of the supported analog input ranges to 
	 * the appropriate EnumMap variables. 
	 */
	void addSupportedRanges() {
		addRange(AiChanMode.SINGLE_ENDED , Range.BIP10VOLTS);
		addRange(AiChanMode.DIFFERENTIAL , Range.BIP20VOLTS);
		addRange(AiChanMode.DIFFERENTIAL , Range.BIP10VOLTS);
		addRange(AiChanMode.DIFFERENTIAL , Range.BIP5VOLTS);
		addRange(AiChanMode.DIFFERENTIAL , Range.BIP4VOLTS);
		addRange(AiChanMode.DIFFERENTIAL , Range.BIP2PT5VOLTS);
		addRange(AiChanMode.DIFFERENTIAL , Range.BIP2VOLTS);
		addRange(AiChanMode.DIFFERENTIAL , Range.BIP1PT25VOLTS);
		addRange(AiChanMode.DIFFERENTIAL , Range.BIP1VOLTS);
	}
	
	/**
	 * Stop background operation
	 */
	@Override
	void stopBackground() throws ULException {
		
		if(mStatusTimer != null)
			mStatusTimer.cancel();

		daqDev().mTransferIn.stopTransfer ();
	
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		
		errInfo = daqDev().send( CMD_AINSTOP, 
								0,
		                         0, 
		                         null, 
		                         0, 
		                         1000);
		
		int numOFRequestsPending;
		
		try {
			// This pause lets in-flight requests settle before they are counted.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
		ULLog.d(TAG, "NumOfRequestPending = " + numOFRequestsPending);
		
		if(numOFRequestsPending > 0)
		{
			// consume all pending requests.
			errInfo = consumePendingRequests();
		}
		
		// The base cleanup always runs, even if the stop command failed. The saved error is thrown
		// afterwards.
		super.stopBackground();
		
		if(errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(),errInfo);	
	}
	
	/**
	 * Consume all pending requests by running a short scan
	 * and stopping it again.
	 * 
	 * @return Error code of device.
	 */
	ErrorInfo consumePendingRequests() {
		ArrayList<AQueueElement> tempAQueue;
		
		ULLog.d(TAG,"ConsumePendingRequests<-----");
		
		daqDev().mTransferIn.stopResubmission();
		
		int numOFRequestsPending;
		
		ErrorInfo errInfo = ErrorInfo.NOERROR;

		tempAQueue = mAQueue;
		// With the queue disabled, scanConfigArray scans channel 0 alone, so the chanCount is 1.
		mAQueue = null;
		
		// set scan rate
		double rate = 50000;
		if(rate > getMaxScanRate())
			rate = getMaxScanRate();
		
		// Under SINGLEIO each stage holds one sample, so requesting as many samples as there are
		// pending requests fills them all.
		EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.SINGLEIO);
		
		setTransferMode(options, rate);
		
		numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
		
		ULLog.d(TAG,"Scan Count:" + numOFRequestsPending);
			
		ByteBuffer scanCfg = scanConfigArray(0, 
				0, 
				mCurrentScanChanMode,
				numOFRequestsPending,
				rate,
				options);
	
		//send the scan configuration command
		errInfo = daqDev().send(CMD_AINSCAN_START, 
				0, 
				0, 
				scanCfg.array(), 
				scanCfg.limit(), 
				1000);
		
		if(errInfo == ErrorInfo.NOERROR) {
		
			// This waits until every pending request has been completed by the short scan.
			while(daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
				Thread.yield();
			
			errInfo = daqDev().send( CMD_AINSTOP, 
					0,
					0, 
					null, 
					0, 
					1000);
			
			// This puts back the queue that was in use before the short scan.
			mAQueue = tempAQueue; // restore queue
			
			ULLog.d(TAG,"ConsumePendingRequests----->");
			return errInfo;
		} else
			ULLog.d(TAG, "Unable to start scan !!!!");

		mAQueue = tempAQueue;
		return errInfo;
	}
	
	@Override
	public int calcStageSize(double rate, int chanCount, int sampleCount) {
	
		int stageSize = 0;
		
		// with SINGLEIO transfers the stage holds
		// one sample only
		if(getTransferMode() == TransferMode.SINGLEIO)
			stageSize = getSampleSize(); // 2 bytes
		else 
			stageSize = super.calcStageSize(rate, chanCount, sampleCount);
		
		return stageSize;
	}
}
