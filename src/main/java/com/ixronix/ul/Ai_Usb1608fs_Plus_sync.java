/*
 * Drives analog input on an eight-channel single-ended USB acquisition module. A single read is
 * one control query that returns a 16-bit count. A scan sends a gain list, drains stale bulk data,
 * clears the device FIFO, starts a bulk-in thread and then issues the scan-start command. The
 * thread passes each received buffer to BulkInRequestCompletionRoutine, which calibrates the
 * samples and writes them channel by channel into the caller's array. That routine, StopBackground
 * and getStatus share the write cursor, transfer count and scan status fields, so SetScanInfo must
 * run before InitializeTransfers.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * Synchronious Analog Input Sub-system implementation for MCC USB-1608FS PLUS
 * device.
 */
class Ai_Usb1608fs_Plus_sync extends Ai_UsbModule implements BulkInSyncRequestCompletion {

    private static final int CMD_AIN = 0x10;
    private static final int CMD_AINSCAN_START = 0x11;
    private static final int CMD_AINCONFIG = 0x14;
    private static final int CMD_AINSCAN_CLEARFIFO = 0x15;
    private static final int FIFO_SIZE = 12 * 1024;

    private static final int OVERRUN_BITMASK = 0x04;

    private EnumSet<AiScanOption> mScanOptions;
    private int mChanCount;
    private int mSamplePerChanCount;
    private boolean mRecycle;
    /**
     * Counts completed rows, one sample from every scanned channel. getStatus reports it, and a
     * finite scan ends when it reaches mSamplePerChanCount.
     */
    private int mTotalSamplePerChanTransfered;
    private boolean mAllSamplesReceived;
    /**
     * The write cursor. The channel index cycles from 0 to mChanCount-1, and the sample index
     * advances only after the last channel of a row.
     */
    private int mCurrentWriteLocationChan;
    private int mCurrentWriteLocationSample;
    private int mScanStatus;
    private CalCoef[] mScanCalCoefs;
    private double[][] mDataBuffer;
    private BulkInSyncTransferThread mBulkInTransferThread;
    private int mStageSize;

    /**
     * When true at callback time, incoming data is discarded. InitializeTransfers resets it to
     * false.
     */
    public boolean mStopForced;
    public boolean mResubmit;

    /**
     * Module constructor with USB device instance passed as a parameter
     * 
     * @param Daq
     *            - USB device instance
     */
    Ai_Usb1608fs_Plus_sync(UsbDaqDevice Daq) {
	super(Daq);

	setTotalNumChans(8);
	setNumChans(AiChanMode.SINGLE_ENDED, 8);
	setMaxScanRate(100000.0);
	setMaxThroughput(400000.0);
	setMaxBurstRate(100000.0);
	setMaxBurstThroughput(800000.0);
	setFifoSize(FIFO_SIZE);
	setCalCoefCount(64);
	setCalCoefsStartAddr(0);
	setOverrunBitMask(OVERRUN_BITMASK);

	mBulkInTransferThread = null;

	// A failure here is printed and swallowed, so construction still succeeds.
	try {
	    loadAdcCoefficients();
	} catch (ULException e) {
	    e.printStackTrace();
	}
    }

    /**
     * AIn command implementation
     */
    public ErrorInfo AIn(int channel, AiChanMode chanMode, Range range, LongRef dataValue) throws ULException {
	ErrorInfo errInfo = ErrorInfo.NOERROR;

	// Valid channels run from 0 to getNumChans-1, which is 0 to 7 in single-ended mode.
	if ((channel < 0) || (channel >= getNumChans(chanMode))) {
	    errInfo = ErrorInfo.BADADCHAN;
	} else {
	    LongRef gainCode = new LongRef();
	    errInfo = mapGainCode(range, gainCode);
	    if (errInfo == ErrorInfo.NOERROR) {
		ByteBuffer buf = DaqDevice.createByteBuffer(2);
		// The channel and gain code go out as the two command parameters, and the two-byte reply
		// fills buf.
		errInfo = daqDev().query(CMD_AIN, channel, (int) gainCode.getValue(), buf.array(), buf.limit(), 1000);
		if (errInfo == ErrorInfo.NOERROR) {
		    // The mask makes the count unsigned, so raw bits 0xFFFF give 65535 rather than -1.
		    long d = buf.getShort() & 0xFFFF;
		    dataValue.setValue(d);
		}
	    }
	}

	return errInfo;
    }

