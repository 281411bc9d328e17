package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * FPGA device with analog input, one 16-bit digital port, counters and a timer. It shares the
 * command layout of Usb26xx (status 0x40, trigger 0x43); the pacer clock is the 40 MHz of the
 * AI module's examples.
 */
class Usb1208hs extends UsbFpgaDevice{
	Usb1208hs(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		// The FPGA image name handed to UsbFpgaDevice for this device.
		super(daqDeviceDescriptor, context, "USB_1208HS.rbf");
		setCmd_Status(0x40);
		setCmd_BlinkLED(0x41);
		setCmd_ResetDev(0x42);
		setClockFreq(4.0E7);
		setAiModule(new Ai_Usb1208hs(this));
		setDioModule(new Dio_Usb1208hs(this));
		// Two counters and one timer; the timer count is not used by Tmr_Usb1208hs.
		setCioModule(new Cio_Usb1208hs(this, 2));
		setTmrModule(new Tmr_Usb1208hs(this, 1));
		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));
		// 16 calibration coefficients of 8 bytes from 0x4000; no calibration date is stored.
		addMemRegion(MemoryRegion.CAL, 0x4000, 0x80, MemAccessType.READ);
	}
}
