package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * Analog output module of the E1608: two 16-bit channels, +/-10 V, single-value output only.
 */
class Ao_E1608 extends Ao_NetModule
{
	private static final byte CMD_AOUT = 0x20;

	Ao_E1608(NetDaqDevice daqDevice)
	{
		super(daqDevice);
		setTotalNumChans(2);
		setResolution(16);
		addRange(Range.BIP10VOLTS);
		setUnits(EnumSet.of(AoUnit.VOLTS, AoUnit.COUNTS));
		hasPacer(false);
		// One slope/offset pair per channel at 0x20..0x2F of the CAL region, then the cal date.
		setCalCoefCount(2);
		setCalCoefsStartAddr(0x20);
		setCalDateAddr(0x30);
	}

	@Override
	int getCalCoefIndex(int channel, Range range) throws ULException
	{
		check_GetCalCoefIndex_Args(channel, range);
		// There is only one range, so the coefficient index is the channel.
		return channel;
	}

	/**
	 * Sends [channel, count u16] with the calibrated count.
	 */
	@Override
	void aOut(int channel, Range range, AoUnit unit, double dataValue) throws ULException
	{
		check_AOut_Args(channel, range, unit, dataValue);
		ByteBuffer params = DaqDevice.createByteBuffer(3);
		params.put((byte) channel);
		// The short cast keeps the low 16 bits. Counts above 32767 go out with the same bit
		// pattern, just read as negative here.
		params.putShort((short) calData(channel, range, dataValue, unit));
		// No reply data is expected; only the error code matters.
		ErrorInfo errInfo = daqDev().tcpQuery(CMD_AOUT, params, null, null);
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}
}
