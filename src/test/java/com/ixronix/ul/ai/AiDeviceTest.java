/*
 * Exercises analog input on product ids 242 and 240, and calibration on 144 and 280, against a
 * UsbStandIn. It covers single reads, the conversion of raw counts to calibrated counts and volts,
 * finite scans, queues, triggers, and the argument checks that run before any request is sent.
 * connect writes calibration coefficients into the UsbStandIn memory before connecting, and the
 * tests then check converted values or the requests recorded for each command code. Rejected calls
 * are also checked to have sent no AIN or scan-start request. The @After method disconnects the
 * last device connected.
 */
package com.ixronix.ul.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ixronix.ul.AQueueElement;
import com.ixronix.ul.AiCalConfig;
import com.ixronix.ul.AiChanMode;
import com.ixronix.ul.AiDevice;
import com.ixronix.ul.AiScanOption;
import com.ixronix.ul.AiUnit;
import com.ixronix.ul.CalCoef;
import com.ixronix.ul.DaqDevice;
import com.ixronix.ul.DaqDeviceInterface;
import com.ixronix.ul.DaqDeviceManager;
import com.ixronix.ul.DaqEventType;
import com.ixronix.ul.ErrorInfo;
import com.ixronix.ul.Range;
import com.ixronix.ul.Status;
import com.ixronix.ul.TriggerType;
import com.ixronix.ul.ULException;
import com.ixronix.ul.UsbStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Analog input through the public API, against the USB stand-in (USB-7202 and USB-7204). */
@RunWith(RobolectricTestRunner.class)
public class AiDeviceTest {
	// command codes of Ai_Usb7000/7202
	private static final int AIN = 0x10, AINSCAN_START = 0x11, LOAD_QUEUE = 0x13, SETTRIG = 0x42;
	private static final AiChanMode SE = AiChanMode.SINGLE_ENDED, DIFF = AiChanMode.DIFFERENTIAL;
	private static final EnumSet<AiScanOption> NO_OPTIONS = EnumSet.noneOf(AiScanOption.class);
	/**
	 * Volts per count at 16 bits: a 20 V span for ±10 V and a 4 V span for ±2 V, each over 65536
	 * codes.
	 */
	private static final double LSB_10V = 20.0 / 65536, LSB_2V = 4.0 / 65536;

	private UsbStandIn standIn;
	private DaqDevice dev;

	/**
	 * Attaches the device; on the 7202 channel 3 gets slope 1 / offset 16 at BIP10VOLTS
	 * (coefficient 3) and slope 1.25 / offset -8192 at BIP2VOLTS (coefficient 8 * 2 + 3).
	 */
	private AiDevice connect(int productId) throws ULException {
		standIn = UsbStandIn.attach(productId);
		// Each coefficient takes 8 bytes from 0xb0, a little-endian float slope followed by a
		// float offset, so coefficient k starts at 0xb0 + 8k.
		ByteBuffer image = ByteBuffer.wrap(standIn.memory).order(ByteOrder.LITTLE_ENDIAN);
		image.putFloat(0xb0 + 8 * 3, 1f).putFloat(0xb4 + 8 * 3, 16f);
		image.putFloat(0xb0 + 8 * 19, 1.25f).putFloat(0xb4 + 8 * 19, -8192f);
		// The memory is written before connect because the device reads its coefficients while
		// connecting; the first inventory entry is the one used.
		dev = DaqDeviceManager.createDaqDevice(RuntimeEnvironment.getApplication(), DaqDeviceManager
				.getDaqDeviceInventory(RuntimeEnvironment.getApplication(), DaqDeviceInterface.USB).get(0));
		dev.connect();
		return dev.getAiDevice();
	}

	@After
	public void disconnect() {
		// dev is still null when a test fails before creating its device.
		if (dev != null)
			dev.disconnect();
	}

	private static void assertError(ErrorInfo expected, ThrowingRunnable call) {
		assertEquals(expected, assertThrows(ULException.class, call).getErrorInfo());
	}

