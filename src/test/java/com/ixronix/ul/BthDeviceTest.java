/*
 * Exercises the Bluetooth path end to end against BthStandIn, whose shadow classes named in
 * @Config replace the platform's Bluetooth device and socket classes. setUp() pairs two devices
 * before each test. connect() takes the first Bluetooth inventory entry, builds and connects it,
 * and hands back its analog input. Tests then drive analog input, scans, the counter and the LED
 * through the public API, while steering BthStandIn to set inputs, pulse the counter, restart or
 * stall the link. mDev is shared between connect() and tearDown(), which releases it after each
 * test. Background scans are followed by waitForIdle() and then stopBackground().
 */
package com.ixronix.ul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The BTH-1208LS over Bluetooth against BthStandIn, paired with the default adapter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BthStandIn.ShadowDevice.class, BthStandIn.ShadowSocket.class })
public class BthDeviceTest {

	// MAC-style unique id of the data device; the inventory descriptor's uniqueId must equal it.
	private static final String ADDRESS = "00:11:22:33:44:55";

	private final Context mContext = RuntimeEnvironment.getApplication();
	// Handle to the paired data device, used to set its inputs and to provoke restarts and link
	// stalls during a test.
	private BthStandIn mStandIn;
	// Device under test; set by connect() and released in tearDown().
	private DaqDevice mDev;

	@Before
	public void setUp() {
		// A second paired device with a different name, so the inventory check shows that only the
		// data device is listed.
		BthStandIn.pair("Headset", "66:77:88:99:AA:BB");
		mStandIn = BthStandIn.pair("BTH-1208LS-1A2B3C", ADDRESS);
	}

	@After
	public void tearDown() {
		DaqDeviceManager.releaseDaqDevice(mDev);
	}

	// Builds the device from the first Bluetooth inventory entry and connects it; get(0) relies on
	// the data device being that entry, as findsConnectsAndDisconnects checks.
	private AiDevice connect() throws Exception {
		mDev = DaqDeviceManager.createDaqDevice(mContext,
				DaqDeviceManager.getDaqDeviceInventory(mContext, DaqDeviceInterface.BLUETOOTH).get(0));
		mDev.connect();
		return mDev.getAiDevice();
	}

	// Runs the call, requires it to throw a ULException, and compares that exception's ErrorInfo
	// with the expected one.
	private static void assertError(ErrorInfo expected, ThrowingRunnable call) {
		assertEquals(expected, assertThrows(ULException.class, call).getErrorInfo());
	}

	// Polls getStatus() every 10 ms until currentStatus is 0, giving up after 500 polls (about 5
	// s), and returns the last status either way, so callers still assert on it.
	private static Status waitForIdle(AiDevice ai) throws Exception {
		Status status = ai.getStatus();
		for (int i = 0; i < 500 && status.currentStatus != 0; i++) {
			Thread.sleep(10);
			status = ai.getStatus();
		}
		return status;
	}

	// Starts a continuous scan of channel 0 alone at 1000 samples/s into a one-row, 100-sample
	// buffer and returns the rate the call reports.
	private static double startContinuousScan(AiDevice ai) throws Exception {
		return ai.aInScan(0, 0, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, 100, 1000,
				EnumSet.of(AiScanOption.CONTINUOUS), AiUnit.COUNTS, new double[1][100]);
	}

	@Test
	public void findsConnectsAndDisconnects() throws Exception {
		ArrayList<DaqDeviceDescriptor> found = DaqDeviceManager.getDaqDeviceInventory(mContext,
				DaqDeviceInterface.BLUETOOTH);
		assertEquals(1, found.size());
		DaqDeviceDescriptor desc = found.get(0);
		assertEquals(282, desc.productId);
		assertEquals(DaqDeviceInterface.BLUETOOTH, desc.devInterface);
		assertEquals("BTH-1208LS-1A2B3C", desc.devString);
		assertEquals(ADDRESS, desc.uniqueId);

		AiDevice ai = connect();
		assertTrue(mDev.isConnected());
		// After disconnect, an AiDevice taken while connected refuses calls with DEVNOTCONNECTED,
		// and a later connect() on the same object succeeds.
		mDev.disconnect();
		assertFalse(mDev.isConnected());
		assertError(ErrorInfo.DEVNOTCONNECTED, () -> ai.aIn(0, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.COUNTS));
		mDev.connect();
		assertTrue(mDev.isConnected());
	}

