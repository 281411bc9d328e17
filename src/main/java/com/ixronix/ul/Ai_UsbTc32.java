package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.EnumSet;

/**
 * Analog input of the 32-channel thermocouple device. An attached expansion adds 32 more channels
 * after the base ones. Commands are control transfers; temperatures are polled, there is no
 * background scan.
 */
class Ai_UsbTc32 extends Ai_UsbModule {
	/** Reads one float per channel; value = lowChan | highChan << 8, index = 1 for unscaled data. */
	private static final int CMD_TIN = 0x10;
	/** One TC type code per device channel (base, then expansion); query reads, send writes. */
	private static final int CMD_TC_CONFIG = 0x12;
	/** One byte for the base, one for the expansion; query reads, send writes. */
	private static final int CMD_MEASURE_CONFIG = 0x14;
	/** Six date bytes; value = 1 for the expansion, index = 1 for the field table. */
	private static final int CMD_CAL_DATE = 0x16;

	/** Measure config bits: open-TC detection disabled, field cal table selected. */
	private static final int OTD_BITMASK = 0x1;
	private static final int CAL_TABLE_BITMASK = 0x2;

	private static final int NUM_CHANS = 32;
	/**
	 * Base plus expansion; the TC config buffer is always this size, even without an expansion.
	 */
	private static final int MAX_CHANS = 2 * NUM_CHANS;

