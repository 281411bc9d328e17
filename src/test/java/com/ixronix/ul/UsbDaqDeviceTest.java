/*
 * Runs a UsbDaqDevice for product id 242 against a UsbStandIn through connection, memory access,
 * control requests and the permission request. Each test creates its device from the USB inventory
 * entry and connects it. It then checks what the UsbStandIn recorded, such as the last request
 * sent with a given code, or changes how the UsbStandIn answers, fails or grants permission.
 */
package com.ixronix.ul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** UsbDaqDevice against the USB stand-in (UsbStandIn). */
@RunWith(RobolectricTestRunner.class)
public class UsbDaqDeviceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private UsbStandIn standIn;
	private DaqDeviceDescriptor descriptor;

	@Before
	public void attach() {
		// Attaches product 242 before each test; the descriptor is read after that, so the
		// inventory lists the attached device.
		standIn = UsbStandIn.attach(242);	// Usb7202
		descriptor = DaqDeviceManager.getDaqDeviceInventory(context, DaqDeviceInterface.USB).get(0);
	}

	@Test
	public void connectsAndDisconnects() throws Exception {
		UsbDaqDevice dev = (UsbDaqDevice) DaqDeviceManager.createDaqDevice(context, descriptor);
		dev.connect();
		// One assertion covers three effects of connect: the device reports connected, the
		// UsbStandIn is open, and the transfer thread is alive. The next block checks that
		// disconnect undoes all three.
		assertTrue(dev.isConnected() && standIn.isOpen() && dev.mTransferThread.isAlive());
		assertEquals(2.05f, dev.getFirmwareVersion(), 0);
		assertEquals(UsbStandIn.SERIAL, dev.getSerialNumber());

		dev.disconnect();
		assertFalse(dev.isConnected() || standIn.isOpen() || dev.mTransferThread.isAlive());
		// After disconnect, send reports DEVNOTCONNECTED as its return value rather than by
		// throwing.
		assertEquals(ErrorInfo.DEVNOTCONNECTED, dev.send(0x40, 0, 0, null, 0, 1000));

		// without permission the device does not open; a detached one is not found
		ShadowUsbManager usbManager = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
		// Permission is revoked before the device is detached so the two failures stay apart. A
		// listed device without permission gives DEVNOTCONNECTED, and DEVNOTFOUND comes only once
		// the device is detached.
		usbManager.revokePermission(standIn.usbDevice, context.getPackageName());
		assertEquals(ErrorInfo.DEVNOTCONNECTED, assertThrows(ULException.class, dev::connect).getErrorInfo());
		standIn.detach();
		assertEquals(ErrorInfo.DEVNOTFOUND, assertThrows(ULException.class, dev::connect).getErrorInfo());
	}

	@Test
	public void readsMemoryImageAndRefusesWriteToReadOnlyRegion() throws Exception {
		UsbDaqDevice dev = (UsbDaqDevice) DaqDeviceManager.createDaqDevice(context, descriptor);
		dev.connect();
		// put moves the buffer position to 1, so memRead fills the 8 bytes after it and byte 0
		// still holds the 7 checked next.
		ByteBuffer buffer = DaqDevice.createByteBuffer(9);
		buffer.put((byte) 7);
		assertEquals(8, dev.memRead(MemoryType.EEPROM, MemoryRegion.CAL, 0xb8, buffer, 8));
		assertEquals(7, buffer.get(0));
		assertEquals(1.0f, buffer.getFloat(1), 0);	// slope 1, offset 0 of coefficient 1
		assertEquals(0.0f, buffer.getFloat(5), 0);
		// 0xb8 is 0xb0 plus 8 for coefficient 1, and the memory command carries that address in
		// its value field.
		assertEquals(0xb8, standIn.lastSent(UsbDaqDevice.CMD_MEM).value);

		ByteBuffer data = DaqDevice.createByteBuffer(2).put(new byte[] {1, 2});
		// The CAL region refuses the write with BADRANGE. The same two bytes written to the USER
		// region at 0x3fe land in the last two bytes below 0x400.
		assertEquals(ErrorInfo.BADRANGE, assertThrows(ULException.class,
				() -> dev.memWrite(MemoryType.EEPROM, MemoryRegion.CAL, 0xb0, data, 2)).getErrorInfo());
		assertEquals(2, dev.memWrite(MemoryType.EEPROM, MemoryRegion.USER, 0x3fe, data, 2));
		assertArrayEquals(new byte[] {1, 2}, Arrays.copyOfRange(standIn.memory, 0x3fe, 0x400));
	}

	@Test
	public void failedControlRequestGivesDeadDev() throws Exception {
		UsbDaqDevice dev = (UsbDaqDevice) DaqDeviceManager.createDaqDevice(context, descriptor);
		dev.connect();
		dev.flashLed(3);
		// flashLed puts its count, 3, in the first data byte of the request with code 0x40.
		assertEquals(3, standIn.lastSent(0x40).data[0]);
		// Once requests with code 0x40 fail, the same flashLed call throws DEADDEV.
		standIn.setFailing(0x40, true);
		assertEquals(ErrorInfo.DEADDEV, assertThrows(ULException.class, () -> dev.flashLed(3)).getErrorInfo());
	}

	@Test
	public void permissionAnswerReachesListener() throws Exception {
		DaqDevice dev = DaqDeviceManager.createDaqDevice(context, descriptor);
		LinkedBlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
		DaqDeviceConnectionPermissionListener listener = (d, granted) -> answers.add(new Object[] {d, granted});
		ShadowUsbManager usbManager = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
		// Revoking first means each requestConnectionPermission has to wait for an answer instead
		// of finding permission already granted.
		usbManager.revokePermission(standIn.usbDevice, context.getPackageName());

		for (boolean grant : new boolean[] {true, false}) {
			standIn.grantPermission = grant;
			dev.requestConnectionPermission(listener);
			// Idling the main looper delivers the pending permission answer; the poll then waits
			// up to five seconds for the listener to queue it.
			shadowOf(Looper.getMainLooper()).idle();
			Object[] answer = answers.poll(5, TimeUnit.SECONDS);
			assertEquals(grant, answer[1]);
			// The second pass answers false after the first one granted, so
			// hasConnectionPermission has to follow the latest answer and not the earlier grant.
			assertEquals(grant, dev.hasConnectionPermission());
			if (grant)
				assertEquals(descriptor.devString, ((DaqDeviceDescriptor) answer[0]).devString);
		}
	}
}
