package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * Device with analog input (12 bits, 14 bits for product id 233) and two 8-bit digital ports.
 */
class Usb1208fs_Plus extends UsbDaqDevice{
	Usb1208fs_Plus(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		super(daqDeviceDescriptor, context);
		// This family puts status at 0x44, after blink and reset; other devices use 0x40.
		setCmd_BlinkLED(0x40);
		setCmd_ResetDev(0x41);
		setCmd_Status(0x44);
		setClockFreq(4.0E7);
		setAiModule(new Ai_Usb1208fs_Plus(this));
		setDioModule(new Dio_Usb1208fs_Plus(this));
		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));
		// 40 coefficients of 8 bytes from 0 and the calibration date at 0x200.
		addMemRegion(MemoryRegion.CAL, 0, 0x206, MemAccessType.READ);
	}
}
