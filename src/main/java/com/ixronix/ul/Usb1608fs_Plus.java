package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * Device with eight 16-bit single-ended analog inputs; the pacer clock is the 10 MHz of the AI
 * module's example.
 */
class Usb1608fs_Plus extends UsbDaqDevice{
	Usb1608fs_Plus(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		super(daqDeviceDescriptor, context);
		setCmd_BlinkLED(0x40);
		setCmd_ResetDev(0x41);
		setCmd_Status(0x44);
		setClockFreq(1.0E7);
		setAiModule(new Ai_Usb1608fs_Plus(this));
		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));
		// 64 coefficients of 8 bytes from 0 and the calibration date at 0x200.
		addMemRegion(MemoryRegion.CAL, 0, 0x206, MemAccessType.READ);
	}
}
