/*
 * Robolectric shadow of UsbRequest for the USB stand-in (UsbStandIn), not a real request: queued
 * requests go to the stand-in device of their connection, which completes them.
 */
package com.ixronix.ul;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class StandInUsbRequest {
	@RealObject
	private UsbRequest realRequest;
	private UsbStandIn standIn;
	private UsbEndpoint endpoint;

	@Implementation
	protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
		this.standIn = ((StandInUsbDeviceConnection) Shadow.extract(connection)).standIn;
		this.endpoint = endpoint;
		// Always succeeds here, whatever the endpoint; the real initialize can return false.
		return true;
	}

	@Implementation
	protected UsbEndpoint getEndpoint() {
		return endpoint;
	}

	@Implementation
	protected boolean queue(ByteBuffer buffer, int length) {
		return standIn.queue(realRequest, endpoint, buffer, length);
	}

	@Implementation
	protected boolean queue(ByteBuffer buffer) {
		return standIn.queue(realRequest, endpoint, buffer, buffer.remaining());
	}

	@Implementation
	protected boolean cancel() {
		return standIn.cancel(realRequest);
	}

	@Implementation
	protected void close() {
	}
}
