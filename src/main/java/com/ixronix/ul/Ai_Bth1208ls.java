/*
 * Implements analog input for an eight-channel, 12-bit device, with every command sent through the
 * device returned by daqDev(). The constructor declares the device's limits and supported options.
 * aIn sends one CMD_AIN query, and aInScan runs its steps in order: it sends the per-channel
 * ranges (aInConfig), builds the 14-byte scan configuration, starts a reader thread and waits for
 * it, and only then issues the start command. State set earlier by setTrigger (mTrigMode,
 * mRetrigCount) and aLoadQueue (mAQueue) is read when the scan configuration is built, so both
 * must be called before aInScan to take effect.
 */
package com.ixronix.ul;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Bth1208ls extends Ai_BthModule
{
	/**
	 * Largest pacer period, the unsigned 32-bit limit. It sets the minimum scan rate and is the
	 * upper clamp in calcPacerPeriod.
	 */
	private static final long MAX_PACER_PERIOD = 0xffffffffL;

	/**
	 * Trigger mode codes are shifted left by two in getOptionsCode, so values 1 to 4 occupy bits 2
	 * to 4 of the option byte.
	 */
	private static final byte TRIG_EDGE_RISING = 1;
	private static final byte TRIG_EDGE_FALLING = 2;
	private static final byte TRIG_LEVEL_HIGH = 3;
	private static final byte TRIG_LEVEL_LOW = 4;

	private static final byte CMD_AIN = 16;
	private static final byte CMD_AINSCAN_START = 17;
	private static final byte CMD_AINCONFIG_W = 21;

	private static final int FIFO_SIZE = 24 * 1024;
	private static final int BATTERY_VOLTAGE_CHAN = 128;

	/**
	 * Defaults to rising edge and is replaced by setTrigger; it is read only when a scan uses
	 * RETRIGGER or EXTTRIGGER.
	 */
	private byte mTrigMode;

	Ai_Bth1208ls(BthDaqDevice daqDev) {
		super(daqDev);

		// The maximum is 1024 samples per second across all channels, and the burst maximum is
		// 50000. The minimum is the clock divided by the largest period.
		double maxScanRate = 4 * 256;
		double minScanRate = daqDev().getClockFreq() / MAX_PACER_PERIOD;
		double maxBurstScanRate = 100000/2;

		EnumSet<AiScanOption> scanOptions = EnumSet.of(AiScanOption.DEFAULTIO,
				AiScanOption.CONTINUOUS, AiScanOption.EXTTRIGGER, AiScanOption.EXTCLOCK,
				AiScanOption.BLOCKIO, AiScanOption.BURSTIO, AiScanOption.NOCALIBRATEDATA,
				AiScanOption.RETRIGGER);
		setScanOptions(scanOptions);
		
		hasPacer(true);

		setTotalNumChans(8);
		setNumChans(AiChanMode.DIFFERENTIAL, 4);
		setNumChans(AiChanMode.SINGLE_ENDED, 8);

		addChanType(0, 7, AiChanType.VOLTAGE);

		setResolution(12);
		setMinScanRate(minScanRate);
		setMaxScanRate(maxScanRate);
		setMaxThroughput(maxScanRate);
		setMaxBurstRate(maxBurstScanRate);
		setMaxBurstThroughput(maxBurstScanRate);
		setFifoSize(FIFO_SIZE);

		setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL, AiChanMode.SINGLE_ENDED));
		
		addSupportedRanges();
		
		setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
		setTriggerTypes(EnumSet.of(
				TriggerType.TRIG_HIGH, 
				TriggerType.TRIG_LOW,
				TriggerType.TRIG_POS_EDGE, 
				TriggerType.TRIG_NEG_EDGE
				));
		
		setMaxQueueLength(AiChanMode.DIFFERENTIAL, 4);
		setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);
		setQueueTypes(EnumSet.of(
				AiQueueType.CHANNEL,
				AiQueueType.GAIN
				));
		setChanQueueLimitations(EnumSet.of(
				AiChanQueueLimitation.UNIQUE,
				AiChanQueueLimitation.ASCENDING
				));

		setCalCoefsStartAddr(0x0); 
		setCalDateAddr(0x200); 

		// 40 coefficients cover every index getCalCoefIndex can return: differential gives
		// 4*0..4*7 plus channel 0..3 (0 to 31), and single-ended gives 4*8 plus channel 0..7 (32
		// to 39).
		setCalCoefCount(8 + 32); 

		setSampleSize(2);
		
		mTrigMode = TRIG_EDGE_RISING;
	}
		
	/**
	 * A failure to load coefficients is printed, and initialization continues without throwing.
	 */
	@Override
	void initialize()
	{
		try {
			loadAdcCoefficients();
		} catch (ULException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized double aIn( int channel,
									AiChanMode chanMode,
								   	Range range,
								   	AiUnit unit ) throws ULException
	{		
		double data;
		
		// The battery channel skips argument and range checks and accepts only VOLTS; the reading
		// comes straight from the device.
		if (channel == BATTERY_VOLTAGE_CHAN) {
			if (unit == null || unit != AiUnit.VOLTS) {
				throw new ULException(getAppContext(),ErrorInfo.BADUNIT);
			}
			data = daqDev().readBatteryVoltage();
		}
		else {
			check_AIn_Args(channel, chanMode, range, unit);
			int rangeCode = mapRangeCode(chanMode, range);
			byte chanModeCode = (byte) (chanMode == AiChanMode.SINGLE_ENDED ? 0 : 1);
		
			// The request is channel, mode code (0 single-ended, 1 differential) and range code,
			// and the reply is one 16-bit sample.
			ByteBuffer params = DaqDevice.createByteBuffer(3);
			ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(Short.SIZE/8);
		
			params.put((byte) channel);
			params.put(chanModeCode);
			params.put((byte) rangeCode);
		
			ErrorInfo errInfo = daqDev().query_async(CMD_AIN, 
					params,
					aiDataBuf,
					null, 1000, (byte) 0);
			
			if (errInfo != ErrorInfo.NOERROR) {
				throw new ULException(getAppContext(), errInfo);
			}
			
			((Buffer) aiDataBuf).rewind();
			// getShort sign-extends, so masking keeps only the 12 data bits as a non-negative
			// count; for example, 0xF7FF becomes 0x7FF, which is 2047.
			long rawData = aiDataBuf.getShort() & 0xfff;
		
			data = calData(channel, chanMode, range, rawData, unit);
		}
		
		return data;
	}
	
	@Override
	public synchronized double aInScan(int lowChan, 
			int highChan,
			AiChanMode chanMode,
			Range range,
			int samplesPerChan,
			double rate,
			EnumSet<AiScanOption> options,
			AiUnit unit,
			double[][] data) throws ULException
	{
		int chanCount;
		
		// With a loaded queue, lowChan and highChan do not decide the channel count.
		if (queueEnabled()) {
			chanCount = queueLength();
		}
		else {
			chanCount = highChan - lowChan + 1;
		}
		
		CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);

		aInConfig(lowChan, highChan, chanMode, range);
		
		ByteBuffer scanCfg = scanConfigArray(lowChan, highChan, chanMode, 
				samplesPerChan, rate, options);

		// The reader thread must report readyToTransfer before the device is told to start, so it
		// is running when data begins to arrive.
		mAInScanThread = new Ai_BthScanThread(daqDev());
		mAInScanThread.setPriority(Thread.MAX_PRIORITY);
		mAInScanThread.setScanInfo(
				chanCount, 
				samplesPerChan, 
				rate, 
				getSampleSize(),
				getResolution(),
				options,
				calCoefs, 
				data, 
				unit);
		mAInScanThread.start();
		while (!mAInScanThread.readyToTransfer()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		ErrorInfo errorInfo = pacerStart(scanCfg);
		
		// If the start command fails, the already running thread is stopped before the error is
		// thrown.
		if (errorInfo != ErrorInfo.NOERROR) {
			stopBackground();
			throw new ULException(getAppContext(), errorInfo);
		}
		
		mAInScanThread.startTransfer();
		setScanState(1);
		// Returns the rate stored by calcPacerPeriod while the scan configuration was built.
		return actualScanRate();
	}
	
	private void aInConfig(int lowChan, int highChan, AiChanMode chanMode, Range range) throws ULException {
		// The buffer holds one byte per channel of the mode: 8 for single-ended and 4 for
		// differential.
		int rangeCount = getNumChans(queueEnabled() ? mAQueue.get(0).mode : chanMode);
		
		ByteBuffer rangeBuffer = DaqDevice.createByteBuffer(rangeCount);
		
		// The config command always sends one range byte per channel for the scan's mode (the
		// queue's when one is loaded); without a queue every channel gets the same range.
		if (!queueEnabled()) {
			
			int rangeCode = mapRangeCode(chanMode, range);
			for (int i = 0; i < rangeCount; i++) {
				rangeBuffer.put((byte)rangeCode);
			}
		}
		else {
			//since the queue must be unique and ascending, we can just use its position
			//so that the effect is as if the AiConfig is called for all channels using the list
			for (int i = 0; i < queueLength(); i++) {
				int chan = mAQueue.get(i).channel;
				// The absolute put places each range at the queue channel's index; for example,
				// differential channels 1 and 3 fill bytes 1 and 3 of a 4-byte buffer. Bytes for
				// channels not in the queue are not written. Absolute puts leave the position at
				// zero, so it is moved to rangeCount afterwards, matching the other branch.
				rangeBuffer.put(chan, (byte)mapRangeCode(mAQueue.get(i).mode, mAQueue.get(i).range));
			}
			((Buffer) rangeBuffer).position(rangeCount);
		}
		
		ErrorInfo errorInfo = daqDev().query_async(CMD_AINCONFIG_W,
				rangeBuffer, null, null, 1000, (byte)0);
		
		if (errorInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errorInfo);
		}
	}
	
	ByteBuffer scanConfigArray(
			int lowChan,
			int highChan,
			AiChanMode chanMode, 
			int numPoints, 
			double rate,
			EnumSet<AiScanOption> options)
	{
		// 14 bytes are scan count, retrigger count and period (4 bytes each), then the channel
		// mask and the option byte.
		ByteBuffer scanCfg = DaqDevice.createByteBuffer(14);
		
		byte channelMask = getChannelMask(lowChan, highChan);
		
		int chanCount;
		AiChanMode mode;

		if (queueEnabled()) {
			chanCount = queueLength();
		}
		else {
			chanCount = highChan - lowChan + 1;
		}
		
		
		if (queueEnabled()) {
		//since the queue is guaranteed to be all of one channel mode, we can
		//just check the first element to get the channel mode
			mode = mAQueue.get(0).mode;
		}
		else {
			mode = chanMode;
		}
		
		// Total samples across all channels, for example 100 per channel times 3 channels gives
		// 300; continuous scans send 0 instead.
		int scanCount = numPoints * chanCount;
		// The cast keeps the low 32 bits, which putInt writes unchanged, so periods up to
		// MAX_PACER_PERIOD survive.
		int period = (int)calcPacerPeriod(rate, chanCount, options);
		byte optionCode = getOptionsCode(mode, options);
		int retrigCount = 0;
		
		// Samples per trigger: a count of zero or less means the whole scan. Continuous scans take
		// the requested count as is, and a finite scan caps it at numPoints. For example,
		// numPoints 100, two channels and a count of 150 give 200.
		if (options.contains(AiScanOption.RETRIGGER)) {
			if (mRetrigCount <= 0) {
				retrigCount = numPoints * chanCount;
			}
			else if (options.contains(AiScanOption.CONTINUOUS)) {
				retrigCount = mRetrigCount * chanCount;
			}
			else if (mRetrigCount > numPoints) {
				retrigCount = numPoints * chanCount;
			}
			else {
				retrigCount = mRetrigCount * chanCount;
			}
		}
		
		if (options.contains(AiScanOption.CONTINUOUS)) {
			scanCount = 0;
		}
		
		scanCfg.putInt(scanCount);
		scanCfg.putInt(retrigCount);
		scanCfg.putInt(period);
		scanCfg.put(channelMask);
		scanCfg.put(optionCode);
		
		return scanCfg;
	}    
	
	private ErrorInfo pacerStart(ByteBuffer scanCfg)
	{
		return daqDev().query_async(CMD_AINSCAN_START,
				scanCfg, null, null, 1000, (byte)0);
	}
	
	byte getChannelMask(int lowChan, int highChan)
	{		
		byte chanMask = 0;
		if (!queueEnabled()) {
			for(int chan=lowChan; chan <= highChan; chan++) {						
				// One bit per channel; channels 2 to 4 give 0x1C. Channel 7 sets the byte's sign
				// bit, which is harmless for a mask.
				chanMask |= (byte)(1 << chan);
			}
		}
		else {
			//the queue is already checked for ascending channel numbers
			//and uniqueness, so we just loop through the list and set the mask
			for (int i = 0; i < queueLength(); i++) {
				chanMask |= 1 << mAQueue.get(i).channel;
			}
		}
		return chanMask;
	}
		
	/**
	 * With the internal clock, the period is clock/(chanCount*rate) minus one, and the rate
	 * reported is clock/(1 + chanCount*period). For example, with a 1 MHz clock, 2 channels at 100
	 * Hz give period 4999 and an actual rate of about 100.01. The period then grows until the rate
	 * is at most maxRate/chanCount and is clamped to MAX_PACER_PERIOD. With an external clock, the
	 * period is 0 and the requested rate is reported.
	 */
	long calcPacerPeriod(double scanRate, int chanCount, EnumSet<AiScanOption> options) {		
		
		long period = 0;
		double maxRate;
				
		if (!options.contains(AiScanOption.EXTCLOCK)) {
			double clockRate = daqDev().getClockFreq();
			
			period = (long) (clockRate / (chanCount * scanRate));
			
			if (period > 0) --period;
				
			double actualRate = clockRate / (1 + chanCount * period);
			
			maxRate = getMaxScanRate(options);
			
			while (actualRate > maxRate/chanCount) {
				++period;
				actualRate = clockRate / (1.0 + chanCount * period);
			}
						
			if (period >  MAX_PACER_PERIOD){
				period = MAX_PACER_PERIOD;
			}

			setActualScanRate(actualRate);
		}
		else {
			setActualScanRate(scanRate);
		}

		return period;
	}

	private byte getOptionsCode(AiChanMode chanMode, EnumSet<AiScanOption> options) {
		byte chanModeCode = (byte) (chanMode == AiChanMode.SINGLE_ENDED ? 0 : 1);
		byte optcode;
		
		// Bit 1 marks differential, bits 2 to 4 hold the trigger mode and bit 5 (0x20) marks
		// retrigger. Either trigger option adds the mode, and RETRIGGER also sets bit 5.
		optcode = (byte) (chanModeCode << 1); //bit 1: diff or SE
		
		if (options.contains(AiScanOption.RETRIGGER)) {
			optcode |= (byte) 0x20;
			optcode |= (byte) (mTrigMode << 0x2); //retrigger, use trigger setting
		}
		else if (options.contains(AiScanOption.EXTTRIGGER)) {
			optcode |= (byte) (mTrigMode << 0x2); //ext trig, use trigger setting
		}
		
		return optcode;
	}
		
	/**
	 * Single-ended accepts only BIP10VOLTS (code 0). Differential codes run 0 to 7 from BIP20VOLTS
	 * down to BIP1VOLTS, and any other range throws BADRANGE.
	 */
	private int mapRangeCode(AiChanMode chanMode, Range range) throws ULException {
		int rangeCode;
		if (chanMode == AiChanMode.SINGLE_ENDED) {
			switch (range) {
				case BIP10VOLTS:
					rangeCode = 0;
					break;
				default:
					throw new ULException(getAppContext(), ErrorInfo.BADRANGE);			
			}
		}
		else {
			switch (range) {
				case BIP20VOLTS:
					rangeCode = 0;
					break;
				case BIP10VOLTS:
					rangeCode = 1;
					break;
				case BIP5VOLTS:
					rangeCode = 2;
					break;
				case BIP4VOLTS:
					rangeCode = 3;
					break;
				case BIP2PT5VOLTS:
					rangeCode = 4;
					break;
				case BIP2VOLTS:
					rangeCode = 5;
					break;
				case BIP1PT25VOLTS:
					rangeCode = 6;
					break;
				case BIP1VOLTS:
					rangeCode = 7;
					break;
				default:
					throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}
		}
		return rangeCode;
	}

	
	@Override
	int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException {
		check_GetCalCoefIndex_Args(channel, chanMode, range);
		int gainIndex;
		
		if (chanMode == AiChanMode.SINGLE_ENDED) {
			switch (range) {
				case BIP10VOLTS:
					gainIndex = 8;
					break;
				default:
					throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}
		}
		else {
			switch (range) {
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
					throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
			}
		}
		
		// The index is 4*gainIndex + channel; for example, differential BIP5VOLTS on channel 3
		// gives 11, and single-ended channel 5 gives 37.
		return getNumChans(AiChanMode.DIFFERENTIAL) * gainIndex + channel;
	}
	
	@Override
	synchronized void setTrigger(int trigChan, TriggerType type,
			double lowThreshold, double highThreshold,
			ThresholdUnit threshUnit, long retriggerCount) throws ULException {
		
		if (type == null) {
			throw new ULException(getAppContext(),ErrorInfo.BADTRIGTYPE);
		}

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
		
		// Only counts above Integer.MAX_VALUE are rejected; zero or negative counts are stored and
		// later mean a whole scan per trigger.
		if (retriggerCount > Integer.MAX_VALUE) {
			throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
		}
		
		mRetrigCount = (int)retriggerCount;
	}
		
	@Override
	synchronized void aLoadQueue(AQueueElement[] queue) throws ULException {
		// if a null or empty queue is attempted, just clear the queue
		if (queue == null || queue.length == 0) {
			mAQueue = null;
			return;
		}
		
		ArrayList<AQueueElement>tempAQueue = new ArrayList<AQueueElement>();
		// A null first element yields a null mode here and is rejected as BADADCHAN on the first
		// pass.
		AiChanMode chanMode = queue[0] == null ? null : queue[0].mode;
		EnumSet<AiChanMode>supportedChanModes = getChanModes();
		
		for (int i = 0; i < queue.length; i++) {
			if (queue[i] == null) {
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			}

			if (queue[i].mode == null 
					|| !supportedChanModes.contains(queue[i].mode))
			{
				throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
			}
			
			// The length is checked against the limit for the element's mode: 8 for single-ended
			// and 4 for differential.
			if (queue.length > getMaxQueueLength(queue[i].mode))
			{
				throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
			}

			if (chanMode != queue[i].mode) {
				throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
			}
				
			// A strictly increasing channel order enforces both UNIQUE and ASCENDING; for example,
			// [0, 2, 2] fails on the third element.
			if (   queue[i].channel >= getNumChans(chanMode)
					|| (i > 0 && queue[i].channel <= queue[i-1].channel))
			{
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			}
			
			//generate the range code;
			mapRangeCode(chanMode, queue[i].range);
			
			//if we make it this far with no exceptions, then the data meets the requirements
			//and can be added to the (temporary) queue
			tempAQueue.add(queue[i]);
		} 
		
		// mAQueue is replaced only after every element has passed, so a rejected load leaves the
		// previous queue in place.
		mAQueue = tempAQueue;
	}
	
	/**
	 * Each range added here matches a case in mapRangeCode and getCalCoefIndex.
	 */
	void addSupportedRanges() {
		addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);
    	addRange(AiChanMode.DIFFERENTIAL, Range.BIP20VOLTS);
    	addRange(AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS);
    	addRange(AiChanMode.DIFFERENTIAL, Range.BIP5VOLTS);
    	addRange(AiChanMode.DIFFERENTIAL, Range.BIP4VOLTS);
    	addRange(AiChanMode.DIFFERENTIAL, Range.BIP2PT5VOLTS);
    	addRange(AiChanMode.DIFFERENTIAL, Range.BIP2VOLTS);
    	addRange(AiChanMode.DIFFERENTIAL, Range.BIP1PT25VOLTS);
    	addRange(AiChanMode.DIFFERENTIAL, Range.BIP1VOLTS);
	}

}
