/*
 * Describes one USB device model. The constructor sets its command codes, a 10 MHz clock, AI, DIO
 * and counter modules, input-only events and its calibration and user memory regions. The
 * memory-argument check is overridden so that one calibration address bypasses it.
 */
package com.ixronix.ul;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class Usb7202 extends UsbDaqDevice{
	private static final String TAG = "UL->" + Usb7202.class.getSimpleName();
	
	Usb7202(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		super(daqDeviceDescriptor, context);
		setCmd_BlinkLED(0x40);
		setCmd_ResetDev(0x41);
		setCmd_Status(0x44);
		setClockFreq(1.0E7);
		setAiModule(new Ai_Usb7202(this));
		setDioModule(new Dio_Usb7202(this));
		setCioModule(new Cio_Usb1208hs(this, 1));	
		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));
		setMultiCmdMem(false);
		addMemRegion(MemoryRegion.CAL, 0xb0, 0x100, MemAccessType.READ);
		addMemRegion(MemoryRegion.USER, 0x300, 0x100, MemAccessType.READ_WRITE);
		
	}
	
	@Override
	void check_MemRW_Args(MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count) throws ULException{
		// The calibration date address is accessed without argument checks
		if(memoryRegion == MemoryRegion.CAL && address == getAiModule().getCalDateAddr()){
			// Only the AI module's calibration-date address in the CAL region returns here,
			// skipping the base checks entirely; every other region or address is validated by the
			// superclass.
			return;
		}else{
			super.check_MemRW_Args(memoryRegion, address, buffer, count);
		}
	}	
}
