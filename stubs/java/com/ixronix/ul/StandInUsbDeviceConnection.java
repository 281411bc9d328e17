/*
 * Robolectric shadow of UsbDeviceConnection for the USB stand-in (UsbStandIn), not a real
 * connection: every transfer goes to the stand-in device that opened it.
 */
package com.ixronix.ul;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class StandInUsbDeviceConnection {
	UsbStandIn standIn;

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return standIn.isOpen();
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return standIn.isOpen();
	}

	@Implementation
	protected void close() {
		if (standIn != null)
			standIn.close();
	}

	@Implementation
	protected String getSerial() {
		return UsbStandIn.SERIAL;
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return standIn.control(requestType, request, value, index, buffer, 0, length);
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length,
			int timeout) {
		return standIn.control(requestType, request, value, index, buffer, offset, length);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return standIn.bulk(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		return standIn.bulk(endpoint, buffer, offset, length, timeout);
	}

	@Implementation
	protected UsbRequest requestWait() {
		return standIn.requestWait();
	}
}
