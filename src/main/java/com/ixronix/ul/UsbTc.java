package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * Thermocouple device with an 8-bit auxiliary digital port. Both modules speak interrupt reports,
 * so no control-request command, clock or memory region is set.
 */
class UsbTc extends UsbDaqDevice{
	UsbTc(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		super(daqDeviceDescriptor, context);
		setAiModule(new Ai_UsbTc(this));
		setDioModule(new Dio_UsbHidAux(this));
		// An empty set: no scan event is listed as supported.
		setSupportedEventTypes(EnumSet.noneOf(DaqEventType.class));
	}
}
