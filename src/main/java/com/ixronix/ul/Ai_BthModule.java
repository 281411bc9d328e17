package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Analog input module for Bluetooth devices.
 */
class Ai_BthModule extends Ai_Module {
	// Tag for logging
	private static final String TAG = "UL->" + Ai_BthModule.class.getSimpleName();

	private static final byte CMD_AINSTOP = 0x13;

	/**
	 * Six bytes: year, month, day, hour, minute, second, in the order getCalDate reads them.
	 */
	private static final int CAL_DATE_SIZE = 6;

	/**
	 * Each coefficient is two 4-byte floats, slope then offset, matching the reads in
	 * loadAdcCoefficients.
	 */
	static final int CAL_COEF_SIZE = 8;

	protected Ai_BthScanThread mAInScanThread = null;
	protected ErrorInfo mTransferErrInfo = ErrorInfo.NOERROR;

	// Constructor
	/**
	 * Constructs a Ai_BthModule object with the specified DaqDevice object
	 * 
	 * @param daqDevice
	 *            The BthDaqDevice object that is the parent object of this
	 *            module.
	 */
	Ai_BthModule(BthDaqDevice daqDevice) {
		super(daqDevice);

	}

	@Override
	BthDaqDevice daqDev() {
		return (BthDaqDevice) mDaqDevice;
	}

	/* gets the current status of the background operation */
	@Override
	public Status getStatus() throws ULException {
		Status aInStatus = null;

		// With no scan thread, an idle status is reported: count 0, index -1, no error.
		if (mAInScanThread != null) {
			aInStatus = mAInScanThread.getStatus();
		} else {
			aInStatus = new Status();
			aInStatus.currentStatus = 0;
			aInStatus.currentCount = 0;
			aInStatus.currentIndex = -1;
			aInStatus.errorInfo = ErrorInfo.NOERROR;
		}

		return aInStatus;
	}

	@Override
	void stopBackground() throws ULException {

		// ask the transfer thread to stop
		if (mAInScanThread != null) {
			// The thread is asked to stop first, then given up to 1000 ms to finish, and
			// interrupted only if it is still alive.
			mAInScanThread.terminateTransfer();

			if (mAInScanThread.isAlive()) {
				ULLog.d(TAG, "Waiting for scan thread to die");
				try {
					mAInScanThread.join(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (mAInScanThread.isAlive()) {
					ULLog.d(TAG, "Scan thread did not die!!!!");
					mAInScanThread.interrupt();
				} else {
					ULLog.d(TAG, "Scan thread died");
				}
			}
		}

		// stop the AInScan on the device
		ErrorInfo rc = daqDev().query_async(CMD_AINSTOP, null, null, null, 1000, (byte) 0);

		// indicate that the scan has stopped
		setScanState(0);

		// bail if the stop request failed
		if (rc != ErrorInfo.NOERROR) {
			throw new ULException(getAppContext(), rc);
		}

	}

	@Override
    void loadAdcCoefficients() throws ULException {
		// Load the calibration coefficients

		ULLog.d(TAG, "loadADCCoefficients<-----");
		// Coefficients are reloaded only while no scan is running. During a scan the existing list
		// is kept.
		if (getScanState() == 0) {

			if (mCalCoefs == null) {
				mCalCoefs = new ArrayList<CalCoef>();
			} else {
				mCalCoefs.clear();
			}
			
			// read the entire block of Cal Coef values
			int numBytes2Read = getCalCoefCount() * CAL_COEF_SIZE;
			ByteBuffer buffer = DaqDevice.createByteBuffer(numBytes2Read);
			daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, getCalCoefsStartAddr(), buffer, numBytes2Read);
			((Buffer) buffer).rewind();

			// now read each cal value from the buffer
			for (int i = 0; i < getCalCoefCount(); i++)
            {
                CalCoef calCoef = new CalCoef();
                calCoef.slope = buffer.getFloat();
                calCoef.offset = buffer.getFloat();
                mCalCoefs.add(calCoef);
			}
		}

        ULLog.d(TAG, "loadADCCoefficients----->");
	}

	/**
	 * Reads the date that the device was calibrated (EEPROM).
	 * 
	 * @return Date object
	 * @throws ULException
	 */
	@Override
	Date getCalDate() throws ULException {
		Date date = null;

		ByteBuffer buffer = DaqDevice.createByteBuffer(CAL_DATE_SIZE);
		daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, getCalDateAddr(), buffer, CAL_DATE_SIZE);
		((Buffer) buffer).rewind();

		// Only the year is masked to 0–255. The other fields are read as signed bytes.
		int year = buffer.get() & 0xFF;
		int month = buffer.get();
		int day = buffer.get();
		int hour = buffer.get();
		int minutes = buffer.get();
		int seconds = buffer.get();

		// The date is validated before a Date is built, so bad stored bytes throw BADCALDATE
		// rather than producing a wrong date.
		if (Utility.isCalDateValid(year + 2000, month, day, hour, minutes, seconds) == false) {
			throw new ULException(getAppContext(), ErrorInfo.BADCALDATE);
		}

		// The Date constructor counts years from 1900 and months from 0, so year + 100 gives 2000
		// + year, and a stored month of 1 becomes 0 (January).
		date = new Date(year + 100, month - 1, day, hour, minutes, seconds);

		return date;
	}
}