	private void replyRaw(int raw) {
		// The raw AIN reply is two bytes, low byte first.
		standIn.setReply(AIN, new byte[] {(byte) raw, (byte) (raw >> 8)});
	}

	private static AQueueElement q(int channel, AiChanMode mode, Range range) {
		return new AQueueElement(channel, mode, range);
	}

	@Test
	public void aInReadsVoltsAndCountsWithCoefficientsReadAtConnect() throws Exception {
		AiDevice ai = connect(242);
		replyRaw(0x8000);
		// The count is the raw value times slope 1 plus offset 16: 0x8000 = 32768 gives 32784. In
		// volts that is 32784 × LSB_10V − 10, which leaves 16 × LSB_10V.
		assertEquals(32784, ai.aIn(3, SE, Range.BIP10VOLTS, AiUnit.COUNTS), 0);
		assertEquals(16 * LSB_10V, ai.aIn(3, SE, Range.BIP10VOLTS, AiUnit.VOLTS), 1e-12);
		assertEquals(3, standIn.lastSent(AIN).value);	// channel 3, range code 0
	}

	@Test
	public void rawCountToVoltsAtTwoRangesAndClipping() throws Exception {
		AiDevice ai = connect(242);
		replyRaw(40000);
		// 40000 × 1.25 − 8192 = 41808 counts, times LSB_2V and shifted down 2 V for the bipolar
		// range.
		assertEquals((40000 * 1.25 - 8192) * LSB_2V - 2, ai.aIn(3, SE, Range.BIP2VOLTS, AiUnit.VOLTS), 1e-12);
		assertEquals(0x0303, standIn.lastSent(AIN).value);	// range code 3 in the high byte

		// calibrated counts are clipped to 0..65535
		replyRaw(65530);
		// 65530 + 16 = 65546 is clipped to 65535, and 1000 × 1.25 − 8192 = −6942 is clipped to 0.
		assertEquals(65535, ai.aIn(3, SE, Range.BIP10VOLTS, AiUnit.COUNTS), 0);
		replyRaw(1000);
		assertEquals(0, ai.aIn(3, SE, Range.BIP2VOLTS, AiUnit.COUNTS), 0);
	}

	@Test
	public void calibrationInfoThroughAiConfig() throws Exception {
		AiCalConfig cal = connect(242).getConfig().getCalConfig();
		CalCoef coef = cal.getCalCoef(3, SE, Range.BIP2VOLTS, AiUnit.COUNTS);
		assertEquals(1.25, coef.slope, 0);
		assertEquals(-8192, coef.offset, 0);
		// The offset in volts is the offset in counts times the volts per count of the range:
		// −8192 × LSB_2V.
		assertEquals(-8192 * LSB_2V, cal.getCalCoef(3, SE, Range.BIP2VOLTS, AiUnit.VOLTS).offset, 1e-12);
		// The deprecated Date constructor counts years from 1900 and months from 0.
		assertEquals(new Date(124, 4, 17, 10, 20, 30), cal.getCalDate());	// UsbStandIn.CAL_DATE

		// BIP20VOLTS is not a range of this device, so no coefficient is found for it.
		assertError(ErrorInfo.BADRANGE, () -> cal.getCalCoef(0, SE, Range.BIP20VOLTS, AiUnit.COUNTS));
		dev.disconnect();
		// Once disconnected, the calibration date can no longer be read and getCalDate throws
		// DEVNOTCONNECTED.
		assertError(ErrorInfo.DEVNOTCONNECTED, cal::getCalDate);
	}