    /**
     * AInScan command implementation
     */
    public ErrorInfo AInScan(int lowChan, int highChan, int samplesPerChannel, DoubleRef rate, AiChanMode chanMode,
	    Range range, double[][] dataBuffer, EnumSet<AiScanOption> intScanOptions) {

	ErrorInfo errInfo = ErrorInfo.NOERROR;
	setScanState(1);
	setTransferMode(intScanOptions, rate.getValue());

	int scanChanCount = highChan - lowChan + 1;

	// Sized for all channels and indexed by absolute channel number, so lowChan and highChan must
	// lie within it. Entries outside the scan stay 0, the same code as the ±10 V range.
	byte[] gainList = new byte[getNumChans(chanMode)];
	LongRef gainCode = new LongRef();

	int chan;
	for (chan = lowChan; chan <= highChan; ++chan) {
	    errInfo = mapGainCode(range, gainCode);
	    if (errInfo != ErrorInfo.NOERROR) {
		return errInfo;
	    }
	    gainList[chan] = (byte) gainCode.getValue();
	}

	errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, gainList, gainList.length, 1000);

	if (errInfo == ErrorInfo.NOERROR) {
	    ByteBuffer buf = DaqDevice.createByteBuffer(10);

	    // One bit per scanned channel. For example, lowChan 2 and highChan 4 give 0b00011100,
	    // which is 0x1C.
	    byte scanChans = 0x00;
	    for (chan = lowChan; chan <= highChan; chan++)
		scanChans |= (byte) (1 << chan);

	    if (errInfo != ErrorInfo.NOERROR)
		return errInfo;

	    int stage = calcStageSize(rate.getValue(), scanChanCount, samplesPerChannel);

	    long counter;

	    // The pacer count is clockFreq/rate minus one. A 40,000,000 Hz clock at 100000 Hz gives
	    // 400, which becomes 399. The count is clamped to 32 unsigned bits, and the int cast keeps
	    // that bit pattern.
	    if (!intScanOptions.contains(AiScanOption.EXTCLOCK)) { // Don't
								   // calculate
								   // counter if
								   // ext clock
		// is selected.
		counter = (long) (daqDev().getClockFreq() / rate.getValue());
		if (counter > 0L) {
		    counter = counter - 1L;
		}
		if (counter > 0xFFFFFFFFL) // Ensure that counter value
					   // will fit in its space
		    counter = 0xFFFFFFFFL;
	    } else {
		counter = 0L;
	    }

	    byte trigConf = 0x00;
	    byte pumpMode;
	    // Bit 0 of the trigger config byte is 0 for BLOCKIO and 1 for any other transfer mode.
	    if (getTransferMode() == TransferMode.BLOCKIO) {
		pumpMode = 0x00;
	    } else {
		pumpMode = 0x01;
	    }
	    trigConf = (byte) (pumpMode | trigConf);

	    // Initialize message
	    buf.putInt(0, samplesPerChannel); // SAMPLE COUNT
	    // The ten-byte message holds the sample count at offset 0, this counter at 4–7, the
	    // channel mask at 8 and the trigger config at 9.
	    buf.putInt(4, (int) counter); // COUNTER
	    buf.put(8, scanChans); // SCAN CHANNELS
	    buf.put(9, trigConf); // TRIGGER CONFIG

	    LongRef val = new LongRef();

	    daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), val);

	    // A nonzero pipe status is only logged, and the scan continues regardless.
	    if (val.getValue() != 0)
		ULLog.d("Stall", "Pipe Status = " + val.getValue());

	    // Clear input buffer
	    {
		ByteBuffer b = DaqDevice.createByteBuffer(1024);
		int count = 0;
		int packetSize = daqDev().getBulkInEndpoint().getMaxPacketSize();
		// Reads with a 1 ms timeout until bulkTransfer returns a negative count, so leftover
		// packets from earlier activity are thrown away before the new scan.
		while (count >= 0) {
		    count = daqDev().getUsbDeviceConnection().bulkTransfer(daqDev().getBulkInEndpoint(), b.array(),
			    packetSize, 1); // clear
					    // read
					    // buffer
		    ((Buffer) b).rewind();
		}
	    }

	    daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);

	    // Coefficients are stored by scan position, with index 0 for lowChan, because the callback
	    // indexes them with its channel cursor, which starts at 0.
	    mScanCalCoefs = new CalCoef[scanChanCount];
	    for (chan = lowChan; chan <= highChan; chan++)
		mScanCalCoefs[chan - lowChan] = mCalCoefs.get(getCalCoefIndex(chan, chanMode, range));

	    // Set up some variables for pump thread
	    SetScanInfo(scanChanCount, samplesPerChannel, getSampleSize(), getResolution(), intScanOptions, getTransferMode(),
		    dataBuffer);
	    // The transfer thread is running before the start command is sent. If that send fails,
	    // StopBackground tears the thread down again.
	    InitializeTransfers(stage);

	    errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, buf.array(), buf.limit(), 1000);
	    if (errInfo != ErrorInfo.NOERROR)
		StopBackground();
	}

	return errInfo;
    }

    /**
     * Map Range values to the appropriate HW codes
     *
     * @param range
     *            - Range representation in prober units
     * @param gainCode
     *            - HW Range representation
     * @return error info code, if range is invalid
     */
    private ErrorInfo mapGainCode(Range range, LongRef gainCode) {
	ErrorInfo errInfo = ErrorInfo.NOERROR;

	// Only four bipolar ranges are supported, mapped to gain codes 0, 1, 3 and 5. Any other range
	// yields BADRANGE.
	switch (range) {
	case BIP10VOLTS:
	    gainCode.setValue(0);
	    break;
	case BIP5VOLTS:
	    gainCode.setValue(1);
	    break;
	case BIP2VOLTS:
	    gainCode.setValue(3);
	    break;
	case BIP1VOLTS:
	    gainCode.setValue(5);
	    break;
	default:
	    errInfo = ErrorInfo.BADRANGE;
	}

	return errInfo;
    }

    /**
     * Map calibration coefficient index
     */
    @Override
    int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) {
	int gainIndex;
	switch (range) {
	case BIP10VOLTS:
	    gainIndex = 0;
	    break;
	case BIP5VOLTS:
	    gainIndex = 1;
	    break;
	case BIP2VOLTS:
	    gainIndex = 3;
	    break;
	case BIP1VOLTS:
	    gainIndex = 5;
	    break;
	default:
	    return -1;
	}

	// For example, BIP2VOLTS on channel 6 in single-ended mode gives 8*3+6 = 30. An unsupported
	// range returns -1 before this point.
	return (getNumChans(chanMode) * gainIndex) + channel;
    }

    /**
     * Stops the background scan
     */
    ErrorInfo StopBackground() {
	// Asks the thread to end, then polls every 1 ms while its status reads 1, so the method
	// returns only after the thread leaves the running state.
	if (mBulkInTransferThread != null) {
	    mBulkInTransferThread.terminateTransfer();

	    while (mBulkInTransferThread.getStatus() == 1) {
		try {
		    Thread.sleep(1);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		ULLog.d("", "Wating for bulk transfer thread to complete.");
	    }
	}

	// Sent whether or not a transfer thread existed.
	ErrorInfo errInfo = daqDev().send(0x12, 0, 0, null, 0, 1000);

	mScanStatus = 0;

	return errInfo;
    }

    /**
     * Sets necessary information before scanning (Number of channel,
     * samplePerChanCount, sampleSize, resolution)
     */
    void SetScanInfo(int nChans, int samplePerChan, int sampleSize, int resolution, EnumSet<AiScanOption> options,
	    TransferMode transferMode, double[][] dataBuffer) {
	this.mChanCount = nChans;
	this.mSamplePerChanCount = samplePerChan;
	this.mScanOptions = options;
	this.mTransferMode = transferMode;
	this.mDataBuffer = dataBuffer;

	// CONTINUOUS makes the callback wrap the sample index back to 0 instead of ending the scan.
	if (!this.mScanOptions.contains(AiScanOption.CONTINUOUS)) {
	    this.mRecycle = false;
	} else {
	    this.mRecycle = true;
	}
    }

    /**
     * Initialize transfer variables
     */
    void InitializeTransfers(int stageSize) {
	mStageSize = stageSize;

	this.mCurrentWriteLocationChan = 0;
	this.mCurrentWriteLocationSample = 0;
	this.mAllSamplesReceived = false;
	this.mTotalSamplePerChanTransfered = 0;

	this.mStopForced = false;
	this.mResubmit = true;
	mScanStatus = 1;

	// Cap the stage size at 16384 bytes.
	if (mStageSize > 1024 * 16) {
	    mStageSize = 1024 * 16;
	}
	mBulkInTransferThread = new BulkInSyncTransferThread(daqDev(), this, mStageSize, 1000);
	mBulkInTransferThread.setPriority(Thread.MAX_PRIORITY);
	mBulkInTransferThread.start();

	// Blocks until the thread reports a nonzero status, so the caller sends the start command only
	// after the reader is active.
	while (mBulkInTransferThread.getStatus() == 0) {
	    try {
		Thread.sleep(1);
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }
	    ULLog.d("", "Wating for bulk transfer thread to start.");
	}

	ULLog.d("Xfer In", "StageSize = " + mStageSize);
    }

    /**
     * Bulk-in component. Performs data transfer.
     */
    @Override
    public synchronized void BulkInRequestCompletionRoutine(ByteBuffer byteBuffer, int availableData) {

	// Synchronized so that buffers from the thread are processed one at a time. Each sample is
	// read as two bytes, so for example 512 available bytes with a 2-byte sample size give 256
	// samples.
	double calCount;

	ULLog.d("Xfer In", "BulkInRequestCompletionRoutine <------------");
	if (availableData > 0) {
	    int numOfSampleCopied = 0;
	    int numOfSample = availableData / getSampleSize();
	    // After the last sample or a forced stop, data is discarded, but the termination check
	    // below still runs.
	    if (!mAllSamplesReceived && !mStopForced) {

		while (numOfSampleCopied < numOfSample) {
		    long count = byteBuffer.getShort() & 0xFFFF;

		    if (mScanOptions.contains(AiScanOption.NOCALIBRATEDATA)) {
			calCount = count;
		    } else {
			// Applies slope*count+offset, and adding 0.5 before the long cast rounds non-negative
			// results. For example, slope 1.001, offset -3 and count 1000 give 998.5, which
			// becomes 998.
			calCount = mScanCalCoefs[mCurrentWriteLocationChan].slope * count
				+ mScanCalCoefs[mCurrentWriteLocationChan].offset + 0.5;
		    }

		    mDataBuffer[mCurrentWriteLocationChan][mCurrentWriteLocationSample] = (long) calCount;
		    numOfSampleCopied++;

		    // With three channels the cursor visits (0,0), (1,0), (2,0), (0,1), and so on.
		    if (mCurrentWriteLocationChan == mChanCount - 1) {
			mCurrentWriteLocationChan = 0;
			mTotalSamplePerChanTransfered++;

			if (mCurrentWriteLocationSample == mSamplePerChanCount - 1) // this
												    // is
												    // last
												    // sample
												    // of
												    // this
												    // transfer
			{
			    if (mRecycle) // more transfer to come.
			    {
				mCurrentWriteLocationSample = 0;
			    } else // this is last sample of the scan.
			    {
				mAllSamplesReceived = true; // set flag
				break;
			    }

			} else // it is not last sample of the channel.
			{
			    mCurrentWriteLocationSample++;
			}
		    } else // it is not last channel of the scan.
		    {
			mCurrentWriteLocationChan++;
		    }
		}
	    }
	}

	// In finite mode, once every row has arrived, the thread is told to end and the status drops
	// to idle.
	if (!mRecycle && mTotalSamplePerChanTransfered >= mSamplePerChanCount) // No
									       // more
									       // transfer
									       // to
									       // come,
									       // time
									       // to
									       // exit
	{
	    // Close the bulk-in transfer thread
	    mBulkInTransferThread.terminateTransfer();
	    mScanStatus = 0;
	}

	ULLog.d("Xfer In", "BulkInRequestCompletionRoutine ------------>");
    }

    @Override
    public Status getStatus() throws ULException {
	Status status = new Status();
	// The status is 1 while a scan runs and 0 after StopBackground or when a finite scan
	// completes. The count is masked to stay non-negative.
	status.currentStatus = mScanStatus;

	// Only results within the signed integer range are guaranteed accurate.
	status.currentCount = mTotalSamplePerChanTransfered & 0x7FFFFFFF;

	return status;
    }
}
