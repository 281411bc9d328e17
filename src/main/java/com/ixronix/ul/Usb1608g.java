package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * Device with 16-bit analog input and one 8-bit digital port. Nothing in its modules asks for an
 * FPGA; the command slots and the 64 MHz clock are those of Usb26xx, whose calibration layout the
 * AI module shares.
 */
class Usb1608g extends UsbDaqDevice{
	Usb1608g(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		super(daqDeviceDescriptor, context);
		// Status at 0x40 here, unlike the 0x44 of the FS-Plus devices.
		setCmd_Status(0x40);
		setCmd_BlinkLED(0x41);
		setCmd_ResetDev(0x42);
		setClockFreq(6.4E7);
		setAiModule(new Ai_Usb1608g(this));
		setDioModule(new Dio_Usb1608g(this));
		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));
		// 4 coefficients of 8 bytes from 0x7000 and the calibration date at 0x7098.
		addMemRegion(MemoryRegion.CAL, 0x7000, 0x9E, MemAccessType.READ);
	}
}