	@Test
	public void aInReadsCountsVoltsAndBattery() throws Exception {
		AiDevice ai = connect();
		mStandIn.setInput(2, 3000);
		mStandIn.setBatteryVoltage(3.7);
		assertEquals(3000, ai.aIn(2, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, AiUnit.COUNTS), 0);
		// BIP10VOLTS spreads 4096 counts over 20 V starting at -10 V, so 3000 counts give 3000 *
		// 20 / 4096 - 10 = 4.6484375 V.
		assertEquals(3000 * 20.0 / 4096 - 10, ai.aIn(2, AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS, AiUnit.VOLTS), 1e-6);
		// Channel 128 reads the battery voltage set above with mode and range passed as null; only
		// VOLTS is accepted for it.
		assertEquals(3.7, ai.aIn(128, null, null, AiUnit.VOLTS), 1e-9);
		assertError(ErrorInfo.BADUNIT, () -> ai.aIn(128, null, null, AiUnit.COUNTS));
	}

	@Test
	public void finiteScanFillsTheBufferWithTheRamp() throws Exception {
		AiDevice ai = connect();
		double[][] data = new double[2][50];
		// Two channels, 50 samples each, at 200 samples/s; the returned rate may differ from the
		// request by up to 1.
		double rate = ai.aInScan(0, 1, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS, 50, 200,
				EnumSet.of(AiScanOption.DEFAULTIO), AiUnit.COUNTS, data);
		assertEquals(200, rate, 1);

		Status status = waitForIdle(ai);
		assertEquals(0, status.currentStatus);
		// currentCount counts samples per channel while currentIndex points at the last one
		// written, hence 50 and 49.
		assertEquals(50, status.currentCount);
		assertEquals(49, status.currentIndex);
		assertEquals(ErrorInfo.NOERROR, status.errorInfo);
		// One row per channel: sample s of channel c holds s * 2 + c, so the ramp advances across
		// channels in scan order, e.g. data[1][3] is 7.
		for (int s = 0; s < 50; s++)
			for (int c = 0; c < 2; c++)
				assertEquals(s * 2 + c, data[c][s], 0);
		ai.stopBackground();
	}

	@Test
	public void queueScanConfiguresTheQueueMode() throws Exception {
		AiDevice ai = connect();
		// a single-ended queue above the differential channels, the call naming differential mode
		ai.aLoadQueue(new AQueueElement[] {new AQueueElement(5, AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS)});
		ai.aInScan(0, 0, AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS, 10, 100,
				EnumSet.of(AiScanOption.DEFAULTIO), AiUnit.COUNTS, new double[1][10]);
		// With the queue loaded, the call's channel range and differential mode do not stop the
		// scan, and all 10 samples complete.
		assertEquals(10, waitForIdle(ai).currentCount);
		ai.stopBackground();
	}

	@Test
	public void counterReadsAndClears() throws Exception {
		connect();
		CioDevice ctr = mDev.getCioDevice();
		// BthStandIn adds 7 counts to counter 0; cClear then brings the reading back to 0.
		mStandIn.pulse(7);
		assertEquals(7, ctr.cIn(0));
		ctr.cClear(0);
		assertEquals(0, ctr.cIn(0));
	}

	@Test
	public void flashLedReachesTheDevice() throws Exception {
		connect();
		mDev.flashLed(2);
		// flashLed(2) reaches BthStandIn as two blinks.
		assertEquals(2, mStandIn.blinks());
	}

	@Test
	public void scanEndsWithOverrunOrDeadDevice() throws Exception {
		AiDevice ai = connect();
		// Any status but success or overrun, here "not running" after a device restart, is a dead device
		startContinuousScan(ai);
		// After the restart the scan ends with DEADDEV in errorInfo rather than an exception, and
		// stopBackground() comes before the second scan starts.
		mStandIn.restart();
		assertEquals(ErrorInfo.DEADDEV, waitForIdle(ai).errorInfo);
		ai.stopBackground();

		// The link stalls for longer than the device FIFO lasts: status 4 is an overrun
		mStandIn.setFifoSize(100);
		startContinuousScan(ai);
		mStandIn.stallLink(400);
		Status status = waitForIdle(ai);
		// The scan has stopped, so currentStatus is back to 0, and the overrun is reported in
		// errorInfo.
		assertEquals(0, status.currentStatus);
		assertEquals(ErrorInfo.OVERRUN, status.errorInfo);
		ai.stopBackground();
	}

	@Test
	public void queryTimesOutWhenTheDeviceDoesNotAnswer() throws Exception {
		connect();
		// During a 1500 ms stall the counter query gets no answer, and the call fails with DEADDEV
		// instead of blocking.
		mStandIn.stallLink(1500);
		assertError(ErrorInfo.DEADDEV, () -> mDev.getCioDevice().cIn(0));
	}
}
