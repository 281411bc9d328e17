/*
 * Tests the connection, memory and event rules that DaqDevice enforces itself, using TestDevice,
 * whose memory is a plain array and whose connection opens without hardware. TestDevice's
 * constructor registers two memory regions, an unlock address and code, and two supported event
 * types. The tests call the public memRead/memWrite, enableEvent/disableEvent and connection
 * methods and check the ErrorInfo of each refusal. Events are raised by calling
 * setCurrentEventAndData on the event module directly, and listeners report back through blocking
 * queues so the test thread can wait for them.
 */
package com.ixronix.ul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DaqDeviceCoreTest {

	/** Device whose memory is a byte array and whose connection always opens. */
	static class TestDevice extends DaqDevice {
		/**
		 * 64 KiB backing store indexed by device address, so every address used here, including
		 * the unlock address 0x8000, fits inside it.
		 */
		final byte[] mem = new byte[0x10000];

		TestDevice() {
			super(new DaqDeviceDescriptor(1, "test", DaqDeviceInterface.USB, "dev", "", false),
					RuntimeEnvironment.getApplication());
			setSupportedEventTypes(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE, DaqEventType.ON_END_OF_INPUT_SCAN));
			// Writing the code 0xAA55 at 0x8000 unlocks read-only regions; memoryRegionChecks
			// sends it low byte first, as 0x55, 0xAA.
			setMemUnlockAddr(0x8000);
			setMemUnlockCode(0xAA55);
			// CAL covers 0x100 to 0x10F read-only and USER covers 0x200 to 0x20F read-write; no
			// other region is registered.
			addMemRegion(MemoryRegion.CAL, 0x100, 0x10, MemAccessType.READ);
			addMemRegion(MemoryRegion.USER, 0x200, 0x10, MemAccessType.READ_WRITE);
		}

		@Override
		void establishConnection() {
			// Only the flag is set and no link is opened, so connect() always succeeds.
			mConnected = true;
		}

		@Override
		protected int memRead_SingleCmd(MemoryType t, MemoryRegion r, int address, ByteBuffer buffer, int count) {
			// Copies into the buffer at its current position, which is why a byte already put at
			// index 0 stays in front of the data read.
			buffer.put(mem, address, count);
			return count;
		}

		@Override
		protected int memWrite_SingleCmd(MemoryType t, MemoryRegion r, int address, ByteBuffer buffer, int count) {
			// Takes bytes from the start of the backing array, not from the buffer position, so a
			// buffer filled by bytes() (position at its end) still supplies its values.
			System.arraycopy(buffer.array(), 0, mem, address, count);
			return count;
		}
	}

	private static void assertError(ErrorInfo expected, ThrowingRunnable call) {
		assertEquals(expected, assertThrows(ULException.class, call).getErrorInfo());
	}

	/**
	 * Buffer holding the low byte of each value, left unflipped with its position at the end.
	 */
	private static ByteBuffer bytes(int... values) {
		ByteBuffer buffer = DaqDevice.createByteBuffer(values.length);
		for (int v : values)
			buffer.put((byte) v);
		return buffer;
	}

	@Test
	public void callOnDisconnectedDeviceThrowsDevNotConnected() throws Exception {
		// Connection state is checked before anything is sent: flashLed fails until connect(), and
		// checkConnection fails again after disconnect().
		TestDevice dev = new TestDevice();
		assertError(ErrorInfo.DEVNOTCONNECTED, () -> dev.flashLed(1));
		dev.connect();
		dev.flashLed(1);
		dev.disconnect();
		assertError(ErrorInfo.DEVNOTCONNECTED, dev::checkConnection);
	}

	@Test
	public void memoryRegionChecks() throws Exception {
		TestDevice dev = new TestDevice();
		MemoryType ee = MemoryType.EEPROM;

		// in range: last 4 bytes of USER, read back at the buffer's position
		assertEquals(4, dev.memWrite(ee, MemoryRegion.USER, 0x20C, bytes(1, 2, 3, 4), 4));
		ByteBuffer in = DaqDevice.createByteBuffer(5);
		in.put((byte) 9);
		assertEquals(4, dev.memRead(ee, MemoryRegion.USER, 0x20C, in, 4));
		assertArrayEquals(new byte[] { 9, 1, 2, 3, 4 }, in.array());

		// out of range, count past the end, unknown region, small buffer
		assertError(ErrorInfo.BADARG, () -> dev.memRead(ee, MemoryRegion.USER, 0x210, bytes(0), 1));
		assertError(ErrorInfo.BADCOUNT, () -> dev.memRead(ee, MemoryRegion.USER, 0x20C, bytes(0, 0, 0, 0, 0), 5));
		assertError(ErrorInfo.BADMEMREGION, () -> dev.memRead(ee, MemoryRegion.SETTINGS, 0, bytes(0), 1));
		assertError(ErrorInfo.BADBUFFERSIZE, () -> dev.memWrite(ee, MemoryRegion.USER, 0x200, bytes(0), 2));
		assertError(ErrorInfo.BADARG, () -> dev.memRead(ee, MemoryRegion.USER, 0x200, null, 1));

		// read-only region: writable only between the unlock code and the relock at the unlock address
		assertError(ErrorInfo.BADRANGE, () -> dev.memWrite(ee, MemoryRegion.CAL, 0x100, bytes(7), 1));
		// 0x55, 0xAA read low byte first is 0xAA55, the unlock code, and it is accepted at 0x8000
		// even though that address lies outside CAL.
		dev.memWrite(ee, MemoryRegion.CAL, 0x8000, bytes(0x55, 0xAA), 2);
		dev.memWrite(ee, MemoryRegion.CAL, 0x100, bytes(7), 1);
		assertEquals(7, dev.mem[0x100]);
		// Writing 0 at the unlock address locks CAL again.
		dev.memWrite(ee, MemoryRegion.CAL, 0x8000, bytes(0, 0), 2);
		assertError(ErrorInfo.BADRANGE, () -> dev.memWrite(ee, MemoryRegion.CAL, 0x100, bytes(7), 1));

		// multi-command devices go to their own hook before any region check
		dev.setMultiCmdMem(true);
		assertError(ErrorInfo.BADDEVICETYPE, () -> dev.memRead(ee, MemoryRegion.SETTINGS, 0, bytes(0), 1));
	}

	@Test
	public void eventArgumentChecksAndDelivery() throws Exception {
		TestDevice dev = new TestDevice();
		LinkedBlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
		// The listener copies device, type, data and error into a queue so the test thread can
		// wait for delivery.
		DaqEventListener listener = (d, type, data, err) -> received.add(new Object[] { d, type, data, err });
		EnumSet<DaqEventType> dataAvailable = EnumSet.of(DaqEventType.ON_DATA_AVAILABLE);

		// Refused in turn: an empty set, a type TestDevice never registered, a negative event
		// parameter, a null listener, and a null set passed to disableEvent.
		assertError(ErrorInfo.BADEVENTTYPE, () -> dev.enableEvent(EnumSet.noneOf(DaqEventType.class), 1, listener));
		assertError(ErrorInfo.BADEVENTTYPE, () -> dev.enableEvent(EnumSet.of(DaqEventType.ON_OUTPUT_SCAN_ERROR), 1, listener));
		assertError(ErrorInfo.BADEVENTPARAMETER, () -> dev.enableEvent(dataAvailable, -1, listener));
		assertError(ErrorInfo.BADEVENTLISTENER, () -> dev.enableEvent(dataAvailable, 100, null));
		assertError(ErrorInfo.BADEVENTTYPE, () -> dev.disableEvent(null));

		dev.enableEvent(dataAvailable, 100, listener);
		// Enabling a type that is already enabled is refused instead of replacing the listener.
		assertError(ErrorInfo.ALREADYENABLED, () -> dev.enableEvent(dataAvailable, 100, listener));

		// The event is raised directly on the event module and delivered asynchronously, so the
		// test waits up to 5 s for it.
		dev.getEventModule().setCurrentEventAndData(DaqEventType.ON_DATA_AVAILABLE, 250, ErrorInfo.NOERROR);
		Object[] event = received.poll(5, TimeUnit.SECONDS);
		assertSame(dev, event[0]);
		assertEquals(DaqEventType.ON_DATA_AVAILABLE, event[1]);
		// The data value passed to setCurrentEventAndData reaches the listener unchanged.
		assertEquals(250, event[2]);
		assertEquals(ErrorInfo.NOERROR, event[3]);

		dev.disableEvent(dataAvailable);
		// After the only enabled type is disabled, the enabled set is empty.
		assertEquals(EnumSet.noneOf(DaqEventType.class), dev.getEventModule().getEnabledEvents());
		DaqDeviceManager.releaseDaqDevice(dev);
	}

	/**
	 * A listener disabling its own event and the application thread disabling it at the same
	 * moment must both finish; the app thread is started from inside the listener, which waits
	 * until that thread blocks before disabling too.
	 */
	@Test
	public void listenerDisablesEventWhileAppThreadDisablesTheLast() throws Exception {
		TestDevice dev = new TestDevice();
		EnumSet<DaqEventType> dataAvailable = EnumSet.of(DaqEventType.ON_DATA_AVAILABLE);
		LinkedBlockingQueue<Object> done = new LinkedBlockingQueue<>();
		Thread appThread = new Thread(() -> {
			try {
				// Runs on its own thread; a ULException is queued, while a normal return queues
				// nothing.
				dev.disableEvent(dataAvailable);
			} catch (ULException e) {
				done.add(e);
			}
		});
		dev.enableEvent(dataAvailable, 100, (d, type, data, err) -> {
			// Started from the listener so that its disableEvent overlaps the callback still
			// running on the event thread.
			appThread.start();
			// once the app thread waits for the event thread to end, the listener disables too
			while (appThread.getState() != Thread.State.WAITING && appThread.getState() != Thread.State.TIMED_WAITING)
				Thread.yield();
			try {
				d.disableEvent(dataAvailable);
				// Only a successful disable from inside the listener queues the event type, which
				// the test thread waits for first.
				done.add(type);
			} catch (ULException e) {
				done.add(e);
			}
		});
		dev.getEventModule().setCurrentEventAndData(DaqEventType.ON_DATA_AVAILABLE, 100, ErrorInfo.NOERROR);
		assertEquals(DaqEventType.ON_DATA_AVAILABLE, done.poll(5, TimeUnit.SECONDS));
		// The app thread must also end within 5 s, so neither disable waits on the other for good.
		appThread.join(5000);
		assertFalse(appThread.isAlive());
		DaqDeviceManager.releaseDaqDevice(dev);
	}

	@Test
	public void factoryRefusesUnknownProductId() {
		DaqDeviceDescriptor unknown = new DaqDeviceDescriptor(9999, "", DaqDeviceInterface.USB, "dev", "", false);
		assertError(ErrorInfo.BADDEVICETYPE,
				() -> DaqDeviceManager.createDaqDevice(RuntimeEnvironment.getApplication(), unknown));
	}
}
