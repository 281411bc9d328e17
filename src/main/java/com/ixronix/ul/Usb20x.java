package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * Device with eight 12-bit single-ended analog inputs. Its AI module was derived from the 1608G
 * one, so it takes the same command slots and clock.
 */
class Usb20x extends UsbDaqDevice{
	Usb20x(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		super(daqDeviceDescriptor, context);
		setCmd_Status(0x40);
		setCmd_BlinkLED(0x41);
		setCmd_ResetDev(0x42);
		setClockFreq(6.4E7);
		setAiModule(new Ai_Usb20x(this));
		// Only the AI module is set here; no DIO module is attached.
		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));
		// 8 coefficients of 8 bytes from 0 and the calibration date at 0x40.
		addMemRegion(MemoryRegion.CAL, 0, 0x46, MemAccessType.READ);
	}
}
