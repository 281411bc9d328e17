package com.ixronix.ul;

/**
 * I/O capability of a digital port: fixed input or output, port-wide or per-bit direction, or not configurable.
 */
public enum DigitalPortIOType {
	/**
	 * Dio_UsbTc32 marks its input port IN and its alarm port OUT.
	 */
	IN, OUT, IO, BITIO, IO_NONCONFIG
}
