package com.ixronix.ul;

/**
 * Digital I/O module base of a Bluetooth device. No digital command is named for the Bluetooth
 * link, so the operations keep the Dio_Module defaults.
 */
class Dio_BthModule extends Dio_Module
{
	Dio_BthModule(BthDaqDevice daqDevice)
	{
		super(daqDevice);
	}

	/**
	 * Narrows the return type, so callers reach BthDaqDevice members without a cast.
	 */
	@Override
	BthDaqDevice daqDev()
	{
		return (BthDaqDevice) mDaqDevice;
	}
}
