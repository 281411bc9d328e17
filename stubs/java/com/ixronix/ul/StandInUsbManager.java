/*
 * Robolectric shadow of UsbManager for the USB stand-in (UsbStandIn), not the real system service.
 * Opens attached stand-in devices and plays the permission dialog: requestPermission answers at
 * once with the broadcast the system would send.
 */
package com.ixronix.ul;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {

	@Implementation
	protected UsbDeviceConnection openDevice(UsbDevice device) {
		UsbStandIn standIn = UsbStandIn.find(device.getDeviceName());
		if (standIn == null)
			return null;
		if (!hasPermission(device))
			throw new SecurityException("User has not given permission to device " + device.getDeviceName());
		UsbDeviceConnection connection = standIn.open();
		((StandInUsbDeviceConnection) Shadow.extract(connection)).standIn = standIn;
		return connection;
	}

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		UsbStandIn standIn = UsbStandIn.find(device.getDeviceName());
		boolean granted = standIn != null && standIn.grantPermission;
		// Stores the answer, so later hasPermission and openDevice see it as after the real
		// dialog.
		addOrUpdateUsbDevice(device, granted);
		Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, answer);
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}
}
