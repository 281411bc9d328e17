package com.ixronix.ul;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * The Bluetooth 1208LS device attached over USB: analog input and one 8-bit digital port whose
 * outputs follow the Bluetooth connection (the alarm kept in the SETTINGS memory). Same pacer
 * clock as Bth1208ls.
 */
class UsbBth1208ls extends UsbDaqDevice{
	/**
	 * SETTINGS starts at address 0 like CAL, so it is a separate address space with its own memory
	 * command (the one after CMD_MEM); value = address, as for CMD_MEM.
	 */
	private static final int CMD_MEM_SETTINGS = 0x31;
	/** Battery voltage in millivolts (u16), the same command as over Bluetooth */
	private static final int CMD_BATTERY_VOLTAGE = 0x48;
	
	UsbBth1208ls(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		super(daqDeviceDescriptor, context);
		setCmd_BlinkLED(0x40);
		setCmd_ResetDev(0x41);
		setCmd_Status(0x44);
		setClockFreq(Bth1208ls.CLOCK_FREQ);
		setAiModule(new Ai_UsbBth1208ls(this));
		setDioModule(new Dio_UsbBth1208ls(this));
		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN, DaqEventType.ON_INPUT_SCAN_ERROR));
		// 40 coefficients of 8 bytes from 0 and the calibration date at 0x200; the alarm settings
		// are 3 bytes at 0 of the settings memory.
		addMemRegion(MemoryRegion.CAL, 0, 0x206, MemAccessType.READ);
		// Three bytes, read-write, unlike the read-only CAL region.
		addMemRegion(MemoryRegion.SETTINGS, 0, 3, MemAccessType.READ_WRITE);
	}
	
	@Override
	int getMemCmd(MemoryRegion memoryRegion){
		// CAL and SETTINGS both start at 0, so only the command tells them apart; any other region
		// uses CMD_MEM.
		return memoryRegion == MemoryRegion.SETTINGS ? CMD_MEM_SETTINGS : CMD_MEM;
	}
	
	@Override
	double readBatteryVoltage() throws ULException{
		ByteBuffer reply = createByteBuffer(2);
		// Two-byte reply with a 1000 ms timeout; value and index are sent as 0.
		ErrorInfo errInfo = query(CMD_BATTERY_VOLTAGE, 0, 0, reply.array(), 2, 1000);
		if(errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
		// Unsigned millivolts to volts: 3600 reads as 3.6 V; the mask keeps values above 32767
		// positive.
		return (reply.getShort(0) & 0xFFFF) / 1000.0;
	}
}
