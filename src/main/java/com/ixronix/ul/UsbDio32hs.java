package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * Device with two 16-bit digital ports and paced input and output scans. Codes 0x43 and 0x44 are
 * trigger commands here, so the status is 0x40; the clock is the 100 MHz of the DIO module's
 * example.
 */
class UsbDio32hs extends UsbDaqDevice{
	UsbDio32hs(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		super(daqDeviceDescriptor, context);
		setCmd_Status(0x40);
		setCmd_BlinkLED(0x41);
		setCmd_ResetDev(0x42);
		setClockFreq(1.0E8);
		// Only the DIO module is set here.
		setDioModule(new Dio_UsbDio32hs(this));
		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, 
		                                  DaqEventType.ON_END_OF_INPUT_SCAN, 
		                                  DaqEventType.ON_END_OF_OUTPUT_SCAN,
		                                  DaqEventType.ON_INPUT_SCAN_ERROR,
		                                  DaqEventType.ON_OUTPUT_SCAN_ERROR));
	}
}
