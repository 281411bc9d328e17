package com.ixronix.ul;

import android.content.Context;

/**
 * Asks the system for permission to open a device and reports the answer to the listener.
 */
abstract class DaqDeviceConnectionPermission
{
	/**
	 * Package-private, so subclasses in this package can keep the pending request's descriptor and
	 * listener.
	 */
	DaqDeviceDescriptor mDaqDeviceDescriptor = null;
	DaqDeviceConnectionPermissionListener mDaqDevicePermissionListener = null;

	/**
	 * @return NOERROR once the request is issued, DEVNOTFOUND or BADARG otherwise
	 */
	abstract ErrorInfo requestPermission(DaqDeviceDescriptor daqDeviceDescriptor,
			DaqDeviceConnectionPermissionListener daqDevicePermissionListener, Context appContext);
}