	@Test
	public void finiteTwoChannelScanFillsDataAndStops() throws Exception {
		AiDevice ai = connect(242);
		double[][] data = new double[2][100];
		// The little-endian start payload holds the low and high channel in bytes 0 and 1, the
		// sample count as an int at 2 and the divisor as a short at 7.
		assertEquals(10000, ai.aInScan(2, 3, SE, Range.BIP10VOLTS, 100, 10000, NO_OPTIONS, AiUnit.VOLTS, data), 0);
		ByteBuffer cfg = ByteBuffer.wrap(standIn.lastSent(AINSCAN_START).data).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(2, cfg.get(0));
		assertEquals(3, cfg.get(1));
		assertEquals(100, cfg.getInt(2));
		assertEquals(999, cfg.getShort(7));	// 10 MHz / 10000 - 1

		Status status = ai.getStatus();
		// Busy-polls for up to five seconds while currentStatus is 1.
		for (long end = System.currentTimeMillis() + 5000; status.currentStatus == 1 && System.currentTimeMillis() < end; )
			status = ai.getStatus();
		assertEquals(0, status.currentStatus);
		assertEquals(100, status.currentCount);
		assertEquals(ErrorInfo.NOERROR, status.errorInfo);
		// the stand-in sends a ramp: channel 2 gets the even counts, channel 3 the odd ones (+16)
		for (int i = 0; i < 100; i++) {
			// Channel 2's expected counts carry no offset, while channel 3's carry the +16 written
			// at connect.
			assertEquals(2 * i * LSB_10V - 10, data[0][i], 1e-9);
			assertEquals((2 * i + 1 + 16) * LSB_10V - 10, data[1][i], 1e-9);
		}

		// the module stays busy until stopBackground
		assertError(ErrorInfo.ALREADYACTIVE, () -> ai.aInScan(0, 0, SE, Range.BIP10VOLTS, 100, 1000, NO_OPTIONS, AiUnit.VOLTS, data));
		ai.stopBackground();
		assertFalse(standIn.isScanRunning());
		assertEquals(0, ai.getStatus().currentStatus);
		// A new scan starts once stopBackground has run, writing one channel of 10 samples into
		// the larger array.
		ai.aInScan(0, 0, SE, Range.BIP10VOLTS, 10, 1000, NO_OPTIONS, AiUnit.COUNTS, data);
		ai.stopBackground();
	}

	@Test
	public void dataAvailableEventsOnALaterScanOfTheConnection() throws Exception {
		AiDevice ai = connect(242);
		LinkedBlockingQueue<Object> counts = new LinkedBlockingQueue<>();
		// Events are asked for every 10 samples, and the listener queues each event's data.
		dev.enableEvent(EnumSet.of(DaqEventType.ON_DATA_AVAILABLE), 10, (d, type, data, err) -> counts.add(data));
		for (int samples : new int[] {30, 200}) {
			// Clearing drops events left from the earlier scan, so the poll sees only this scan's.
			counts.clear();
			ai.aInScan(0, 0, SE, Range.BIP10VOLTS, samples, 50000, NO_OPTIONS, AiUnit.COUNTS, new double[1][samples]);
			assertEquals(samples, counts.poll(5, TimeUnit.SECONDS));	// one transfer at this rate
			ai.stopBackground();
		}
	}

	@Test
	public void aInAndQueueModeChecks() throws Exception {
		AiDevice ai = connect(240);	// USB-7204: 8 single-ended (BIP10VOLTS only) or 4 differential channels
		// Channels 8 and −1 in single-ended mode and channel 4 in differential mode are out of
		// range. A null mode, a single-ended range other than BIP10VOLTS and a null range each
		// fail on their own. The unit is checked with a valid differential BIP5VOLTS, so only the
		// null unit is wrong.
		assertError(ErrorInfo.BADADCHAN, () -> ai.aIn(8, SE, Range.BIP10VOLTS, AiUnit.VOLTS));
		assertError(ErrorInfo.BADADCHAN, () -> ai.aIn(-1, SE, Range.BIP10VOLTS, AiUnit.VOLTS));
		assertError(ErrorInfo.BADADCHAN, () -> ai.aIn(4, DIFF, Range.BIP10VOLTS, AiUnit.VOLTS));
		assertError(ErrorInfo.BADCHANMODE, () -> ai.aIn(0, null, Range.BIP10VOLTS, AiUnit.VOLTS));
		assertError(ErrorInfo.BADRANGE, () -> ai.aIn(0, SE, Range.BIP5VOLTS, AiUnit.VOLTS));
		assertError(ErrorInfo.BADRANGE, () -> ai.aIn(0, DIFF, null, AiUnit.VOLTS));
		assertError(ErrorInfo.BADUNIT, () -> ai.aIn(0, DIFF, Range.BIP5VOLTS, null));
		// No rejected call sent an AIN request.
		assertNull(standIn.lastSent(AIN));

		// queue entries share one mode and stay below that mode's channel count
		assertError(ErrorInfo.MIXEDCHANMODE, () -> ai.aLoadQueue(new AQueueElement[] {q(0, DIFF, Range.BIP5VOLTS), q(1, SE, Range.BIP10VOLTS)}));
		assertError(ErrorInfo.BADADCHAN, () -> ai.aLoadQueue(new AQueueElement[] {q(4, DIFF, Range.BIP5VOLTS)}));
	}

