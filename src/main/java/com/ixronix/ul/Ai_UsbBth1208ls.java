/*
 * Extends the Ai_Usb1208fs_Plus analog input with its own scan limits, including burst mode, 50
 * kS/s rates and a 24 KiB FIFO. It also adds pseudo-channel 128, which returns the battery voltage
 * instead of a converted input sample.
 */
package com.ixronix.ul;

import java.util.EnumSet;

class Ai_UsbBth1208ls extends Ai_Usb1208fs_Plus
{
	private static final int FIFO_SIZE = 24 * 1024;
	private static final int BATTERY_VOLTAGE_CHAN = 128;
	
    Ai_UsbBth1208ls(UsbDaqDevice daqDevice)
    {
		super(daqDevice);
        EnumSet<AiScanOption> scanOptions = EnumSet.of(AiScanOption.DEFAULTIO, AiScanOption.CONTINUOUS,
				AiScanOption.EXTTRIGGER, AiScanOption.EXTCLOCK, AiScanOption.BLOCKIO, AiScanOption.SINGLEIO,
				AiScanOption.BLOCKIO, AiScanOption.NOCALIBRATEDATA, AiScanOption.RETRIGGER, AiScanOption.BURSTIO);
        setScanOptions(scanOptions);
		
        setMaxScanRate(50000.0);
        setMaxThroughput(50000.0);
        setMaxBurstRate(50000.0);
        setMaxBurstThroughput(50000.0);
        setFifoSize(FIFO_SIZE);
    }

	
	@Override
	public synchronized double aIn(int channel, AiChanMode mode, Range range, AiUnit unit)
		throws ULException
	{
		double volts;

		// For the battery channel, mode and range are ignored and only VOLTS is accepted. Any
		// other channel goes through the parent's normal conversion.
		if (channel == BATTERY_VOLTAGE_CHAN)
		{
			if ( (unit == null) || (unit != AiUnit.VOLTS))
				throw new ULException(getAppContext(), ErrorInfo.BADUNIT);
			volts = daqDev().readBatteryVoltage();
		}
		else
			
			volts = super.aIn(channel, mode, range, unit);
		
		return volts;
	}
	
}
