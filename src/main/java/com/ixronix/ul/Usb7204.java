/*
 * Describes a USB device model with AI, DIO and counter modules, an AO module built with 2, a 10
 * MHz clock, input-only events and calibration and user memory regions. It changes
 * engineering-unit scaling for one range and exempts the AI calibration-date address from the base
 * memory-argument checks.
 */
package com.ixronix.ul;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class Usb7204 extends UsbDaqDevice{
	private static final String TAG = "UL->" + Usb7204.class.getSimpleName();
	
	Usb7204(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		super(daqDeviceDescriptor, context);
		setCmd_BlinkLED(0x40);
		setCmd_ResetDev(0x41);
		setCmd_Status(0x44);
		setClockFreq(1.0E7);
		setAiModule(new Ai_Usb7204(this));
		setAoModule(new Ao_Usb7204(this, 2));
		setDioModule(new Dio_Usb7204(this));
		setCioModule(new Cio_Usb1208hs(this, 1));	
		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));
		setMultiCmdMem(false);
		addMemRegion(MemoryRegion.CAL, 0xb0, 0x140, MemAccessType.READ);
		addMemRegion(MemoryRegion.USER, 0x300, 0x100, MemAccessType.READ_WRITE);
	}
	
	@Override
	EUScale getEUScaling(Range range){
		EUScale eu_scale = null;
	
		// UNI4VOLTS maps to offset 0.0 and scale 4.096 here instead of the superclass mapping;
		// every other range, including any added later, falls through to super.getEUScaling.
		if(range == Range.UNI4VOLTS){
			eu_scale = new EUScale();
	 		eu_scale.offset = 0.0;
	 		eu_scale.scale = 4.096;
		}else{
			eu_scale = super.getEUScaling(range);
		}
				 
		return eu_scale;
	}
	
	@Override
	void check_MemRW_Args(MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count) throws ULException{
		// The calibration date address is accessed without argument checks
		if(memoryRegion == MemoryRegion.CAL && address == getAiModule().getCalDateAddr()){
			// Reached only for the CAL region at the calibration-date address, where no argument
			// check runs; all other accesses go to the superclass check.
			return;
		}else{
			super.check_MemRW_Args(memoryRegion, address, buffer, count);
		}
	}
}