	@Test
	public void aInScanChecksArgumentsBeforeStarting() throws Exception {
		AiDevice ai = connect(242);	// 8 channels, 50 kS/s per channel, 100 kS/s in all
		double[][] data = new double[3][100];
		// Channel 8 is past 0–7, and low channel 2 is above high channel 1. DIFF is refused on
		// this device, and BIP20VOLTS is not one of its ranges.
		assertError(ErrorInfo.BADADCHAN, () -> ai.aInScan(0, 8, SE, Range.BIP10VOLTS, 100, 1000, NO_OPTIONS, AiUnit.VOLTS, data));
		assertError(ErrorInfo.BADADCHAN, () -> ai.aInScan(2, 1, SE, Range.BIP10VOLTS, 100, 1000, NO_OPTIONS, AiUnit.VOLTS, data));
		assertError(ErrorInfo.BADCHANMODE, () -> ai.aInScan(0, 1, DIFF, Range.BIP10VOLTS, 100, 1000, NO_OPTIONS, AiUnit.VOLTS, data));
		assertError(ErrorInfo.BADRANGE, () -> ai.aInScan(0, 1, SE, Range.BIP20VOLTS, 100, 1000, NO_OPTIONS, AiUnit.VOLTS, data));
		// 50001 exceeds 50 kS/s per channel. 40000 on three channels is 120000 in all, above 100
		// kS/s. 0.5 is rejected as well.
		assertError(ErrorInfo.BADRATE, () -> ai.aInScan(0, 0, SE, Range.BIP10VOLTS, 100, 50001, NO_OPTIONS, AiUnit.VOLTS, data));
		assertError(ErrorInfo.BADRATE, () -> ai.aInScan(0, 2, SE, Range.BIP10VOLTS, 100, 40000, NO_OPTIONS, AiUnit.VOLTS, data));
		assertError(ErrorInfo.BADRATE, () -> ai.aInScan(0, 0, SE, Range.BIP10VOLTS, 100, 0.5, NO_OPTIONS, AiUnit.VOLTS, data));
		// Channels 0–3 need four rows but data has three, and 101 samples need 101 columns but
		// each row holds 100.
		assertError(ErrorInfo.BADDATARRAY, () -> ai.aInScan(0, 0, SE, Range.BIP10VOLTS, 100, 1000, NO_OPTIONS, AiUnit.VOLTS, null));
		assertError(ErrorInfo.BADDATARRAYSIZE, () -> ai.aInScan(0, 3, SE, Range.BIP10VOLTS, 100, 1000, NO_OPTIONS, AiUnit.VOLTS, data));
		assertError(ErrorInfo.BADDATARRAYSIZE, () -> ai.aInScan(0, 1, SE, Range.BIP10VOLTS, 101, 1000, NO_OPTIONS, AiUnit.VOLTS, data));
		// SINGLEIO and BLOCKIO together, or RETRIGGER alone, are refused.
		assertError(ErrorInfo.BADOPTION, () -> ai.aInScan(0, 0, SE, Range.BIP10VOLTS, 100, 1000,
				EnumSet.of(AiScanOption.SINGLEIO, AiScanOption.BLOCKIO), AiUnit.VOLTS, data));
		assertError(ErrorInfo.BADOPTION, () -> ai.aInScan(0, 0, SE, Range.BIP10VOLTS, 100, 1000,
				EnumSet.of(AiScanOption.RETRIGGER), AiUnit.VOLTS, data));
		// the internal pacer output and an external clock share one option bit
		ai.getConfig().enableInternalPacerOutput(true);
		assertError(ErrorInfo.BADOPTION, () -> ai.aInScan(0, 0, SE, Range.BIP10VOLTS, 100, 1000,
				EnumSet.of(AiScanOption.EXTCLOCK), AiUnit.VOLTS, data));
		// No rejected call started a scan.
		assertNull(standIn.lastSent(AINSCAN_START));
	}

