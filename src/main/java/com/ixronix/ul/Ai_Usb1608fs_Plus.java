package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Usb1608fs_Plus extends Ai_UsbModule {

	private static final String TAG = "UL->" + Ai_Usb1608fs_Plus.class.getSimpleName();

	private static final int CMD_AIN = 0x10;
	private static final int CMD_AINSCAN_START = 0x11;
	private static final int CMD_AINSTOP = 0x12;
	private static final int CMD_AINCONFIG = 0x14;
	private static final int CMD_AINSCAN_CLEARFIFO = 0x15;
	private static final int CMD_AIN_BULK_FLUSH = 0x16;

	private static final byte TRIG_EDGE_RISING = 0x1;
	private static final byte TRIG_EDGE_FALLING = 0x2;
	private static final byte TRIG_LEVEL_HIGH = 0x3;
	private static final byte TRIG_LEVEL_LOW = 0x4;

	private static final int FIFO_SIZE = 65536;  // 64K

	private static final long MAX_PACER_PERIOD = 0xFFFFFFFFL; // 32 bits

	private static final int OVERRUN_BITMASK = 0x4;
	private static final int SCANRUNNING_BITMASK = 0x2;

	// Instance variables
	private boolean mEnableInternalPacerOutput;
	private byte mTrigMode;

	Ai_Usb1608fs_Plus(UsbDaqDevice daq) {
		super(daq);

		// The longest 32-bit pacer period gives the lowest internal pacer rate, which sets the
		// minimum scan rate.
		double minrate = daqDev().getClockFreq() / (double) MAX_PACER_PERIOD;

		/* scanOpts contains the options */
		EnumSet<AiScanOption> scanOpts = EnumSet.of(AiScanOption.DEFAULTIO, AiScanOption.CONTINUOUS, AiScanOption.EXTTRIGGER, AiScanOption.EXTCLOCK, 
				AiScanOption.BLOCKIO, AiScanOption.SINGLEIO, AiScanOption.BLOCKIO, AiScanOption.NOCALIBRATEDATA,
				AiScanOption.BURSTIO);

		setScanOptions(scanOpts);

		hasPacer(true);

		setTotalNumChans(8);

		// Add the list of Diff/SingleEnded modes and the associated number of channels for each mode
		setNumChans(AiChanMode.SINGLE_ENDED, 8);

		// Add the channel types and the associated channel range
		addChanType(0, 7, AiChanType.VOLTAGE);

		// ADC resolution in bits
		setResolution(16);

		//Set the range for the Scan Rate and Throughput rates
		setMinScanRate(minrate);
		setMaxScanRate(100000.0);
		setMaxThroughput(400000.0);
		setMaxBurstRate(100000.0);
		setMaxBurstThroughput(800000.0);

		setFifoSize(FIFO_SIZE);

		setChanModes(EnumSet.of(AiChanMode.SINGLE_ENDED));
		addSupportedRanges();

		setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));

		// Add the supported trigger types
		setTriggerTypes(EnumSet.of(TriggerType.TRIG_HIGH, TriggerType.TRIG_LOW, TriggerType.TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE));

		// Add the max queue length and supported queue types
		setMaxQueueLength(AiChanMode.DIFFERENTIAL, 0);
		setMaxQueueLength(AiChanMode.SINGLE_ENDED, 8);
		setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));

		// Add the channel / queue requirements/limitations
		setChanQueueLimitations(EnumSet.of(AiChanQueueLimitation.UNIQUE, AiChanQueueLimitation.ASCENDING));

		// Calibration coefficients start at address 0
		setCalCoefsStartAddr(0);

		// The calibration date is stored at address 0x200; there are 64 coefficients
		setCalDateAddr(512);
		setCalCoefCount(64);

		// Values read in are two bytes per sample
		setSampleSize(2);

		// Overrun and ScanRunning will be located in bits 2 and 1 respectively
		setOverrunBitMask(OVERRUN_BITMASK);
		setScanRunningBitMask(SCANRUNNING_BITMASK);

		mEnableInternalPacerOutput = false;

	}
	
	@Override
	void initialize() {		
		try {
			loadAdcCoefficients();
			// The default trigger is a rising edge; any failure here or in loading coefficients is
			// only printed.
			setTrigger(0, TriggerType.TRIG_POS_EDGE, 0.0, 0.0, null, 0L);
		} catch (ULException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized double aIn(int channel, AiChanMode chanMode, Range range, AiUnit units) throws ULException {

		ErrorInfo errInfo = ErrorInfo.NOERROR;

		// Check Range, Mode, Unit params
		check_AIn_Args(channel, chanMode, range, units);

		int rangeCode = mapRangeCode(range);

		// Retrieve 2 bytes from the device ; 1 sample =  2 bytes (short)
		ByteBuffer adcDataBuf = DaqDevice.createByteBuffer(2);  

		errInfo = daqDev().query(CMD_AIN, channel, rangeCode, adcDataBuf.array(), adcDataBuf.limit(), 1000);
		if ( errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
		// We received ONE sample.
		long adcData = adcDataBuf.getShort() & 0xffff;
		return calData(channel, chanMode, range, adcData, units);
	}

	@Override
	public synchronized double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan, double rate,
			EnumSet<AiScanOption> options, AiUnit units, double[][] data) throws ULException {

		ErrorInfo errInfo = ErrorInfo.NOERROR;

		setTransferMode(options, rate);

		int numChans;
		
		if ( queueEnabled()) {
			numChans = queueLength();
		}else {
			numChans = highChan - lowChan + 1;
		}

		int bulkBufferSize = calcStageSize(rate, numChans, samplesPerChan);

		CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, units);

		aInConfig(lowChan, highChan, range);

		// Create and set up the config ByteBuffer to be sent to the device
		ByteBuffer cfg = scanConfigArray(lowChan, highChan, samplesPerChan, rate, options);

		LongRef pStatus = new LongRef();
		// The bulk-in pipe status is read before the scan starts. Its result is not checked.
		daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pStatus);

		// Issue a CLEAR FIFO command
		errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);

		if (errInfo == ErrorInfo.NOERROR) {
			// Set up the transfer handler/thread. 
			mTransferErrInfo = ErrorInfo.NOERROR;
			daqDev().mTransferIn.setScanInfo(numChans, samplesPerChan, getSampleSize(),  getResolution(), options, getTransferMode(), calCoefs, units, data);
			// Transfers are set up before the start command is sent, so the first samples have
			// somewhere to land.
			daqDev().mTransferIn.initializeTransfers(bulkBufferSize);

			// Start the scan
			errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, cfg.array(), cfg.limit(), 1000);

		}

		if (errInfo != ErrorInfo.NOERROR) {
			// Stop any outstanding transfers before reporting the error
			stopBackground();
			throw new ULException(getAppContext(), errInfo);
		}

		setScanState(1);

		startStatusTimer();

		return actualScanRate();
	}

	// Options byte: bit 0 is the transfer mode (0 for block I/O), bit 1 enables
	// the pacer output, the trigger mode is shifted in from bit 2 and bit 7 is always set.
	private byte getOptionsCode(EnumSet<AiScanOption> options) {

		// The literal 0xFF80 sets bit 7, and the (byte) cast drops its upper bits, so only the low
		// byte reaches the device. The trigger mode is shifted in only when EXTTRIGGER is
		// requested, so a stored trigger setting has no effect on untriggered scans.
		byte optCode =  

		(byte)(  (mTransferMode == TransferMode.BLOCKIO ? 0 : 1) |
				(mEnableInternalPacerOutput ? 0x02 : 0)            |
				(options.contains(AiScanOption.EXTTRIGGER) ? (byte)(mTrigMode << 2) : 0)                       |
		0xFF80
		);


		return optCode;
	}

	ByteBuffer scanConfigArray(int lowChan, int highChan, int numPoints,  double rate, EnumSet<AiScanOption> options) {
		
		final int BYTES_STOP_COUNT = 4;
		final int BYTES_LPC_PACER = 4;
		final int BYTES_CHAN_MASK = 1;
		final int BYTES_OPTIONS_CODE = 1;
		
		int stopCount = numPoints;
		byte channelMask = getChannelMask(lowChan, highChan);
		long pacerPeriod = calcPacerPeriod(rate, options);
		byte optionsCode = getOptionsCode(options);	
		
		// A stop count of zero tells the device to scan until it is told to stop.
		if (options.contains(AiScanOption.CONTINUOUS)) {
			stopCount = 0;
		}
		
		ByteBuffer scanCfg = DaqDevice.createByteBuffer(BYTES_STOP_COUNT +  BYTES_LPC_PACER + BYTES_CHAN_MASK + BYTES_OPTIONS_CODE);
		
		int pos = 0;
		// The layout is a 4-byte stop count at offset 0, a 4-byte pacer period at 4, the channel
		// mask at 8 and the options byte at 9, giving 10 bytes in all.
		scanCfg.putInt(pos, stopCount);
		pos += BYTES_STOP_COUNT;
		scanCfg.putInt(pos, (int)pacerPeriod);
		pos += BYTES_LPC_PACER;
		scanCfg.put(pos, channelMask);
		pos += BYTES_CHAN_MASK;
		scanCfg.put(pos, optionsCode);
		
		return scanCfg;
	}

	byte getChannelMask(int lowChan, int highChan) {
		
		byte chanMask = 0;
		if ( !queueEnabled()) {
			for (int ch = lowChan; ch <= highChan; ++ch) {
				// There is one bit per channel. Channels 0 to 7 fit the byte, so a mask of
				// 0b00001100 selects channels 2 and 3.
				chanMask |= (byte) (1 << ch);
			}
			return chanMask;
		}

		// Queue is enabled
		for (int ch = 0; ch < queueLength(); ++ch) {
			// Queue entries are stored as a bit mask, so their order is lost. aLoadQueue accepts
			// only strictly ascending channels, which keeps that mask consistent with the scan
			// order.
			chanMask |= (byte) (1 << mAQueue.get(ch).channel);
		}
		return chanMask;
	}
	
	long calcPacerPeriod(double rate, EnumSet<AiScanOption> options) {
		long pacerPeriod;
		if ( !options.contains(AiScanOption.EXTCLOCK)) {
			double clockFreq = daqDev().getClockFreq();
			// The pacer counts clock ticks, and the device divides by period + 1, so one is taken
			// off here. Example: with a 10 MHz clock and a rate of 100000, the value is 100 - 1 =
			// 99.
			pacerPeriod = (long) (clockFreq / rate);
			if (pacerPeriod > 0L) {
				pacerPeriod -= 1L;
			}
			// The pacer field is 32 bits wide. Clamping here keeps the (int) cast in
			// scanConfigArray from wrapping; the unsigned bit pattern is still sent as is.
			if (pacerPeriod > MAX_PACER_PERIOD) {
				pacerPeriod = MAX_PACER_PERIOD;
			}
			
			// Compute actual scan rate or throughput
			double actualrate = clockFreq /(double) (1L + pacerPeriod);
			setActualScanRate(actualrate);
			
		} else {
			pacerPeriod = 0L;
			setActualScanRate(rate);
		}
		return pacerPeriod;
	}

	void aInConfig(int lowChan, int highChan, Range range) throws ULException {
		ErrorInfo errInfo = ErrorInfo.NOERROR;

		// One range code byte per channel
		byte[] aiCfg = new byte[8];
		for (int i = 0; i < aiCfg.length; ++i) {
			aiCfg[i] = 0;
		}

		if (!queueEnabled()) {
			int rangeCode = mapRangeCode(range);
			for (int ch = lowChan; ch <= highChan; ch++) {
				// The index is the channel number, so lowChan and highChan must already lie within
				// 0 to 7.
				aiCfg[ch] = (byte) rangeCode;
			}
		} else {
			for (int i = 0; i < mAQueue.size(); i++) {
				int ch = mAQueue.get(i).channel;
				int rangeCode = mapRangeCode(mAQueue.get(i).range);
				aiCfg[ch] = (byte) rangeCode;
			}
		}

		errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, aiCfg,  aiCfg.length, 1000);
		
		if (errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
	}

	@Override
	synchronized void aLoadQueue(AQueueElement[] queue) throws ULException {
		// queue can be null
		
		if (queue == null || queue.length == 0) {
			// A null or empty queue turns queueing off.
			mAQueue = null;
			return;
		}

		ArrayList<AQueueElement>tempAQueue = new ArrayList<AQueueElement>();
		
		// The first element's mode is the one every other element must match.
		AiChanMode chanMode = queue[0] == null ? null : queue[0].mode;
		
		EnumSet<AiChanMode> supportedChanModes = getChanModes();
		
		for (int i = 0; i < queue.length; i++) {
			if ( queue[i] == null ) {
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			}
			if ( queue[i].mode == null || !supportedChanModes.contains(queue[i].mode) ) {
				throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
			}
			// This counts the whole queue against the limit for each element's mode. The
			// differential limit of zero therefore rejects any differential queue.
			if ( queue.length > getMaxQueueLength(queue[i].mode)) {
				throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
			}
			if ( chanMode != queue[i].mode ) {
				throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
			}
			// Channels must be strictly ascending, so duplicates and descending orders are
			// rejected. This matches the UNIQUE and ASCENDING limitations set in the constructor.
			if ( queue[i].channel >= getNumChans(chanMode) || (i>0 && queue[i].channel <= queue[i-1].channel ))  {
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			}
			// Note: this will throw an exception if the range is not supported.
			mapRangeCode(queue[i].range);
			tempAQueue.add(queue[i]);
		}
		
		// The queue is valid, so keep it
		mAQueue = tempAQueue;
	}


	private int mapRangeCode(Range range) throws ULException {
		int rangeCode = 0;
		// get the device range code
		switch (range) {
		case BIP10VOLTS:
			
			rangeCode = 0;
			break;
		case BIP5VOLTS:
			
			rangeCode = 1;
			break;
		case BIP2VOLTS:
			
			// The range codes skip 2 and 4. getCalCoefIndex uses the same numbers, so the two
			// switches must be changed together.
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

	// Returns the index for the specified channel, channel mode and range
	@Override
	int getCalCoefIndex(int chan, AiChanMode chanMode, Range range) throws ULException {
		int rangeIndex = 0;
		switch (range) {
		case BIP10VOLTS:
			rangeIndex = 0;
			break;
		case BIP5VOLTS:
			rangeIndex = 1;
			break;
		case BIP2VOLTS:
			rangeIndex = 3;
			break;
		case BIP1VOLTS:
			rangeIndex = 5;
			break;
		default:
			throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
		}

		// Coefficients are grouped by range index. Example: BIP2VOLTS (index 3) on channel 4 with
		// 8 channels gives 3*8+4 = 28.
		return (rangeIndex * getNumChans(chanMode)) + chan;
	}

	@Override
	synchronized void setTrigger(int trigChan, TriggerType type, double level, double variance, ThresholdUnit thresHoldUnit,long retrigCount) throws ULException {

		if (type == null) {
			throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
		}

		switch (type) {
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

		// The retrigger count is stored as an int, so larger values are rejected instead of being
		// truncated.
		if (retrigCount> Integer.MAX_VALUE) {
			throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
		}

		mRetrigCount = (int)retrigCount;
	}

	void addSupportedRanges() {

		addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);	
		addRange(AiChanMode.SINGLE_ENDED, Range.BIP5VOLTS);
		addRange(AiChanMode.SINGLE_ENDED, Range.BIP2VOLTS);
		addRange(AiChanMode.SINGLE_ENDED, Range.BIP1VOLTS);

	}

	@Override
	public void enableInternalPacerOutput(boolean enableOutput) throws ULException {
		mEnableInternalPacerOutput = enableOutput;
	}

	@Override
	public boolean  isInternalPacerOutputEnabled() throws ULException {
		return mEnableInternalPacerOutput;
	}
	
	@Override
	void stopBackground() throws ULException {
		
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		
		if (mStatusTimer != null) {
			mStatusTimer.cancel();
		}
		// Transfers on the host side are stopped before the device is told to stop.
		daqDev().mTransferIn.stopTransfer();

		errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
		
		// Give the device 50 ms to stop
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// check if any pending requests
		int numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
		ULLog.d(TAG, "NumOfRequestPending = " + numOFRequestsPending);

		// Bulk requests still outstanding after the stop are flushed by the device; they would
		// otherwise stay pending.
		if ( numOFRequestsPending > 0) {
			errInfo = aInBulkFlush();
		}

		super.stopBackground();

		// The base class cleanup runs before the error is raised, so a failed stop still resets
		// the base state.
		if ( errInfo != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), errInfo);
		}
	}
	

	ErrorInfo consumePendingRequests() {
		ULLog.d(TAG, "ConsumePendingRequests<-----");
		ErrorInfo errInfo = ErrorInfo.NOERROR;

		// Stop the collections of more requests
		daqDev().mTransferIn.stopResubmission();
		
	
		// Save the mAQueue
		// send a dummy scanStart  so that there is something to read in the fifo
		// This is one way of discarding any remaining requests
		ArrayList<AQueueElement> tempAQueue = mAQueue;
		
		mAQueue = null; // temporarily disable queue
		double rate = 50000.0;
		if (rate > getMaxScanRate()) {
			rate = getMaxScanRate();
		}
		
		// Use Single I/O
		int numPoints = 0;
		EnumSet<AiScanOption> options = EnumSet.of(AiScanOption.SINGLEIO);
		setTransferMode(options, rate);
		
		// The number of points equals the number of pending requests, so each request gets one
		// sample. A count of zero would make the scan run until stopped.
		numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();
		ULLog.d(TAG, "Scan Count:" + numPoints);
		
		ByteBuffer scanCfg = scanConfigArray(0, 0, numPoints, rate, options);
		
		errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
		if (errInfo == ErrorInfo.NOERROR)
		{
			// This busy-waits with no timeout until every request is done.
			while (daqDev().mTransferIn.getNumberOfRequestsPending() > 0) {
				Thread.yield();
			}
			errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);

			// restore mAQueue
			mAQueue = tempAQueue;
			
			ULLog.d(TAG, "ConsumePendingRequests----->");
			return errInfo;
		}
				
		ULLog.d(TAG, "Unable to start scan !!!!");
		mAQueue = tempAQueue;
		return errInfo;		
	}

	ErrorInfo aInBulkFlush() {
		ULLog.d(TAG, "aInBulkFlush<-----");
		ErrorInfo errInfo = ErrorInfo.NOERROR;

		daqDev().mTransferIn.stopResubmission();

		// wValue contains the # of requests to flush
		int numRequests = daqDev().mTransferIn.getNumberOfRequestsPending();
		ULLog.d(TAG, "Num Requests pending:" + numRequests);
		// The number of requests to flush is passed in wValue. Resubmission was stopped just
		// before, so this count cannot grow.
		errInfo = daqDev().send(CMD_AIN_BULK_FLUSH, numRequests, 0, null, 0, 1000);
	
		// This yields with no timeout until all requests complete.
		while (daqDev().mTransferIn.getNumberOfRequestsPending() > 0) {
			Thread.yield();
		}
		
		ULLog.d(TAG, "aInBulkFlush----->");
		return errInfo;		

	}

}
