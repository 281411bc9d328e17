package com.ixronix.ul;

/**
 * Analog input channel types.
 */
public enum AiChanType {
	/**
	 * Ai_UsbTc32 marks every channel TC; Ai_Usb1608g marks channels 0-15 VOLTAGE.
	 */
	VOLTAGE, TC
}
