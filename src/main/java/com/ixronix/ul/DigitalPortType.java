package com.ixronix.ul;

/**
 * Digital port types.
 */
public enum DigitalPortType {
	/**
	 * Dio_UsbTc32 uses AUXPORT0 for its inputs and AUXPORT1 for its outputs.
	 */
	AUXPORT, AUXPORT0, AUXPORT1, FIRSTPORTA, FIRSTPORTB, FIRSTPORTC
}
