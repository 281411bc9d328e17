package com.ixronix.ul;

import android.content.Context;

import java.util.EnumSet;

/**
 * BTH-1208LS over Bluetooth: analog input with scans, one event counter and the digital I/O base.
 */
class Bth1208ls extends BthDaqDevice {

	/** Pacer clock; no file states it, and the stand-in in stubs/ paces its scans with it. */
	static final double CLOCK_FREQ = 40000000.0;

	Bth1208ls(DaqDeviceDescriptor daqDeviceDescriptor, Context context) {
		super(daqDeviceDescriptor, context);
		// The AI module reads the clock in its constructor
		setClockFreq(CLOCK_FREQ);
		setAiModule(new Ai_Bth1208ls(this));
		setCioModule(new Cio_Bth1208ls(this));
		setDioModule(new Dio_BthModule(this));
		// Only input-scan events are listed; this device gets no analog output module.
		setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN,
				DaqEventType.ON_INPUT_SCAN_ERROR));
		// 40 coefficients of 8 bytes at 0x000 and the 6-byte cal date at 0x200 (Ai_Bth1208ls)
		addMemRegion(MemoryRegion.CAL, 0, 0x206, MemAccessType.READ);
	}
}
