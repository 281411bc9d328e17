/*
 * Drives analog output, digital I/O and counter calls through the public device API against
 * UsbStandIn, which records each command sent and can be given replies, memory contents and a
 * status. Each test attaches UsbStandIn for a product id, builds the device from the first USB
 * inventory entry and connects it. It then checks either the value and data of the last command
 * with a given code or the ErrorInfo of a refused call. The constants are the command codes that
 * lastSent() looks up. dev is shared with the @After method, which disconnects it.
 */
package com.ixronix.ul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Analog output, digital I/O and counters through the public API, against the USB stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IoDeviceTest {
	// command codes of the modules
	private static final int AOUT_7204 = 0x14, AOUT_26XX = 0x18, AOUTSCAN_START = 0x1A, AOUTSTOP = 0x1B;
	private static final int DCONFIGPORT = 0, DCONFIGBIT = 1, DPORT = 2, DBIT = 3, CTR = 0x20;
	private static final EnumSet<AoScanOption> NO_OPTIONS = EnumSet.noneOf(AoScanOption.class);

	private UsbStandIn standIn;
	private DaqDevice dev;

	private DaqDevice connect(int productId) throws ULException {
		standIn = UsbStandIn.attach(productId);
		dev = DaqDeviceManager.createDaqDevice(RuntimeEnvironment.getApplication(), DaqDeviceManager
				.getDaqDeviceInventory(RuntimeEnvironment.getApplication(), DaqDeviceInterface.USB).get(0));
		dev.connect();
		return dev;
	}

	@After
	public void disconnect() {
		// dev is still null when a test fails before connecting.
		if (dev != null)
			dev.disconnect();
	}

	private static void assertError(ErrorInfo expected, ThrowingRunnable call) {
		assertEquals(expected, assertThrows(ULException.class, call).getErrorInfo());
	}

	@Test
	public void calDataRoundsToNearestCountAndClips() throws Exception {
		AoDevice ao = connect(240).getAoDevice();	// USB-7204: 12 bits, 0..4.096 V
		// Twelve bits over 0 to 4.096 V give 1 mV per count: 1.0004 V is 1000.4 counts, rounded to
		// 1000; 4.096 V is 4096 counts, one past the top, clipped to 4095; 2.5 counts rounds to 3;
		// -3 counts is clipped to 0.
		double[][] cases = { // channel, unit (0 volts, 1 counts), value, count sent
				{1, 0, 1.0004, 1000}, {0, 0, 4.096, 4095}, {0, 1, 2.5, 3}, {0, 1, -3, 0}};
		for (double[] c : cases) {
			ao.aOut((int) c[0], Range.UNI4VOLTS, c[1] == 0 ? AoUnit.VOLTS : AoUnit.COUNTS, c[2]);
			// lastSent gives the latest command with that code; its value carries the count and
			// its index carries the channel.
			assertEquals("value " + c[2], (int) c[3], standIn.lastSent(AOUT_7204).value);
			assertEquals((int) c[0], standIn.lastSent(AOUT_7204).index);
		}
	}

	@Test
	public void aOutChecksArgumentsBeforeSending() throws Exception {
		AoDevice ao = connect(240).getAoDevice();
		// Channel 2 is past outputs 0 and 1 and -1 is below them; then come an unsupported range,
		// a null unit, and values outside 0 to 4.096 V or above 4095 counts.
		assertError(ErrorInfo.BADDACHAN, () -> ao.aOut(2, Range.UNI4VOLTS, AoUnit.VOLTS, 1));
		assertError(ErrorInfo.BADDACHAN, () -> ao.aOut(-1, Range.UNI4VOLTS, AoUnit.VOLTS, 1));
		assertError(ErrorInfo.BADRANGE, () -> ao.aOut(0, Range.BIP10VOLTS, AoUnit.VOLTS, 1));
		assertError(ErrorInfo.BADUNIT, () -> ao.aOut(0, Range.UNI4VOLTS, null, 1));
		assertError(ErrorInfo.BADDAVAL, () -> ao.aOut(0, Range.UNI4VOLTS, AoUnit.VOLTS, 4.1));
		assertError(ErrorInfo.BADDAVAL, () -> ao.aOut(0, Range.UNI4VOLTS, AoUnit.VOLTS, -0.1));
		assertError(ErrorInfo.BADDAVAL, () -> ao.aOut(0, Range.UNI4VOLTS, AoUnit.COUNTS, 4096));
		// the 7204 has no output pacer
		assertError(ErrorInfo.BADDEVICETYPE, () -> ao.aOutScan(0, 1, Range.UNI4VOLTS, 10, 100, NO_OPTIONS,
				AoUnit.VOLTS, new double[2][10]));
		// None of the refused calls sent an output command.
		assertNull(standIn.lastSent(AOUT_7204));

		// The AoDevice taken earlier refuses calls once the device is disconnected.
		dev.disconnect();
		assertError(ErrorInfo.DEVNOTCONNECTED, () -> ao.aOut(0, Range.UNI4VOLTS, AoUnit.VOLTS, 1));
	}

	@Test
	public void aOutScanSendsCalibratedCountsAndEnds() throws Exception {
		connect(289);	// a USB-26xx with 4 outputs: 16 bits, +/-10 V
		// Wraps UsbStandIn's memory array directly, so the float written below is what the device
		// reads as calibration when the scan starts.
		ByteBuffer image = ByteBuffer.wrap(standIn.memory).order(ByteOrder.LITTLE_ENDIAN);
		image.putFloat(0x7534, 10f);	// offset 10 counts on channel 2, the rest keep slope 1 / offset 0
		LinkedBlockingQueue<Object> ends = new LinkedBlockingQueue<>();
		// The listener queues the event data, which for the end of an output scan is checked below
		// as the sample count.
		dev.enableEvent(EnumSet.of(DaqEventType.ON_END_OF_OUTPUT_SCAN), 0, (d, type, data, err) -> ends.add(data));

		AoDevice ao = dev.getAoDevice();
		// Channels 1 and 2, three samples each, one row per channel, at 1000 samples/s in volts.
		double rate = ao.aOutScan(1, 2, Range.BIP10VOLTS, 3, 1000, EnumSet.of(AoScanOption.BLOCKIO), AoUnit.VOLTS,
				new double[][] {{-10, 0, 10}, {0, 5, -5}});
		assertEquals(1000, rate, 0);
		// Start command data: byte 0 is the channel mask, then a little-endian 32-bit sample count
		// at offset 1 and a pacer period at offset 5.
		ByteBuffer cfg = ByteBuffer.wrap(standIn.lastSent(AOUTSCAN_START).data).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0x06, cfg.get(0));	// channels 1 and 2
		assertEquals(3, cfg.getInt(1));
		assertEquals(63999, cfg.getInt(5));	// 64 MHz / 1000 - 1

		// the stand-in reports the output as inactive, so the scan ends after its data went out
		assertEquals(3, ends.poll(5, TimeUnit.SECONDS));
		// UsbStandIn collects bulk output as little-endian 16-bit words; & 0xffff reads them
		// unsigned.
		ByteBuffer out = ByteBuffer.wrap(standIn.bulkOutData()).order(ByteOrder.LITTLE_ENDIAN);
		int[] counts = new int[out.capacity() / 2];
		for (int i = 0; i < counts.length; i++)
			counts[i] = out.getShort() & 0xffff;
		// Samples alternate between channels 1 and 2. With 65536 counts over 20 V from -10 V, -10
		// V is 0, 0 V is 32768, and 10 V is 65536 clipped to 65535. Channel 2 adds its offset of
		// 10, so 0, 5 and -5 V give 32778, 49162 and 16394.
		assertArrayEquals(new int[] {0, 32778, 32768, 49162, 65535, 16394}, counts);
		Status status = ao.getStatus();
		assertEquals(0, status.currentStatus);
		assertEquals(3, status.currentCount);
		assertEquals(ErrorInfo.NOERROR, status.errorInfo);
	}

	@Test
	public void aOutScanChecksArgumentsAndRefusesSecondScan() throws Exception {
		AoDevice ao = connect(289).getAoDevice();
		double[][] data = new double[4][100];
		// Channel 4 is past outputs 0 to 3, and a low channel above the high one is refused;
		// BIP5VOLTS is not accepted as an output range.
		assertError(ErrorInfo.BADDACHAN, () -> ao.aOutScan(0, 4, Range.BIP10VOLTS, 100, 1000, NO_OPTIONS, AoUnit.VOLTS, data));
		assertError(ErrorInfo.BADDACHAN, () -> ao.aOutScan(2, 1, Range.BIP10VOLTS, 100, 1000, NO_OPTIONS, AoUnit.VOLTS, data));
		assertError(ErrorInfo.BADRANGE, () -> ao.aOutScan(0, 1, Range.BIP5VOLTS, 100, 1000, NO_OPTIONS, AoUnit.VOLTS, data));
		// A rate of 2e6 is refused for one channel, and 3e5 is refused for channels 0 to 3.
		assertError(ErrorInfo.BADRATE, () -> ao.aOutScan(0, 0, Range.BIP10VOLTS, 100, 2e6, NO_OPTIONS, AoUnit.VOLTS, data));
		assertError(ErrorInfo.BADRATE, () -> ao.aOutScan(0, 3, Range.BIP10VOLTS, 100, 3e5, NO_OPTIONS, AoUnit.VOLTS, data));
		// Asking for SINGLEIO and BLOCKIO together is refused.
		assertError(ErrorInfo.BADOPTION, () -> ao.aOutScan(0, 0, Range.BIP10VOLTS, 100, 1000,
				EnumSet.of(AoScanOption.SINGLEIO, AoScanOption.BLOCKIO), AoUnit.VOLTS, data));
		// Data checks: a null array, fewer rows (1) than channels (2), and 101 samples per channel
		// against rows of 100.
		assertError(ErrorInfo.BADDATARRAY, () -> ao.aOutScan(0, 0, Range.BIP10VOLTS, 100, 1000, NO_OPTIONS, AoUnit.VOLTS, null));
		assertError(ErrorInfo.BADDATARRAYSIZE, () -> ao.aOutScan(0, 1, Range.BIP10VOLTS, 100, 1000, NO_OPTIONS,
				AoUnit.VOLTS, new double[1][100]));
		assertError(ErrorInfo.BADDATARRAYSIZE, () -> ao.aOutScan(0, 0, Range.BIP10VOLTS, 101, 1000, NO_OPTIONS, AoUnit.VOLTS, data));
		// No scan start was sent for any refused call.
		assertNull(standIn.lastSent(AOUTSCAN_START));

		// while the stand-in reports the output as active, the scan runs until it is stopped
		standIn.status |= 0x08;
		// With the active bit set the scan keeps running, so both a second scan and a single-value
		// aOut are refused with ALREADYACTIVE.
		ao.aOutScan(0, 0, Range.BIP10VOLTS, 100, 1000, NO_OPTIONS, AoUnit.COUNTS, data);
		assertError(ErrorInfo.ALREADYACTIVE, () -> ao.aOutScan(0, 0, Range.BIP10VOLTS, 100, 1000, NO_OPTIONS, AoUnit.VOLTS, data));
		assertError(ErrorInfo.ALREADYACTIVE, () -> ao.aOut(0, Range.BIP10VOLTS, AoUnit.VOLTS, 1));
		// stopBackground sends the stop command, after which aOut on channel 3 goes out with the
		// AOUT_26XX code.
		ao.stopBackground();
		assertTrue(standIn.lastSent(AOUTSTOP) != null);
		ao.aOut(3, Range.BIP10VOLTS, AoUnit.COUNTS, 1234);
		assertEquals(1234, standIn.lastSent(AOUT_26XX).value);
	}

	@Test
	public void configuresPortWritesAndReadsOn7204() throws Exception {
		DioDevice dio = connect(240).getDioDevice();
		// Port B is index 1 in the command data, and OUTPUT is sent as direction 0.
		dio.dConfigPort(DigitalPortType.FIRSTPORTB, DigitalDirection.OUTPUT);
		assertArrayEquals(new byte[] {1, 0}, standIn.lastSent(DCONFIGPORT).data);
		dio.dOut(DigitalPortType.FIRSTPORTB, 0x81);
		assertArrayEquals(new byte[] {1, (byte) 0x81}, standIn.lastSent(DPORT).data);

		standIn.setReply(DPORT, new byte[] {0x24, 0x42});	// one byte per port
		// dIn of port B takes the second reply byte, 0x42.
		assertEquals(0x42, dio.dIn(DigitalPortType.FIRSTPORTB));
		assertEquals(1, standIn.lastSent(DPORT).value);
		// 0x42 is binary 0100 0010, so bit 6 is set and bit 0 is clear.
		assertTrue(dio.dBitIn(DigitalPortType.FIRSTPORTB, 6));
		assertFalse(dio.dBitIn(DigitalPortType.FIRSTPORTB, 0));
		dio.dBitOut(DigitalPortType.FIRSTPORTB, 0, true);	// read, modify, write
		// Bit 0 is ORed into the 0x42 just read, giving 0x43, which is written back as a
		// whole-port value.
		assertArrayEquals(new byte[] {1, 0x43}, standIn.lastSent(DPORT).data);

		// port A stays an input port
		assertError(ErrorInfo.WRONGDIGCONFIG, () -> dio.dOut(DigitalPortType.FIRSTPORTA, 1));
		assertError(ErrorInfo.WRONGDIGCONFIG, () -> dio.dBitOut(DigitalPortType.FIRSTPORTA, 0, true));
		assertError(ErrorInfo.BADPORTVALUE, () -> dio.dOut(DigitalPortType.FIRSTPORTB, 256));
		assertError(ErrorInfo.BADPORTTYPE, () -> dio.dIn(DigitalPortType.AUXPORT));
	}

	@Test
	public void bitDirectionsOn7202() throws Exception {
		DioDevice dio = connect(242).getDioDevice();	// one 8-bit port, direction per bit
		assertArrayEquals(new byte[] {(byte) 0xff}, standIn.lastSent(DCONFIGPORT).data);	// all inputs at connect
		// Bit configuration data is the bit number and then the direction, 0 for output; bit
		// writes send the bit number and then the value.
		dio.dConfigBit(DigitalPortType.AUXPORT, 2, DigitalDirection.OUTPUT);
		assertArrayEquals(new byte[] {2, 0}, standIn.lastSent(DCONFIGBIT).data);
		dio.dBitOut(DigitalPortType.AUXPORT, 2, true);
		assertArrayEquals(new byte[] {2, 1}, standIn.lastSent(DBIT).data);
		// The reply 0x04 has only bit 2 set, so it is read both as that bit and as the whole port.
		standIn.setReply(DPORT, new byte[] {0x04});
		assertTrue(dio.dBitIn(DigitalPortType.AUXPORT, 2));
		assertEquals(0x04, dio.dIn(DigitalPortType.AUXPORT));

		// Bit 3 is still an input, and bit 8 is past the 8-bit port for both configuration and
		// reading.
		assertError(ErrorInfo.WRONGDIGCONFIG, () -> dio.dBitOut(DigitalPortType.AUXPORT, 3, true));
		assertError(ErrorInfo.WRONGDIGCONFIG, () -> dio.dOut(DigitalPortType.AUXPORT, 4));	// not every bit is an output
		assertError(ErrorInfo.BADBITNUMBER, () -> dio.dConfigBit(DigitalPortType.AUXPORT, 8, DigitalDirection.OUTPUT));
		assertError(ErrorInfo.BADBITNUMBER, () -> dio.dBitIn(DigitalPortType.AUXPORT, 8));
		// Once the whole port is configured for output, a full-port write is accepted.
		dio.dConfigPort(DigitalPortType.AUXPORT, DigitalDirection.OUTPUT);
		dio.dOut(DigitalPortType.AUXPORT, 0xA5);
		assertArrayEquals(new byte[] {(byte) 0xA5}, standIn.lastSent(DPORT).data);
	}

	@Test
	public void countersReadLoadAndClear() throws Exception {
		CioDevice ctr = connect(289).getCioDevice();	// four 32-bit counters
		// The reply holds four little-endian 32-bit counters; counter 1 at bytes 4 to 7 is set to
		// 0xFFFFFFFE.
		byte[] reply = new byte[16];
		ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).putInt(4, 0xFFFFFFFE);
		standIn.setReply(CTR, reply);
		// Counts are read unsigned into a long: 0xFFFFFFFE is 4294967294, not -2.
		assertEquals(0xFFFFFFFEL, ctr.cIn(1));
		assertEquals(0, ctr.cIn(3));
		ctr.cLoad(2, 0);
		// The command value carries the counter number for both load and clear.
		assertEquals(2, standIn.lastSent(CTR).value);
		ctr.cClear(3);
		assertEquals(3, standIn.lastSent(CTR).value);

		// Counter numbers outside 0 to 3 are refused, as is a load value of 2^32, which needs 33
		// bits; other non-zero values give BADCOUNT.
		assertError(ErrorInfo.BADCOUNTER, () -> ctr.cIn(4));
		assertError(ErrorInfo.BADCOUNTER, () -> ctr.cIn(-1));
		assertError(ErrorInfo.BADCOUNTER, () -> ctr.cLoad(4, 0));
		assertError(ErrorInfo.BADCOUNTER, () -> ctr.cClear(-1));
		assertError(ErrorInfo.BADCOUNTER, () -> ctr.cLoad(0, 1L << 32));
		assertError(ErrorInfo.BADCOUNT, () -> ctr.cLoad(0, 5));	// only 0 can be loaded
	}
}