	@Test
	public void queueChecksAndUse() throws Exception {
		AiDevice ai = connect(242);	// queue: up to 8 single-ended channels, ascending without gaps
		AQueueElement[] nine = new AQueueElement[9];
		for (int i = 0; i < 9; i++)
			nine[i] = q(i % 8, SE, Range.BIP10VOLTS);
		// Nine entries exceed the eight the queue takes, even though channel 0 appears twice.
		assertError(ErrorInfo.BADQUEUESIZE, () -> ai.aLoadQueue(nine));
		// Channels 1 and 3 leave a gap, 8 is out of range, and a null entry counts as a bad
		// channel.
		assertError(ErrorInfo.BADADCHAN, () -> ai.aLoadQueue(new AQueueElement[] {q(1, SE, Range.BIP5VOLTS), q(3, SE, Range.BIP5VOLTS)}));
		assertError(ErrorInfo.BADADCHAN, () -> ai.aLoadQueue(new AQueueElement[] {q(8, SE, Range.BIP5VOLTS)}));
		assertError(ErrorInfo.BADADCHAN, () -> ai.aLoadQueue(new AQueueElement[] {q(0, SE, Range.BIP5VOLTS), null}));
		assertError(ErrorInfo.BADCHANMODE, () -> ai.aLoadQueue(new AQueueElement[] {q(0, DIFF, Range.BIP5VOLTS)}));
		assertError(ErrorInfo.BADRANGE, () -> ai.aLoadQueue(new AQueueElement[] {q(0, SE, Range.BIP20VOLTS)}));

		// a loaded queue replaces the channel span, ranges and row count of the scan
		ai.aLoadQueue(new AQueueElement[] {q(4, SE, Range.BIP5VOLTS), q(5, SE, Range.BIP1VOLTS)});
		// With the two-entry queue loaded, one data row is too few even though the span 0..0 asks
		// for one channel.
		assertError(ErrorInfo.BADDATARRAYSIZE, () -> ai.aInScan(0, 0, SE, Range.BIP10VOLTS, 10, 1000, NO_OPTIONS,
				AiUnit.COUNTS, new double[1][10]));
		// Channels 7 then 6 descend, so this load fails.
		assertError(ErrorInfo.BADADCHAN, () -> ai.aLoadQueue(new AQueueElement[] {q(7, SE, Range.BIP5VOLTS), q(6, SE, Range.BIP5VOLTS)}));	// keeps the queue
		ai.aInScan(0, 0, SE, Range.BIP10VOLTS, 10, 1000, NO_OPTIONS, AiUnit.COUNTS, new double[2][10]);
		// The queue payload holds a range code per channel index: channel 4 gets code 1 for
		// BIP5VOLTS and channel 5 gets code 5 for BIP1VOLTS. The scan's channel bytes become 4 and
		// 5 instead of the requested 0 and 0.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 5, 0, 0}, standIn.lastSent(LOAD_QUEUE).data);
		assertArrayEquals(new byte[] {4, 5}, Arrays.copyOf(standIn.lastSent(AINSCAN_START).data, 2));
		ai.stopBackground();

		// an empty queue turns it off
		ai.aLoadQueue(new AQueueElement[0]);
		ai.aInScan(1, 1, SE, Range.BIP2VOLTS, 10, 1000, NO_OPTIONS, AiUnit.COUNTS, new double[1][10]);
		// With the queue off, the scan's own range applies: channel 1 gets code 3, the BIP2VOLTS
		// code also seen in the AIN value 0x0303.
		assertArrayEquals(new byte[] {0, 3, 0, 0, 0, 0, 0, 0}, standIn.lastSent(LOAD_QUEUE).data);
		ai.stopBackground();
	}

