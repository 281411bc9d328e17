package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * Network thermocouple device with eight channels.
 */
class ETc extends NetDaqDevice{

	ETc(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		super(daqDeviceDescriptor, context);
		// Same memory command codes as E1608.
		setCmd_Mem_Configs_R((byte) 0x40);
		setCmd_Mem_Configs_W((byte) 0x41);
		setCmd_Mem_Cal_R((byte) 0x42);
		setCmd_Mem_Cal_W((byte) 0x43);
		setCmd_Mem_User_R((byte) 0x44);
		setCmd_Mem_User_W((byte) 0x45);
		setCmd_Mem_Settings_R((byte) 0x46);
		setCmd_Mem_Settings_W((byte) 0x47);
		setSerialNumAddr(0x10);
		// Only an analog input module is set, and unlike E1608 no CAL region is added.
		setAiModule(new Ai_ETc(this));
		// No scans over the network, so no events.
		setSupportedEventTypes(EnumSet.noneOf(DaqEventType.class));
		// User memory 0x000..0x3FF, network settings 0x00..0x1F; cal dates have their own commands.
		addMemRegion(MemoryRegion.USER, 0, 0x400, MemAccessType.READ_WRITE);
		addMemRegion(MemoryRegion.SETTINGS, 0, 0x20, MemAccessType.READ_WRITE);
	}
}
