package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
	* This class implements an analog output module of a network device.
 */

class Ao_NetModule extends Ao_Module
{
	private static final String TAG = "UL->" + Ao_NetModule.class.getSimpleName();

	/**
	 * One byte for each of year, month, day, hours, minutes and seconds.
	 */
	private static final int CAL_DATE_SIZE = 6; // year month day hours minutes seconds
	/**
	 * Each coefficient entry in EEPROM is two 4-byte floats, slope then offset.
	 */
	static final int CAL_COEF_SIZE = 8;     // slope and offset are floats (4 bytes each)

	//-----------------------------------------------------------------------
	Ao_NetModule(NetDaqDevice daqDevice)
	{
		super(daqDevice);
	}


	//-----------------------------------------------------------------------
	// Gets mDaqDevice member
	@Override
	NetDaqDevice daqDev()
	{
		return (NetDaqDevice)mDaqDevice;
	}


	//-----------------------------------------------------------------------
	/**
   * Reads the cal coefficients from eeprom and populates the cal coefficient
   * list. Nothing is read while a scan is running.
   */
	@Override
	void loadDacCoefficients() throws ULException
	{
		int totalBytes;

		ULLog.d(TAG, "loadDacCoefficients<-----" );

		// Nothing is read while a scan is running. An empty list then makes getCalCoef fail with
		// DEADDEV.
		if (getScanState() == 0)
		{
			// The list is cleared before reading so a reload replaces the entries instead of
			// appending to them.
			if (mCalCoefs == null)
				mCalCoefs = new ArrayList<CalCoef>();
			else
				mCalCoefs.clear();

			totalBytes = getCalCoefCount() * CAL_COEF_SIZE;

			ByteBuffer bb = DaqDevice.createByteBuffer(totalBytes);

			daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, getCalCoefsStartAddr(), bb, totalBytes);
			((Buffer) bb).rewind();


			for (int ii = 0; ii < getCalCoefCount(); ++ii)
			{
				CalCoef coef = new CalCoef();
				coef.slope = bb.getFloat();
				coef.offset = bb.getFloat();
				mCalCoefs.add(coef);
			}
		}
		ULLog.d(TAG, "loadDacCoefficients----->" );
	}

	//-----------------------------------------------------------------------
	/**
	 * Reads the calibration date from the eeprom and returns it.
	 */
	@Override
	Date getCalDate() throws ULException
	{
		int year, month, day, hours, mins, secs;

		ByteBuffer calDateBuffer = DaqDevice.createByteBuffer(CAL_DATE_SIZE);
		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, getCalDateAddr(), calDateBuffer, CAL_DATE_SIZE);
		((Buffer) calDateBuffer).rewind();

		// The year byte is masked to 0..255 and counts years since 2000. The other fields are
		// small enough to read as signed bytes.
		year = calDateBuffer.get() & 0x000000FF;
		month = calDateBuffer.get();
		day = calDateBuffer.get();
		hours = calDateBuffer.get();
		mins = calDateBuffer.get();
		secs = calDateBuffer.get();

		if (!Utility.isCalDateValid(year + 2000, month, day, hours, mins, secs))
			throw new ULException(getAppContext(), ErrorInfo.BADCALDATE);

		// Date counts years from 1900 and months from 0, so 100 is added to a year counted from
		// 2000 and 1 is subtracted from the month.
		Date calDate = new Date(year + 100, month - 1, day, hours, mins, secs);
		return calDate;
	}
}
