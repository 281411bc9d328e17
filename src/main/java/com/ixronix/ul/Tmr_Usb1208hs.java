package com.ixronix.ul;

/**
 * Timer module of the USB-1208HS family and the devices that share its timers.
 */
class Tmr_Usb1208hs extends Tmr_Module
{
	/**
	 * @param numTimers the number of timer outputs; not used until timer operations exist
	 */
	Tmr_Usb1208hs(DaqDevice daqDevice, int numTimers)
	{
		// numTimers is dropped, so every instance is the same whatever count is passed.
		super(daqDevice);
	}
}