	@Test
	public void triggerChecksAndExternalTriggerScan() throws Exception {
		AiDevice ai = connect(242);	// edge triggers only
		// TRIG_HIGH is not an edge and null is no type, so both give BADTRIGTYPE. The count
		// 0x80000000, one past Integer.MAX_VALUE, gives BADCOUNT.
		assertError(ErrorInfo.BADTRIGTYPE, () -> ai.setTrigger(TriggerType.TRIG_HIGH, 0, 0, 0, null, 0));
		assertError(ErrorInfo.BADTRIGTYPE, () -> ai.setTrigger(null, 0, 0, 0, null, 0));
		assertError(ErrorInfo.BADCOUNT, () -> ai.setTrigger(TriggerType.TRIG_POS_EDGE, 0, 0, 0, null, 0x80000000L));

		ai.setTrigger(TriggerType.TRIG_NEG_EDGE, 0, 0, 0, null, 0);
		// The trigger setting goes out with the scan. Bit 0x08 of byte 9 of the start payload
		// marks the external trigger.
		ai.aInScan(0, 0, SE, Range.BIP10VOLTS, 10, 1000, EnumSet.of(AiScanOption.EXTTRIGGER), AiUnit.COUNTS, new double[1][10]);
		assertArrayEquals(new byte[] {0}, standIn.lastSent(SETTRIG).data);	// falling edge
		assertEquals(0x08, standIn.lastSent(AINSCAN_START).data[9] & 0x08);
		ai.stopBackground();
	}

	@Test
	public void calibrateOnTcReportsFailedReports() throws Exception {
		AiCalConfig cal = connect(144).getConfig().getCalConfig();	// USB-TC: calibrate 0x4B, then status polls 0x44
		// A failing calibrate command, and then a failing status poll alone, each come back as
		// DEADDEV.
		standIn.setFailing(0x4B, true);
		assertError(ErrorInfo.DEADDEV, cal::calibrate);
		standIn.setFailing(0x4B, false);
		standIn.setFailing(0x44, true);
		assertError(ErrorInfo.DEADDEV, cal::calibrate);
	}

	@Test
	public void calibrationOn26xxEndsInInputMode() throws Exception {
		AiDevice ai = connect(280);	// BIP10VOLTS only: references 0 V (source 0), -5 V and 5 V (sources 7, 8)
		// The −5 V and 5 V reference values are written to memory at 0x7544 and 0x7548 before
		// calibrate runs.
		ByteBuffer.wrap(standIn.memory).order(ByteOrder.LITTLE_ENDIAN).putFloat(0x7544, -5f).putFloat(0x7548, 5f);
		// Each source reads 100 counts above its ideal code on a 16-bit ±10 V range: 32768 for 0
		// V, 16384 for −5 V and 49152 for 5 V.
		standIn.calSourceCounts[0] = 32868;
		standIn.calSourceCounts[7] = 16484;
		standIn.calSourceCounts[8] = 49252;
		ai.getConfig().getCalConfig().calibrate();
		// A later single read has to send configuration value 0, which shows that calibration left
		// the device in input mode.
		ai.aIn(0, SE, Range.BIP10VOLTS, AiUnit.COUNTS);
		assertEquals(0, standIn.lastSent(0x14).value);	// AINCONFIG without calibration mode
	}
}
