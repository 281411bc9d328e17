package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Analog input subsystem of the 1608G family: 16-bit, 16 single-ended or 8 differential
 * channels, four bipolar ranges. The scan list (channel, mode and range of every entry) is loaded
 * with CMD_AINCONFIG before each conversion or scan.
 */
class Ai_Usb1608g extends Ai_UsbModule {
	private static final String TAG = "UL->" + Ai_Usb1608g.class.getSimpleName();
	private static final int CMD_AIN = 0x10;
	private static final int CMD_AINSCAN_START = 0x11;
	private static final int CMD_AINSTOP = 0x12;
	private static final int CMD_AINCONFIG = 0x14;
	private static final int CMD_AINSCAN_CLEARFIFO = 0x15;
	private static final int CMD_AIN_BULK_FLUSH = 0x16;
	private static final int FIFO_SIZE = 4 * 1024;
	private static final int OVERRUN_BITMASK = 0x04;
	private static final int SCANRUNNING_BITMASK = 0x02;
	private static final byte TRIG_EDGE_RISING = 0x00;
	private static final byte TRIG_EDGE_FALLING = 0x01;
	private static final byte TRIG_LEVEL_HIGH = 0x02;
	private static final byte TRIG_LEVEL_LOW = 0x03;
	private static final long MAX_PACER_PERIOD = 0xFFFFFFFFL;
	/** Scan list entry: channel in bits 0-3, range code in bits 4-5, bit 6 for differential. */
	private static final int DIFF_BIT = 0x40;

	/** Trigger mode sent in the scan configuration. */
	private byte mTrigMode;

	Ai_Usb1608g(UsbDaqDevice daqDev) {
		super(daqDev);

		EnumSet<AiScanOption> scanOptions = EnumSet.of(AiScanOption.DEFAULTIO, AiScanOption.CONTINUOUS,
				AiScanOption.EXTTRIGGER, AiScanOption.EXTCLOCK, AiScanOption.BLOCKIO, AiScanOption.SINGLEIO,
				AiScanOption.NOCALIBRATEDATA);
		setScanOptions(scanOptions);
		hasPacer(true);
		setTotalNumChans(16);
		setNumChans(AiChanMode.SINGLE_ENDED, 16);
		setNumChans(AiChanMode.DIFFERENTIAL, 8);
		addChanType(0, 15, AiChanType.VOLTAGE);
		setResolution(16);
		setMinScanRate(daqDev().getClockFreq() / (double) MAX_PACER_PERIOD);
		// The GX models (product IDs 273 and 274) run at 500 kS/s, the others at 250 kS/s.
		double maxRate = (daqDev().getProductId() == 273 || daqDev().getProductId() == 274) ? 500000.0 : 250000.0;
		setMaxScanRate(maxRate);
		setMaxThroughput(maxRate);
		setMaxBurstRate(0.0);
		setMaxBurstThroughput(0.0);
		setFifoSize(FIFO_SIZE);
		setChanModes(EnumSet.of(AiChanMode.SINGLE_ENDED, AiChanMode.DIFFERENTIAL));
		for (Range range : EnumSet.of(Range.BIP10VOLTS, Range.BIP5VOLTS, Range.BIP2VOLTS, Range.BIP1VOLTS)) {
			addRange(AiChanMode.SINGLE_ENDED, range);
			addRange(AiChanMode.DIFFERENTIAL, range);
		}
		setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
		setTriggerTypes(EnumSet.of(TriggerType.TRIG_HIGH, TriggerType.TRIG_LOW, TriggerType.TRIG_POS_EDGE,
				TriggerType.TRIG_NEG_EDGE));
		setMaxQueueLength(AiChanMode.SINGLE_ENDED, 16);
		setMaxQueueLength(AiChanMode.DIFFERENTIAL, 8);
		setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
		setChanQueueLimitations(EnumSet.noneOf(AiChanQueueLimitation.class));
		// One coefficient per range, as on the 26xx.
		setCalCoefsStartAddr(0x7000);
		setCalDateAddr(0x7098);
		setCalCoefCount(4);
		setSampleSize(2);
		setOverrunBitMask(OVERRUN_BITMASK);
		setScanRunningBitMask(SCANRUNNING_BITMASK);
	}

