package com.ixronix.ul;

/**
 * Analog input module of a network device.
 */
class Ai_NetModule extends Ai_Module {

	Ai_NetModule(NetDaqDevice daqDevice) {
		super(daqDevice);
	}

	@Override
	NetDaqDevice daqDev() {
		// The cast holds because the only constructor takes a NetDaqDevice.
		return (NetDaqDevice) mDaqDevice;
	}
}
