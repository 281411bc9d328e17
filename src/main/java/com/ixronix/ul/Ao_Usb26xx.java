package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Timer;

/**
 * Analog output module of the USB-26xx models with outputs: 16-bit outputs on the +/-10 V range,
 * written one value at a time or as paced scans over the bulk-out endpoint. One slope/offset pair
 * per channel is stored in the calibration memory at 0x7520, between the A/D coefficients
 * (0x7500) and the voltage references (0x7540).
 */
class Ao_Usb26xx extends Ao_Module
{
	private static final String TAG = "UL->" + Ao_Usb26xx.class.getSimpleName();
	private static final int FIFO_SIZE = 8192;
	private static final long MAX_PACER_PERIOD = 0xffffffffL;
	private static final int UNDERRUN_BITMASK = 0x10;
	private static final int OUTPUTACTIVE_BITMASK = 0x08;
	private static final int CAL_COEF_SIZE = 8;
	private static final int CMD_AOUT = 0x18;
	private static final int CMD_AOUTSCAN_START = 0x1A;
	private static final int CMD_AOUTSTOP = 0x1B;
	private static final int CMD_AOUTSCAN_CLEARFIFO = 0x1C;

	private ErrorInfo mTransferErrInfo = ErrorInfo.NOERROR;
	private Timer mStatusTimer;

	Ao_Usb26xx(UsbDaqDevice daqDevice, int numChans)
	{
		super(daqDevice);

		setTotalNumChans(numChans);
		addChanType(0, numChans - 1, AoChanType.VOLTAGE);
		setResolution(16);
		addRange(Range.BIP10VOLTS);
		setUnits(EnumSet.of(AoUnit.VOLTS, AoUnit.COUNTS));
		hasPacer(true);
		// The slowest rate is the clock divided by the largest 32-bit period. For example, a 64
		// MHz clock gives about 0.0149 S/s.
		setMinScanRate(daqDevice.getClockFreq() / MAX_PACER_PERIOD);
		setMaxScanRate(1000000);
		setMaxThroughput(1000000);
		setFifoSize(FIFO_SIZE);
		setScanOptions(EnumSet.of(AoScanOption.SINGLEIO, AoScanOption.BLOCKIO, AoScanOption.EXTCLOCK,
				AoScanOption.NOCALIBRATEDATA));
		setSampleSize(2);
		setCalCoefsStartAddr(0x7520);
		setCalCoefCount(numChans);
	}

	@Override
	UsbDaqDevice daqDev()
	{
		return (UsbDaqDevice)mDaqDevice;
	}

