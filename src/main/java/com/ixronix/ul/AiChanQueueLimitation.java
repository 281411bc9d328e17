package com.ixronix.ul;

/**
 * Restrictions on the order of channels in an analog input queue.
 */
public enum AiChanQueueLimitation {
	/**
	 * Ai_Usb1608g sets neither; its scan list keeps any order.
	 */
	UNIQUE, ASCENDING
}
