package com.ixronix.ul;

/**
 * Receives the answer to DaqDevice.requestConnectionPermission.
 */
public interface DaqDeviceConnectionPermissionListener
{
	/**
	 * The descriptor says which device the answer belongs to.
	 */
	void onDaqDevicePermission(DaqDeviceDescriptor daqDeviceDescriptor, boolean granted);
}
