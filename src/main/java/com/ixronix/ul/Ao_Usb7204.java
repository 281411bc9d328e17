package com.ixronix.ul;

import java.util.EnumSet;

/**
 * Analog output module of the USB-7204: 12-bit outputs on the 0..4.096 V range, written one value
 * at a time. The device stores no D/A calibration, so calData uses the ideal coefficients.
 */
class Ao_Usb7204 extends Ao_Module
{
	private static final int CMD_AOUT = 0x14;

	Ao_Usb7204(UsbDaqDevice daqDevice, int numChans)
	{
		super(daqDevice);

		setTotalNumChans(numChans);
		addChanType(0, numChans - 1, AoChanType.VOLTAGE);
		setResolution(12);
		addRange(Range.UNI4VOLTS);
		setUnits(EnumSet.of(AoUnit.VOLTS, AoUnit.COUNTS));
		hasPacer(false);
		// With zero coefficients, nothing is read from device memory for the D/A.
		setCalCoefCount(0);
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

		// The count fits the value field, since 12 bits is within the command's 16.
		ErrorInfo errInfo = daqDev().send(CMD_AOUT, (int)count, channel, null, 0, 1000);
		if(errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}
}
