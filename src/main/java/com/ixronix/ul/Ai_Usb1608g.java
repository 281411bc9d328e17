package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Analog input subsystem of the 1608G family: 16-bit, 16 single-ended or 8 differential
 * channels, four bipolar ranges. The scan list (channel, mode and range of every entry) is loaded
 * with CMD_AINCONFIG before each conversion or scan; the rest works as on the 20x.
 */
class Ai_Usb1608g extends Ai_Usb20x {
	private static final int CMD_AIN = 0x10;
	private static final int CMD_AINCONFIG = 0x14;
	private static final int FIFO_SIZE = 4 * 1024;
	/** Scan list entry: channel in bits 0-3, range code in bits 4-5, bit 6 for differential. */
	private static final int DIFF_BIT = 0x40;

	Ai_Usb1608g(UsbDaqDevice daqDev) {
		super(daqDev);

		setTotalNumChans(16);
		setNumChans(AiChanMode.SINGLE_ENDED, 16);
		setNumChans(AiChanMode.DIFFERENTIAL, 8);
		addChanType(0, 15, AiChanType.VOLTAGE);
		setResolution(16);
		// The GX models (product IDs 273 and 274) run at 500 kS/s, the others at 250 kS/s.
		double maxRate = (daqDev().getProductId() == 273 || daqDev().getProductId() == 274) ? 500000.0 : 250000.0;
		setMaxScanRate(maxRate);
		setMaxThroughput(maxRate);
		setFifoSize(FIFO_SIZE);
		setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL));
		for (Range range : EnumSet.of(Range.BIP10VOLTS, Range.BIP5VOLTS, Range.BIP2VOLTS, Range.BIP1VOLTS)) {
			addRange(AiChanMode.SINGLE_ENDED, range);
			addRange(AiChanMode.DIFFERENTIAL, range);
		}
		setMaxQueueLength(AiChanMode.SINGLE_ENDED, 16);
		setMaxQueueLength(AiChanMode.DIFFERENTIAL, 8);
		setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
		setChanQueueLimitations(EnumSet.noneOf(AiChanQueueLimitation.class));
		// One coefficient per range, as on the 26xx.
		setCalCoefsStartAddr(0x7000);
		setCalDateAddr(0x7098);
		// Must cover the codes 0..3 that mapRangeCode returns, since getCalCoefIndex uses them as
		// indexes.
		setCalCoefCount(4);
	}

	@Override
	public synchronized double aIn(int chan, AiChanMode chanMode, Range range, AiUnit unit) throws ULException {
		// Synchronized so another call cannot replace the scan list between the config and the
		// read.
		check_AIn_Args(chan, chanMode, range, unit);

		// A one-entry scan list for this channel at this mode and range.
		aInConfig(chan, chan, chanMode, range, false);

		ByteBuffer aiDataBuf = DaqDevice.createByteBuffer(2);
		ErrorInfo errInfo = daqDev().query(CMD_AIN, chan, 0, aiDataBuf.array(), aiDataBuf.capacity(), 1000);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);

		// Masked to read the sample as unsigned: 0xFFFF gives 65535, not -1.
		long rawData = aiDataBuf.getShort() & 0xFFFFL;
		return calData(chan, chanMode, range, rawData, unit);
	}

	@Override
	public synchronized double aInScan(int lowChan, int highChan, AiChanMode chanMode, Range range,
			int samplesPerChan, double rate, EnumSet<AiScanOption> options, AiUnit unit, double[][] data)
			throws ULException {
		// The scan list is sent before the inherited scan starts, taken from the queue when one is
		// loaded.
		aInConfig(lowChan, highChan, chanMode, range, queueEnabled());
		return super.aInScan(lowChan, highChan, chanMode, range, samplesPerChan, rate, options, unit, data);
	}

	/**
	 * Sends the scan list: lowChan..highChan at one mode and range, or the loaded queue if useQueue.
	 * The index field carries the number of entries minus one.
	 */
	void aInConfig(int lowChan, int highChan, AiChanMode chanMode, Range range, boolean useQueue) throws ULException {
		byte[] aiCfg = new byte[16];
		int count = 0;

		if (!useQueue) {
			for (int chan = lowChan; chan <= highChan; chan++)
				aiCfg[count++] = scanListEntry(chan, chanMode, range);
		} else {
			for (AQueueElement element : mAQueue)
				aiCfg[count++] = scanListEntry(element.channel, element.mode, element.range);
		}

		// Example: 4 entries send index 3. The whole 16-byte buffer is always sent.
		ErrorInfo errInfo = daqDev().send(CMD_AINCONFIG, 0, count - 1, aiCfg, aiCfg.length, 1000);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	private byte scanListEntry(int chan, AiChanMode chanMode, Range range) throws ULException {
		// Example: channel 3, BIP2VOLTS, differential gives 3 | 0x20 | 0x40 = 0x63.
		return (byte) (chan | (mapRangeCode(range) << 4) | (chanMode == AiChanMode.DIFFERENTIAL ? DIFF_BIT : 0));
	}

	/** Byte 8 of the scan configuration carries the scan list length minus one, not a channel mask. */
	@Override
	byte getChannelMask(int lowChan, int highChan) {
		// Example: lowChan 0 to highChan 7 gives 7.
		return (byte) ((queueEnabled() ? queueLength() : (highChan - lowChan + 1)) - 1);
	}

	/** Any channel order is accepted: the scan list keeps it. */
	@Override
	synchronized void aLoadQueue(AQueueElement[] queue) throws ULException {
		// A null or empty queue clears the loaded one.
		if ((queue == null) || (queue.length == 0)) {
			mAQueue = null;
			return;
		}

		ArrayList<AQueueElement> tempAQueue = new ArrayList<>();
		// Every element must share the mode of the first element.
		AiChanMode chanMode = queue[0] == null ? null : queue[0].mode;
		EnumSet<AiChanMode> supportedChanModes = getChanModes();

		for (int i = 0; i < queue.length; ++i) {
			if (queue[i] == null)
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			if ((queue[i].mode == null) || !supportedChanModes.contains(queue[i].mode))
				throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
			// The limit depends on the mode: 16 single-ended, 8 differential.
			if (queue.length > getMaxQueueLength(queue[i].mode))
				throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
			if (chanMode != queue[i].mode)
				throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
			if (queue[i].channel < 0 || queue[i].channel >= getNumChans(chanMode))
				throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
			// Called only so that an unsupported range fails with BADRANGE.
			mapRangeCode(queue[i].range);
			tempAQueue.add(queue[i]);
		}
		// Assigned only after every element passes, so a failed load keeps the previous queue. The
		// elements are kept by reference, not copied.
		mAQueue = tempAQueue;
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

	/** This family always has the device flush the pending requests. */
	@Override
	ErrorInfo consumePendingRequests() {
		return aInBulkFlush();
	}
}
