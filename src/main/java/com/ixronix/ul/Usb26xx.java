/*
 * Sets up one FPGA-based USB device family and lets callers pick a calibration output source. The
 * constructor assigns the command codes, clock, I/O modules, event types and memory map, and it
 * names the FPGA image the superclass loads. An analog output module is added only for four
 * product IDs, and hasAoDev then decides whether the output-scan events are offered as well.
 */
package com.ixronix.ul;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class Usb26xx extends UsbFpgaDevice {
	private static final int CMD_CALCFG = 0x44;
	
	Usb26xx(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		super(daqDeviceDescriptor, context, "USB_26xx.rbf");
	
		setCmd_Status(0x40);
		setCmd_BlinkLED(0x41);
		setCmd_ResetDev(0x42);
		setClockFreq(64000000.0);
		setAiModule(new Ai_Usb26xx(this));
		setDioModule(new Dio_Usb26xx(this));
		setCioModule(new Cio_Usb1208hs(this, 4));
		setTmrModule(new Tmr_Usb1208hs(this, 4));	
		
		// Only these models have analog outputs
		if(getProductId() == 289 ||
		   getProductId() == 281 ||
		   getProductId() == 293 ||
		   getProductId() == 290){
			// The event-set branch below depends on this call: the other product IDs get no AO
			// module and receive only the three input events.
			setAoModule(new Ao_Usb26xx(this, 4));
		}
	
		if(hasAoDev()){
			setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, 
		                             		  DaqEventType.ON_END_OF_INPUT_SCAN, 
		                             		  DaqEventType.ON_END_OF_OUTPUT_SCAN,
		                             		  DaqEventType.ON_INPUT_SCAN_ERROR,
		                             		  DaqEventType.ON_OUTPUT_SCAN_ERROR));
		}else{
			setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, 
                                              DaqEventType.ON_END_OF_INPUT_SCAN, 
                                              DaqEventType.ON_INPUT_SCAN_ERROR));
		}
		setMultiCmdMem(false);
		setMemUnlockAddr(0x8000);
		setMemUnlockCode(0xAA55);
		addMemRegion(MemoryRegion.CAL, 0x7500, 0x100, MemAccessType.READ);//Calibration memory
		addMemRegion(MemoryRegion.USER, 0x7940, 0x6B8, MemAccessType.READ_WRITE);//User Memory
	}
	
	@Override
	void setCalOutput(int output) throws  ULException{
		ErrorInfo errInfo = ErrorInfo.NOERROR;
	
		// Values above 10 are rejected before any USB traffic. An accepted value is sent as a
		// single payload byte with CMD_CALCFG and a 1000 timeout, and any send error is rethrown
		// as a ULException.
		if(output > 10){
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}
		
		ByteBuffer buffer = DaqDevice.createByteBuffer(1);
		buffer.put((byte)output);
		errInfo = send(CMD_CALCFG, 0, 0, buffer.array(), buffer.capacity(), 1000);
		if(errInfo != ErrorInfo.NOERROR){
			throw new ULException(getAppContext(), errInfo);
		}
	}
}