	@Override
	void initialize() {
		try {
			loadAdcCoefficients();
			setTrigger(0, TriggerType.TRIG_POS_EDGE, 0.0, 0.0, null, 0);
		} catch (ULException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized double aIn(int chan, AiChanMode chanMode, Range range, AiUnit unit) throws ULException {
		check_AIn_Args(chan, chanMode, range, unit);

		aInConfig(chan, chan, chanMode, range);

		ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);
		ErrorInfo errInfo = daqDev().query(CMD_AIN, chan, 0, aiDataBuf.array(), aiDataBuf.capacity(), 1000);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);

		long rawData = aiDataBuf.getShort() & 0xFFFFL;
		return calData(chan, chanMode, range, rawData, unit);
	}

	@Override
	public synchronized double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range,
			int samplesPerChan, double rate, EnumSet<AiScanOption> options, AiUnit unit, double[][] data)
			throws ULException {
		setTransferMode(options, rate);
		int chanCount = queueEnabled() ? queueLength() : (highChan - lowChan + 1);
		int stageSize = calcStageSize(rate, chanCount, samplesPerChan);
		CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, chanMode, range, options, unit);

		aInConfig(lowChan, highChan, chanMode, range);

		ByteBuffer scanCfg = scanConfigArray(chanCount, samplesPerChan, rate, options);

		LongRef pipeStatus = new LongRef();
		daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);

		ErrorInfo errInfo = daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);
		if (errInfo == ErrorInfo.NOERROR) {
			mTransferErrInfo = ErrorInfo.NOERROR;
			daqDev().mTransferIn.setScanInfo(chanCount, samplesPerChan, getSampleSize(), getResolution(),
					options, getTransferMode(), calCoefs, unit, data);
			daqDev().mTransferIn.initializeTransfers(stageSize);
			errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
		}

		if (errInfo != ErrorInfo.NOERROR) {
			stopBackground();
			throw new ULException(getAppContext(), errInfo);
		}
		setScanState(1);
		startStatusTimer();
		return actualScanRate();
	}

	/**
	 * Sends the scan list: lowChan..highChan at one mode and range, or the loaded queue. The index
	 * field carries the number of entries minus one.
	 */
	void aInConfig(int lowChan, int highChan, AiChanMode chanMode, Range range) throws ULException {
		byte[] aiCfg = new byte[16];
		int count = 0;

		if (!queueEnabled()) {
			for (int chan = lowChan; chan <= highChan; chan++)
				aiCfg[count++] = scanListEntry(chan, chanMode, range);
		} else {
			for (AQueueElement element : mAQueue)
				aiCfg[count++] = scanListEntry(element.channel, element.mode, element.range);
		}

		ErrorInfo errInfo = daqDev().send(CMD_AINCONFIG, 0, count - 1, aiCfg, aiCfg.length, 1000);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	private byte scanListEntry(int chan, AiChanMode chanMode, Range range) throws ULException {
		return (byte) (chan | (mapRangeCode(range) << 4) | (chanMode == AiChanMode.DIFFERENTIAL ? DIFF_BIT : 0));
	}

	/**
	 * Layout: bytes 0-3 scan count (0 = continuous), 4-7 pacer period, 8 scan list length minus
	 * one, 9 option code, 10 trigger source, 11 trigger mode.
	 */
	ByteBuffer scanConfigArray(int chanCount, int numPoints, double rate, EnumSet<AiScanOption> options) {
		ByteBuffer scanCfg = DaqDevice.createByteBuffer(12);

		scanCfg.putInt(0, options.contains(AiScanOption.CONTINUOUS) ? 0 : numPoints);
		scanCfg.putInt(4, (int) calcPacerPeriod(rate, chanCount, options));
		scanCfg.put(8, (byte) (chanCount - 1));
		// Bit 0 is set unless in block transfer mode, bit 7 is always set.
		scanCfg.put(9, (byte) ((mTransferMode == TransferMode.BLOCKIO ? 0 : 1) | 0x80));
		scanCfg.put(10, (byte) (options.contains(AiScanOption.EXTTRIGGER) ? 1 : 0));
		scanCfg.put(11, mTrigMode);

		return scanCfg;
	}

	/** The device divides the clock by 1 + chanCount * period for one scan. */
	long calcPacerPeriod(double rate, int chanCount, EnumSet<AiScanOption> options) {
		long period;
		double actualRate;
		if (!options.contains(AiScanOption.EXTCLOCK)) {
			double clockFreq = daqDev().getClockFreq();
			period = (long) (clockFreq / (chanCount * rate));
			if (period > 0)
				period -= 1;
			actualRate = clockFreq / (1.0 + chanCount * period);
			while (actualRate > (getMaxScanRate(options) / chanCount)) {
				period += 1;
				actualRate = clockFreq / (1.0 + chanCount * period);
			}
			if (period > MAX_PACER_PERIOD)
				period = MAX_PACER_PERIOD;
		} else {
			period = 0;
			actualRate = rate;
		}
		setActualScanRate(actualRate);
		return period;
	}

	/** Any channel order is accepted: the scan list keeps it. */
	@Override
	synchronized void aLoadQueue(AQueueElement[] queue) throws ULException {
		if ((queue == null) || (queue.length == 0)) {
			mAQueue = null;
			return;
		}

		ArrayList<AQueueElement> tempAQueue = new ArrayList<>();
		AiChanMode chanMode = queue[0].mode;
		EnumSet<AiChanMode> supportedChanModes = getChanModes();

		for (int i = 0; i < queue.length; ++i) {
			if (queue[i] == null)
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			if ((queue[i].mode == null) || !supportedChanModes.contains(queue[i].mode))
				throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
			if (queue.length > getMaxQueueLength(queue[i].mode))
				throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
			if (chanMode != queue[i].mode)
				throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
			if (queue[i].channel < 0 || queue[i].channel >= getNumChans(chanMode))
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			mapRangeCode(queue[i].range);
			tempAQueue.add(queue[i]);
		}
		mAQueue = tempAQueue;
	}

	@Override
	synchronized void setTrigger(int trigChan, TriggerType trigType, double level, double variance,
			ThresholdUnit unit, long retriggerCount) throws ULException {
		if (trigType == null)
			throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
		switch (trigType) {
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
	}

	private int mapRangeCode(Range range) throws ULException {
		if (range != null) {
			switch (range) {
			case BIP10VOLTS:
				return 0;
			case BIP5VOLTS:
				return 1;
			case BIP2VOLTS:
				return 2;
			case BIP1VOLTS:
				return 3;
			default:
				break;
			}
		}
		throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
	}

	/** One coefficient per range, shared by all channels and modes. */
	@Override
	int getCalCoefIndex(int chan, AiChanMode chanMode, Range range) throws ULException {
		check_GetCalCoefIndex_Args(chan, chanMode, range);

		return mapRangeCode(range);
	}

	@Override
	void stopBackground() throws ULException {
		if (mStatusTimer != null)
			mStatusTimer.cancel();

		daqDev().mTransferIn.stopTransfer();
		ErrorInfo errInfo = daqDev().send(CMD_AINSTOP, 0, 0, null, 0, 1000);
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
			errInfo = aInBulkFlush();

		super.stopBackground();
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	/** Has the device fill the pending requests; their number goes in the value field. */
	ErrorInfo aInBulkFlush() {
		daqDev().mTransferIn.stopResubmission();

		int numRequests = daqDev().mTransferIn.getNumberOfRequestsPending();
		ULLog.d(TAG, "Num Requests pending:" + numRequests);
		ErrorInfo errInfo = daqDev().send(CMD_AIN_BULK_FLUSH, numRequests, 0, null, 0, 1000);
		while (daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
			Thread.yield();
		return errInfo;
	}
}
