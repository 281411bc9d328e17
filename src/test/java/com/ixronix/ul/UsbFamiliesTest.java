/*
 * Drives the other USB device families through the public AiDevice and DioDevice interfaces,
 * against a UsbStandIn attached for one product id at a time. Each test connects the inventory
 * entry of that product, feeds canned replies with setReply and checks the returned values. It
 * also checks the payload, value and index of the latest request recorded for a command code.
 * Every connected device is kept in devices so the @After method disconnects each one, including
 * the several connected in a single test.
 */
package com.ixronix.ul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The remaining USB device families through the public API, against the USB stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UsbFamiliesTest {
	/**
	 * Command codes of the analog single read and of the analog configuration payload, used by the
	 * first two tests.
	 */
	private static final int AIN = 0x10, AINCONFIG = 0x14;
	private static final AiChanMode SE = AiChanMode.SINGLE_ENDED, DIFF = AiChanMode.DIFFERENTIAL;
	private final Context context = RuntimeEnvironment.getApplication();
	private final ArrayList<DaqDevice> devices = new ArrayList<>();
	private UsbStandIn standIn;

	/** Attaches a stand-in of the product and connects the device the inventory lists for it. */
	private DaqDevice connect(int productId) throws ULException {
		// The field is reassigned on each call, so after several connects setReply and lastSent
		// act on the newest device only.
		standIn = UsbStandIn.attach(productId);
		for (DaqDeviceDescriptor descriptor : DaqDeviceManager.getDaqDeviceInventory(context, DaqDeviceInterface.USB)) {
			// Several products can be attached within one test, so the entry is matched by the
			// attached device's name rather than taken first.
			if (descriptor.devString.equals(standIn.usbDevice.getDeviceName())) {
				DaqDevice dev = DaqDeviceManager.createDaqDevice(context, descriptor);
				devices.add(dev);
				dev.connect();
				return dev;
			}
		}
		// Fails the test when no inventory entry carries the attached device's name.
		throw new AssertionError("not listed: " + productId);
	}

	@After
	public void disconnect() {
		for (DaqDevice dev : devices)
			dev.disconnect();
	}

	/**
	 * Packs each int as a little-endian 16-bit value, keeping its low 16 bits: le(0x1234, 0x5678)
	 * gives the bytes 34 12 78 56.
	 */
	private static byte[] le(int... shorts) {
		ByteBuffer buf = ByteBuffer.allocate(2 * shorts.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int s : shorts)
			buf.putShort((short) s);
		return buf.array();
	}

	@Test
	public void aInOnEachFamily() throws Exception {
		// Column 8 is null or a pair: a byte index in the last AINCONFIG payload and the value
		// expected there. The volts follow from the raw reply. 3072 of 4096 codes over the 4 V
		// span of BIP2VOLTS, less 2 V, gives 1.0. 16384 of 65536 over the 2 V span of BIP1VOLTS,
		// less 1 V, gives -0.5.
		Object[][] rows = { // product, channel, mode, range, raw reply, volts, AIN value and index, AINCONFIG byte at
				{232, 1, DIFF, Range.BIP2VOLTS, 3072, 1.0, 0x101, 5, null},	// 12 bits, mode in the high byte
				{234, 4, SE, Range.BIP2VOLTS, 49152, 1.0, 4, 3, null},	// 16 bits, range code in the index
				{275, 7, SE, Range.BIP10VOLTS, 3072, 5.0, 7, 0, null},
				{272, 2, DIFF, Range.BIP1VOLTS, 16384, -0.5, 2, 0, new int[] {0, 0x72}},	// scan list entry first
				{196, 5, SE, Range.UNI10VOLTS, 0xF000, 5.0, 5, 0, new int[] {6, 3}}};	// FPGA device, 13 bits
		for (Object[] row : rows) {
			AiDevice ai = connect((Integer) row[0]).getAiDevice();
			// The canned reply is set before aIn so the single read answers with the row's raw
			// count.
			standIn.setReply(AIN, le((Integer) row[4]));
			// For product 196 the expected 5.0 matches the low 13 bits of 0xF000, which are 0x1000
			// = 4096, half of 8192 codes over the 10 V span.
			assertEquals("product " + row[0], (Double) row[5], ai.aIn((Integer) row[1], (AiChanMode) row[2], (Range) row[3], AiUnit.VOLTS), 1e-9);
			assertEquals(row[6], standIn.lastSent(AIN).value);
			assertEquals(row[7], standIn.lastSent(AIN).index);
			if (row[8] != null)
				assertEquals(((int[]) row[8])[1], standIn.lastSent(AINCONFIG).data[((int[]) row[8])[0]]);
		}
	}

	@Test
	public void aInOn1208hsConfiguresAChangedModeWithTheSameRangeCode() throws Exception {
		AiDevice ai = connect(196).getAiDevice();	// connecting sets all slots differential, ±10 V (code 1)
		ai.aIn(1, SE, Range.BIP5VOLTS, AiUnit.COUNTS);	// single-ended ±5 V is code 1 as well
		// After a change of mode alone, the resent payload has 0 in its first byte and range code
		// 1 in the other eight.
		assertArrayEquals(new byte[] {0, 1, 1, 1, 1, 1, 1, 1, 1}, standIn.lastSent(AINCONFIG).data);
		ai.aIn(1, DIFF, Range.BIP10VOLTS, AiUnit.COUNTS);
		assertEquals(2, standIn.lastSent(AINCONFIG).data[0]);
	}

	@Test
	public void aInScanOnFpgaFamilyFillsDataAndStops() throws Exception {
		AiDevice ai = connect(196).getAiDevice();	// USB-1208HS, 40 MHz pacer clock
		double[][] data = new double[2][50];
		// aInScan returns the rate it set. Two channels at 10000 each make 20000 samples a second
		// in all, which gives the divisor checked below.
		assertEquals(10000, ai.aInScan(0, 1, SE, Range.BIP10VOLTS, 50, 10000, EnumSet.noneOf(AiScanOption.class), AiUnit.COUNTS, data), 0);
		// The little-endian payload of request 0x12 holds the sample count as an int at 0 and the
		// pacer divisor as an int at 8.
		ByteBuffer cfg = ByteBuffer.wrap(standIn.lastSent(0x12).data).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(50, cfg.getInt(0));
		assertEquals(1999, cfg.getInt(8));	// 40 MHz / 20000 - 1
		assertEquals(0x03, cfg.get(12));

		Status status = ai.getStatus();
		// Polls every 10 ms while currentStatus is 1 and gives up after five seconds, so a stuck
		// scan fails the count check instead of hanging.
		for (long end = System.currentTimeMillis() + 5000; status.currentStatus == 1 && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			status = ai.getStatus();
		}
		assertEquals(50, status.currentCount);
		for (int i = 0; i < 50; i++)	// the stand-in's ramp, channels interleaved
			assertArrayEquals(new double[] {2 * i, 2 * i + 1}, new double[] {data[0][i], data[1][i]}, 0);
		// The scan stays active until stopBackground, which must also end the UsbStandIn's scan.
		ai.stopBackground();
		assertFalse(standIn.isScanRunning());
	}

	@Test
	public void tInOnTcReadsReportFloat() throws Exception {
		AiDevice ai = connect(144).getAiDevice();	// USB-TC
		byte[] reply = new byte[5];
		// The reply float starts after one byte, little-endian; 23.5 °C is 23.5 × 9 / 5 + 32 =
		// 74.3 °F.
		ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).putFloat(1, 23.5f);
		standIn.setReply(0x18, reply);
		assertEquals(74.3, ai.tIn(3, TempScale.FAHRENHEIT), 1e-6);
		// The request holds the command byte, the channel and a zero byte.
		assertArrayEquals(new byte[] {0x18, 3, 0}, standIn.lastSent(0x18).data);

		// A reply of -8888 comes back as OPENCONNECTION instead of a temperature.
		ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).putFloat(1, -8888f);	// open thermocouple
		standIn.setReply(0x18, reply);
		assertEquals(ErrorInfo.OPENCONNECTION, assertThrows(ULException.class, () -> ai.tIn(3, TempScale.CELSIUS)).getErrorInfo());
		// channels 0-7
		assertEquals(ErrorInfo.BADADCHAN, assertThrows(ULException.class, () -> ai.tIn(8, TempScale.CELSIUS)).getErrorInfo());
		// getChanConfig(8) does not throw here; the channel is checked each time the returned
		// TcConfig is used.
		TcConfig tc = ai.getConfig().getChanConfig(8).getTcConfig();
		assertEquals(ErrorInfo.BADADCHAN, assertThrows(ULException.class, () -> tc.setTcType(TcType.J)).getErrorInfo());
		assertEquals(ErrorInfo.BADADCHAN, assertThrows(ULException.class, tc::getTcType).getErrorInfo());
	}

	@Test
	public void dOutAndDInOn1208lsReports() throws Exception {
		DioDevice dio = connect(122).getDioDevice();	// USB-1208LS: [cmd, 1, value] in 9-byte reports
		// The third byte of the report holds the direction: 0 for OUTPUT and 1 for INPUT.
		dio.dConfigPort(DigitalPortType.FIRSTPORTA, DigitalDirection.OUTPUT);
		assertArrayEquals(new byte[] {13, 1, 0, 0, 0, 0, 0, 0, 0}, standIn.lastSent(13).data);
		// 0x1A5 goes out as its low byte, 0xA5.
		dio.dOut(DigitalPortType.FIRSTPORTA, 0x1A5);
		assertArrayEquals(new byte[] {1, 1, (byte) 0xA5, 0, 0, 0, 0, 0, 0}, standIn.lastSent(1).data);
		dio.dConfigPort(DigitalPortType.FIRSTPORTA, DigitalDirection.INPUT);
		assertArrayEquals(new byte[] {13, 1, 1, 0, 0, 0, 0, 0, 0}, standIn.lastSent(13).data);
		// The reply to code 0 gives dIn its one-byte reading.
		standIn.setReply(0, new byte[] {0x3C});
		assertEquals(0x3C, dio.dIn(DigitalPortType.FIRSTPORTA));
		assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 0}, standIn.lastSent(0).data);
	}

	@Test
	public void dOutAndDInOnTcAuxPort() throws Exception {
		DioDevice dio = connect(144).getDioDevice();	// HID auxiliary port of the USB-TC
		// These reports are two bytes, command then value. Configuring the port as an output sends
		// value 0, dOut sends the port value, and dIn takes the second byte of a reply that starts
		// with 3.
		dio.dConfigPort(DigitalPortType.AUXPORT, DigitalDirection.OUTPUT);
		assertArrayEquals(new byte[] {1, 0}, standIn.lastSent(1).data);
		dio.dOut(DigitalPortType.AUXPORT, 0x5A);
		assertArrayEquals(new byte[] {4, 0x5A}, standIn.lastSent(4).data);
		standIn.setReply(3, new byte[] {3, (byte) 0x81});
		assertEquals(0x81, dio.dIn(DigitalPortType.AUXPORT));
	}

	@Test
	public void dOutAndDInOnDio32hs() throws Exception {
		DioDevice dio = connect(307).getDioDevice();	// two 16-bit ports
		dio.dConfigPort(DigitalPortType.AUXPORT1, DigitalDirection.OUTPUT);
		dio.dOut(DigitalPortType.AUXPORT1, 0xBEEF);
		// The index names port 1. The 4-byte little-endian payload puts port 1's 16 bits in its
		// upper half, so 0xBEEF becomes 00 00 EF BE.
		assertEquals(1, standIn.lastSent(2).index);
		assertArrayEquals(new byte[] {0, 0, (byte) 0xEF, (byte) 0xBE}, standIn.lastSent(2).data);
		// The reply carries both ports' words, and port 1 reads the second one, 0x5678.
		standIn.setReply(1, le(0x1234, 0x5678));
		assertEquals(0x5678, dio.dIn(DigitalPortType.AUXPORT1));
		assertEquals(ErrorInfo.WRONGDIGCONFIG, assertThrows(ULException.class,
				() -> dio.dOut(DigitalPortType.AUXPORT0, 1)).getErrorInfo());	// still an input port
	}

	@Test
	public void dOutScanOnDio32hsSendsInterleavedSamples() throws Exception {
		DaqDevice dev = connect(307);
		DioDevice dio = dev.getDioDevice();
		// Both ports are set to outputs before the two-port output scan.
		dio.dConfigPort(DigitalPortType.AUXPORT0, DigitalDirection.OUTPUT);
		dio.dConfigPort(DigitalPortType.AUXPORT1, DigitalDirection.OUTPUT);
		LinkedBlockingQueue<Object> ends = new LinkedBlockingQueue<>();
		// The listener queues the sample count for an end event and the event type for an error
		// event, so an error that arrived first would be polled instead of 3.
		dev.enableEvent(EnumSet.of(DaqEventType.ON_END_OF_OUTPUT_SCAN, DaqEventType.ON_OUTPUT_SCAN_ERROR), 0,
				(d, type, data, err) -> ends.add(type == DaqEventType.ON_END_OF_OUTPUT_SCAN ? data : type));

		// dOutScan returns the rate it set. Each row holds one port's samples, and the bulk data
		// interleaves them sample by sample: 1, 0x8001, 2, 0xFFFF, 3, 0.
		assertEquals(1000, dio.dOutScan(DigitalPortType.AUXPORT0, DigitalPortType.AUXPORT1, 3, 1000,
				EnumSet.noneOf(DioScanOption.class), new long[][] {{1, 2, 3}, {0x8001, 0xFFFF, 0}}), 0);
		// The payload of request 0x24 holds the port mask in byte 0, the sample count as an int at
		// 1 and the pacer divisor as an int at 9.
		ByteBuffer cfg = ByteBuffer.wrap(standIn.lastSent(0x24).data).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0x03, cfg.get(0));	// both ports
		assertEquals(3, cfg.getInt(1));
		assertEquals(99999, cfg.getInt(9));	// 100 MHz / 1000 - 1

		// the stand-in reports the output as inactive, so the scan ends after its data went out, with
		// no scan-error event before
		assertEquals(3, ends.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(le(1, 0x8001, 2, 0xFFFF, 3, 0), standIn.bulkOutData());
	}

	@Test
	public void digitalScansOnDio32hsTakeExternalClockAndPatternTrigger() throws Exception {
		DioDevice dio = connect(307).getDioDevice();
		BitSet bit0 = BitSet.valueOf(new byte[] {1});
		// Mask and pattern both hold bit 0 only, on port 1.
		dio.setTrigger(TriggerType.TRIG_PATTERN_BELOW, DigitalPortType.AUXPORT1, bit0, bit0, 0);
		// an external clock is not held to the pacer's 8 MHz, in either direction
		dio.dInScan(DigitalPortType.AUXPORT0, DigitalPortType.AUXPORT1, 24, 16e6,
				EnumSet.of(DioScanOption.EXTCLOCK, DioScanOption.EXTTRIGGER), new long[2][24]);
		assertEquals(0x07, standIn.lastSent(0x44).data[4]);	// port 1 in bit 0, type 3 left of it
		// The input scan is stopped before the output scan is set up. Port 0 is then made an
		// output, since the output scan writes it alone. The test passes when none of these calls
		// throws.
		dio.stopBackground(ScanDirection.INPUT);
		dio.dConfigPort(DigitalPortType.AUXPORT0, DigitalDirection.OUTPUT);
		dio.dOutScan(DigitalPortType.AUXPORT0, DigitalPortType.AUXPORT0, 2, 16e6, EnumSet.of(DioScanOption.EXTCLOCK),
				new long[1][2]);
		dio.stopBackground(ScanDirection.OUTPUT);
	}

	@Test
	public void batteryVoltageOnBth1208lsOverUsb() throws Exception {
		AiDevice ai = connect(282).getAiDevice();	// channel 128 is the battery, in millivolts
		// The reply is 3300 millivolts as a little-endian 16-bit value, which aIn gives as 3.3 V.
		standIn.setReply(0x48, le(3300));
		assertEquals(3.3, ai.aIn(128, SE, Range.BIP10VOLTS, AiUnit.VOLTS), 1e-9);
	}

	@Test
	public void dBitOutOnBth1208lsOverUsbKeepsLatchedOutputs() throws Exception {
		DioDevice dio = connect(282).getDioDevice();
		standIn.setReply(2, new byte[] {0x05});	// the output latch; the pins read 0
		// Setting bit 7 over the latched 0x05 gives 0x05 | 0x80 = 0x85. Working from the pins,
		// which read 0, would give 0x80 and lose bits 0 and 2.
		dio.dBitOut(DigitalPortType.AUXPORT, 7, true);
		assertEquals(0x85, standIn.lastSent(2).value);
	}

	@Test
	public void bluetoothConnectionAlarmOnBth1208lsOverUsb() throws Exception {
		DioDevice dio = connect(282).getDioDevice();
		DoAlarmSettings settings = new DoAlarmSettings();
		settings.normalStateOutput = BitSet.valueOf(new byte[] {0x05});
		settings.alarmStateOutput = BitSet.valueOf(new byte[] {(byte) 0x80});
		dio.enableAlarm(DigitalPortType.AUXPORT, AlarmType.BLUETOOTH_CONNECTION, settings);
		// The first three settings bytes are 1, then the normal-state output 0x05 and the
		// alarm-state output 0x80.
		assertArrayEquals(new byte[] {1, 0x05, (byte) 0x80}, Arrays.copyOf(standIn.settings, 3));
		assertTrue(dio.isAlarmEnabled(DigitalPortType.AUXPORT, AlarmType.BLUETOOTH_CONNECTION));

		dio.disableAlarm(DigitalPortType.AUXPORT, AlarmType.BLUETOOTH_CONNECTION);	// keeps the outputs
		assertFalse(dio.isAlarmEnabled(DigitalPortType.AUXPORT, AlarmType.BLUETOOTH_CONNECTION));
		// The outputs read back after disableAlarm equal the ones set before.
		DoAlarmSettings stored = dio.getAlarmSettings(DigitalPortType.AUXPORT, AlarmType.BLUETOOTH_CONNECTION);
		assertEquals(settings.normalStateOutput, stored.normalStateOutput);
		assertEquals(settings.alarmStateOutput, stored.alarmStateOutput);
		// the settings memory is its own address space: the calibration slope at address 0 stays
		assertEquals(1f, ByteBuffer.wrap(standIn.memory).order(ByteOrder.LITTLE_ENDIAN).getFloat(0), 0);
	}
}
