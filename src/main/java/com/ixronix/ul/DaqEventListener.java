package com.ixronix.ul;

/**
 * Receives the events enabled with DaqDevice.enableEvent, on the device's event thread.
 */
public interface DaqEventListener
{
	/**
	 * eventData is untyped, so what it holds depends on eventType.
	 */
	void onDaqEvent(DaqDevice daqDevice, DaqEventType eventType, Object eventData, ErrorInfo errorInfo);
}
