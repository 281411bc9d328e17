package com.ixronix.ul;

/**
 * Base of the timer modules. No timer operation is implemented yet; the modules only take their
 * place in the device.
 */
class Tmr_Module extends IO_Module
{
	Tmr_Module(DaqDevice daqDevice)
	{
		// Only the device link is set; this class holds no state of its own.
		super(daqDevice);
	}
}
