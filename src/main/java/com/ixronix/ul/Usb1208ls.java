package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * Older device with one digital port reached through interrupt reports, so no control-request
 * command, clock or memory region is set.
 */
class Usb1208ls extends UsbDaqDevice{
	Usb1208ls(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		super(daqDeviceDescriptor, context);
		setDioModule(new Dio_Usb1208ls(this));
		// An empty set: no scan event is listed as supported.
		setSupportedEventTypes(EnumSet.noneOf(DaqEventType.class));
	}
}
