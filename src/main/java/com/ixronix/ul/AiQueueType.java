package com.ixronix.ul;

/**
 * Settings an analog input queue can vary per element.
 */
public enum AiQueueType {
	/**
	 * Ai_Usb1608g allows both per element; Ai_UsbTc32 allows neither.
	 */
	CHANNEL, GAIN
}