	Ai_UsbTc32(UsbDaqDevice daqDevice) {
		super(daqDevice);

		hasTempChan(true);
		// Starts without an expansion until initialize() detects one.
		setChanInfo(NUM_CHANS);
		setResolution(24);
		setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL));
		setQueueTypes(EnumSet.noneOf(AiQueueType.class));
	}

	/** The expansion can only be detected once connected. */
	@Override
	void initialize() {
		boolean expAttached = daqDev().isExpAttached();

		setChanInfo(expAttached ? MAX_CHANS : NUM_CHANS);
		// Expansion channels start right after the 32 base channels.
		hasExp(expAttached, NUM_CHANS);
	}

	private void setChanInfo(int numChans) {
		setTotalNumChans(numChans);
		setNumChans(AiChanMode.DIFFERENTIAL, numChans);
		addChanType(0, numChans - 1, AiChanType.TC);
		for (TcType tcType : TcType.values())
			addTcType(0, numChans - 1, tcType);
	}

	@Override
	public double tIn(int channel, TempScale scale) throws ULException {
		double[] data = new double[1];

		// Goes through tInScan so a single channel gets the same sentinel handling.
		tInScan(channel, channel, scale, data);

		return data[0];
	}

	@Override
	public void tInScan(int lowChan, int highChan, TempScale scale, double[] data) throws ULException {
		// The upper bound is 64 only when initialize() found an expansion.
		if (lowChan < 0 || highChan >= getTotalNumChans() || highChan < lowChan)
			throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

		int chanCount = highChan - lowChan + 1;

		if (data == null)
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAY);

		if (data.length < chanCount)
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAYSIZE);

		// VOLTS and NOSCALE ask for unscaled data; every other scale gets Celsius for convertTemp.
		int nonScaled = (scale == TempScale.NOSCALE || scale == TempScale.VOLTS) ? 1 : 0;

		// Four bytes per channel, one float each, read at offset i * 4.
		ByteBuffer buf = DaqDevice.createByteBuffer(chanCount * 4);
		// Example: channels 2 to 5 send value 0x0502.
		ErrorInfo errInfo = daqDev().query(CMD_TIN, lowChan | (highChan << 8), nonScaled, buf.array(), buf.capacity(), 1000);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);

		// Sentinels as on the other TC devices: -8888 open TC (stored as -9999.0), -9000 not ready,
		// -9999 no value; the last error is thrown after every channel is stored.
		for (int i = 0; i < chanCount; i++) {
			double tempC = buf.getFloat(i * 4);
			// The sentinels are compared after truncation to int.
			switch ((int) tempC) {
			case -8888:
				errInfo = ErrorInfo.OPENCONNECTION;
				data[i] = -9999.0;
				break;
			case -9000:
				errInfo = ErrorInfo.NOTREADY;
				break;
			case -9999:
				break;
			default:
				data[i] = convertTemp(tempC, scale);
				break;
			}
		}

		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	/** The code of a TC type is its position in TcType. */
	@Override
	void setChanTcType(int channel, TcType tcType) throws ULException {
		// readTcConfig validates the channel before tcType is checked.
		ByteBuffer buf = readTcConfig(channel);

		if (tcType == null)
			throw new ULException(getAppContext(), ErrorInfo.BADTCTYPE);

		// Only this channel's byte changes; the whole table is written back.
		buf.put(channel, (byte) tcType.ordinal());

		ErrorInfo errInfo = daqDev().send(CMD_TC_CONFIG, 0, 0, buf.array(), buf.capacity(), 1000);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	@Override
	TcType getChanTcType(int channel) throws ULException {
		int tcCode = readTcConfig(channel).get(channel);

		// The byte is signed, so codes 0x80 and up read as negative and are rejected.
		if (tcCode < 0 || tcCode >= TcType.values().length)
			throw new ULException(getAppContext(), ErrorInfo.BADTCTYPE);

		return TcType.values()[tcCode];
	}

	private ByteBuffer readTcConfig(int channel) throws ULException {
		if (channel < 0 || channel >= getTotalNumChans())
			throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

		ByteBuffer buf = DaqDevice.createByteBuffer(MAX_CHANS);
		ErrorInfo errInfo = daqDev().query(CMD_TC_CONFIG, 0, 0, buf.array(), buf.capacity(), 1000);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);

		return buf;
	}

	/** Applies to the base and the expansion. */
	@Override
	void enableOpenTcDetection(boolean enable) throws ULException {
		// A set bit means detection is off, hence !enable.
		writeMeasureBits(true, true, OTD_BITMASK, !enable);
	}

	@Override
	boolean isOpenTcDetectionEnabled() throws ULException {
		// Only the base byte is read, though enabling writes both bytes.
		return (readMeasureConfig()[0] & OTD_BITMASK) == 0;
	}

	@Override
	CalTableType getCalTableType() throws ULException {
		return getCalTableType(false);
	}

	@Override
	CalTableType getExpCalTableType() throws ULException {
		return getCalTableType(true);
	}

	@Override
	void setCalTableType(CalTableType calTableType) throws ULException {
		// Only the base byte changes; the expansion byte is written back as it was read.
		writeMeasureBits(true, false, CAL_TABLE_BITMASK, calTableType == CalTableType.FIELD);
	}

	@Override
	void setExpCalTableType(CalTableType calTableType) throws ULException {
		writeMeasureBits(false, true, CAL_TABLE_BITMASK, calTableType == CalTableType.FIELD);
	}

	private CalTableType getCalTableType(boolean exp) throws ULException {
		return (readMeasureConfig()[exp ? 1 : 0] & CAL_TABLE_BITMASK) != 0 ? CalTableType.FIELD : CalTableType.FACTORY;
	}

	private byte[] readMeasureConfig() throws ULException {
		byte[] cfg = new byte[2];
		ErrorInfo errInfo = daqDev().query(CMD_MEASURE_CONFIG, 0, 0, cfg, cfg.length, 1000);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);

		return cfg;
	}

	/** Read-modify-write of the measure config; only the mask bits of the chosen bytes change. */
	private void writeMeasureBits(boolean base, boolean exp, int mask, boolean set) throws ULException {
		byte[] cfg = readMeasureConfig();

		for (int i = 0; i < cfg.length; i++) {
			if (i == 0 ? base : exp)
				cfg[i] = (byte) (set ? cfg[i] | mask : cfg[i] & ~mask);
		}

		ErrorInfo errInfo = daqDev().send(CMD_MEASURE_CONFIG, 0, 0, cfg, cfg.length, 1000);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	/** The date of the cal table currently selected. */
	@Override
	Date getCalDate() throws ULException {
		// Two queries: one for the selected table type, one for its date.
		return readCalDate(false, getCalTableType());
	}

	@Override
	Date getExpCalDate() throws ULException {
		return readCalDate(true, getExpCalTableType());
	}

	private Date readCalDate(boolean exp, CalTableType calTableType) throws ULException {
		byte[] date = new byte[CAL_DATE_SIZE];
		ErrorInfo errInfo = daqDev().query(CMD_CAL_DATE, exp ? 1 : 0, calTableType == CalTableType.FIELD ? 1 : 0,
				date, date.length, 1000);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);

		// Year since 2000, then month 1..12, day, hours, minutes, seconds.
		int year = date[0] & 0xFF;
		if (!Utility.isCalDateValid(year + 2000, date[1], date[2], date[3], date[4], date[5]))
			throw new ULException(getAppContext(), ErrorInfo.BADCALDATE);

		// Date counts years from 1900 and months from 0, hence year + 100 and month - 1.
		return new Date(year + 100, date[1] - 1, date[2], date[3], date[4], date[5]);
	}
}