	/**
	 * The count goes in the command's value field and the channel in its index field.
	 */
	@Override
	synchronized void aOut(int channel, Range range, AoUnit unit, double dataValue) throws ULException
	{
		check_AOut_Args(channel, range, unit, dataValue);

		long count = calData(channel, range, dataValue, unit);

		ErrorInfo errInfo = daqDev().send(CMD_AOUT, (int)count, channel, null, 0, 1000);
		if(errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	/**
	 * The arguments are checked by the caller (AoDevice). The data is converted to calibrated
	 * counts up front and handed to the bulk-out transfer.
	 */
	@Override
	synchronized double aOutScan(int lowChan, int highChan, Range range, int samplesPerChan, double rate,
								 EnumSet<AoScanOption> options, AoUnit unit, double[][] data) throws ULException
	{
		int numChans = highChan - lowChan + 1;
		CalCoef[] calCoefs = getScanCalCoefs(lowChan, highChan, range, options, unit);
		long maxCount = (long)getMaxOutputValue(AoUnit.COUNTS, range);
		long[][] counts = new long[numChans][samplesPerChan];

		// Same rounding and clipping as calData.
		for(int ch = 0; ch < numChans; ch++)
		{
			for(int i = 0; i < samplesPerChan; i++)
			{
				// Adding 0.5 before truncation rounds to the nearest count. For example, slope
				// 3276.8, offset 32768 and 1.0 V give 36045.3, which becomes 36045. Negative
				// results truncate toward zero and are clipped to 0 below.
				long count = (long)(calCoefs[ch].slope * data[ch][i] + calCoefs[ch].offset + 0.5);
				// Clipping to 0..maxCount makes out-of-range values hold at full scale instead of
				// wrapping in the 16-bit sample.
				counts[ch][i] = Math.max(0, Math.min(maxCount, count));
			}
		}

		// Single transfers when asked for, or at 1000 S/s and below unless BLOCKIO is asked for.
		if(options.contains(AoScanOption.SINGLEIO) || (!options.contains(AoScanOption.BLOCKIO) && rate <= 1000))
			mTransferMode = TransferMode.SINGLEIO;
		else
			mTransferMode = TransferMode.BLOCKIO;

		// One scan per stage in SINGLEIO mode; in BLOCKIO mode about 10 ms of scans, at most all.
		int scansPerStage = 1;
		if(mTransferMode == TransferMode.BLOCKIO)
			scansPerStage = (int)Math.max(1, Math.min(samplesPerChan, rate * 0.01));
		// Stage size in bytes; for example, 500 scans with 2 channels and 2 bytes per sample is
		// 2000 bytes.
		int stageSize = scansPerStage * numChans * getSampleSize();

		// The pacer divides the clock by period + 1. An external clock needs no period.
		long period = 0;
		double actualRate = rate;
		if(!options.contains(AoScanOption.EXTCLOCK))
		{
			double clockFreq = daqDev().getClockFreq();
			// The rounded divisor minus one, clipped to 0..MAX_PACER_PERIOD. For example, a 64 MHz
			// clock at 3 MHz gives 21.33, rounded to 21, so the period is 20 and the actual rate
			// is 3047619 S/s. A rate above the clock gives period 0.
			period = Math.max(0, Math.min(MAX_PACER_PERIOD, (long)(clockFreq / rate + 0.5) - 1));
			actualRate = clockFreq / (period + 1);
		}
		// With EXTCLOCK the requested rate is reported unchanged.
		setActualScanRate(actualRate);

		// Byte 0 is the channel mask, 1-4 the scan count and 5-8 the pacer period.
		ByteBuffer scanCfg = DaqDevice.createByteBuffer(9);
		// Example: lowChan 1 and highChan 2 give ((1<<2)-1)<<1, which is 0b110. Only channels 0 to
		// 7 fit in this byte.
		scanCfg.put(0, (byte)(((1 << numChans) - 1) << lowChan));
		scanCfg.putInt(1, samplesPerChan);
		// Periods above 0x7FFFFFFF become negative ints but keep their 32 bits.
		scanCfg.putInt(5, (int)period);

		// The FIFO is cleared and the out transfers are set up before the start command is sent.
		ErrorInfo errInfo = daqDev().send(CMD_AOUTSCAN_CLEARFIFO, 0, 0, null, 0, 1000);
		if(errInfo == ErrorInfo.NOERROR)
		{
			// This is reset so that getStatus does not report the previous scan's end error.
			mTransferErrInfo = ErrorInfo.NOERROR;
			daqDev().mTransferOut.setScanInfo(numChans, samplesPerChan, getSampleSize(), false, counts);
			daqDev().mTransferOut.initializeTransfers(stageSize);

			errInfo = daqDev().send(CMD_AOUTSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
		}

		if(errInfo != ErrorInfo.NOERROR)
		{
			// A failure at either the clear or the start tears down the transfers before throwing.
			stopBackground();
			throw new ULException(getAppContext(), errInfo);
		}

		setScanState(1);
		mStatusTimer = new Timer();
		// Polls checkScanStatus every 100 ms, after a first 100 ms delay, to catch the end of the
		// scan or an underrun.
		mStatusTimer.scheduleAtFixedRate(new StatusTimerTask(this, ScanDirection.OUTPUT), 100, 100);

		return actualScanRate();
	}

	@Override
	synchronized Status getStatus() throws ULException
	{
		Status status = (daqDev().mTransferOut != null) ? daqDev().mTransferOut.getStatus() : new Status();
		// The transfer's own status carries the error recorded by checkScanStatus.
		status.errorInfo = mTransferErrInfo;
		return status;
	}

	/**
	 * Stops the status polling and the transfers, then the device scan; the output FIFO is cleared
	 * until every pending out request has completed.
	 */
	@Override
	synchronized void stopBackground() throws ULException
	{
		// cancel only stops future runs. This method is also reached from the timer's own task
		// through checkScanStatus.
		if(mStatusTimer != null)
			mStatusTimer.cancel();

		ErrorInfo errInfo = ErrorInfo.NOERROR;
		if(daqDev().mTransferOut != null)
		{
			// Resubmission is stopped before the stop command, so no new out requests follow it.
			daqDev().mTransferOut.stopResubmitingRequests();
			errInfo = daqDev().send(CMD_AOUTSTOP, 0, 0, null, 0, 1000);
			// The FIFO is cleared repeatedly until every pending out request completes; any send
			// error ends the loop.
			while(daqDev().mTransferOut.getNumberOfRequestsPending() > 0 && errInfo == ErrorInfo.NOERROR)
			{
				Thread.yield();
				errInfo = daqDev().send(CMD_AOUTSCAN_CLEARFIFO, 0, 0, null, 0, 1000);
			}
			daqDev().mTransferOut.Stop();
		}
		setScanState(0);

		if(errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	/**
	 * Polled by the status timer. The scan ends on an underrun or when the output-active bit
	 * clears; the end or error event is raised then.
	 */
	@Override
	ErrorInfo checkScanStatus(ScanDirection scanDirection)
	{
		ErrorInfo errInfo = ErrorInfo.NOERROR;

		if(!daqDev().mTransferOut.RetrieveScanStatus())
		{
			daqDev().mTransferOut.RetrieveScanStatus(true);
			return errInfo;
		}

		ByteBuffer buf = DaqDevice.createByteBuffer(2);
		errInfo = daqDev().query(daqDev().GetCmd_Status(), 0, 0, buf.array(), buf.limit(), 1000);
		// A failed query ends the scan below, whatever this status holds.
		int status = buf.getShort(0);
		if(errInfo == ErrorInfo.NOERROR && (status & UNDERRUN_BITMASK) != 0)
			errInfo = ErrorInfo.UNDERRUN;

		if(errInfo != ErrorInfo.NOERROR || (status & OUTPUTACTIVE_BITMASK) == 0)
		{
			ULLog.d(TAG, "Output scan ended: " + errInfo);
			// This is recorded before stopping, so getStatus reports it afterwards.
			mTransferErrInfo = errInfo;
			try {
				// Errors from stopping are dropped, and the scan's own error is what gets
				// reported.
				stopBackground();
			} catch (ULException e) {
			}

			DaqEventType eventType = (errInfo == ErrorInfo.NOERROR) ? DaqEventType.ON_END_OF_OUTPUT_SCAN : DaqEventType.ON_OUTPUT_SCAN_ERROR;
			Event_Module event = daqDev().getEventModule();
			if(event.getEnabledEvents().contains(eventType))
				event.setCurrentEventAndData(eventType, daqDev().mTransferOut.getTotalSamplePerChanTransfered() & 0x7FFFFFFF, errInfo);
		}
		return errInfo;
	}

	/**
	 * Reads one slope/offset float pair per channel. Nothing is read while a scan is running.
	 */
	@Override
	void loadDacCoefficients() throws ULException
	{
		// Skipped while a scan runs, so the device memory is not read mid-scan and the previous
		// coefficients stay in use.
		if(getScanState() != 0)
			return;

		// For example, two channels take 2 × 8 = 16 bytes: a float slope and a float offset each.
		int calBlockSize = getCalCoefCount() * CAL_COEF_SIZE;
		ByteBuffer buffer = DaqDevice.createByteBuffer(calBlockSize);
		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, getCalCoefsStartAddr(), buffer, calBlockSize);
		// Rewound so that the floats are read from the first byte of the block.
		buffer.rewind();

		mCalCoefs = new ArrayList<CalCoef>();
		for(int i = 0; i < getCalCoefCount(); i++)
		{
			CalCoef calCoef = new CalCoef();
			calCoef.slope = buffer.getFloat();
			calCoef.offset = buffer.getFloat();
			mCalCoefs.add(calCoef);
		}
	}

	/**
	 * The coefficients are stored per channel; there is a single range.
	 */
	@Override
	int getCalCoefIndex(int channel, Range range) throws ULException
	{
		check_GetCalCoefIndex_Args(channel, range);
		return channel;
	}
}
