/*
 * Tests the network device path against NetDeviceStandIn. Each test starts NetDeviceStandIn for a
 * product id, looks it up by the loopback host and its port through getNetDaqDeviceDescriptor,
 * builds and connects the device, and then checks calls through the public API. NetDeviceStandIn
 * exposes the values it stores, can count events or report temperatures, and can corrupt or drop
 * its replies, so tests check both directions of each exchange. mDev and mStandIn are shared with
 * tearDown(), which releases the device and closes NetDeviceStandIn after each test.
 */
package com.ixronix.ul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Network devices against NetDeviceStandIn on 127.0.0.1, found by host and port (the host side
 * binds to this machine's eth0 address, as the library does). No broadcast discovery here.
 */
@RunWith(RobolectricTestRunner.class)
public class NetDeviceTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Set by find() and connect(); tearDown() cleans up both.
	 */
	private NetDeviceStandIn mStandIn;
	private DaqDevice mDev;

	@After
	public void tearDown() {
		DaqDeviceManager.releaseDaqDevice(mDev);
		// refusesInvalidHostOrPortBeforeSending never starts NetDeviceStandIn, leaving this field
		// null.
		if (mStandIn != null)
			mStandIn.close();
	}

	private DaqDeviceDescriptor find(int productId) throws Exception {
		// getPort() gives the port NetDeviceStandIn listens on; the descriptor lookup is sent
		// there.
		mStandIn = new NetDeviceStandIn(productId, 0);
		return DaqDeviceManager.getNetDaqDeviceDescriptor(mContext, "127.0.0.1", mStandIn.getPort(), 1000);
	}

	private DaqDevice connect(int productId) throws Exception {
		mDev = DaqDeviceManager.createDaqDevice(mContext, find(productId));
		mDev.connect();
		return mDev;
	}

	private static void assertError(ErrorInfo expected, ThrowingRunnable call) {
		assertEquals(expected, assertThrows(ULException.class, call).getErrorInfo());
	}

	@Test
	public void findsConnectsAndDisconnects() throws Exception {
		DaqDeviceDescriptor desc = find(NetDeviceStandIn.E1608_ID);
		assertEquals(NetDeviceStandIn.E1608_ID, desc.productId);
		assertEquals(DaqDeviceInterface.ETHERNET, desc.devInterface);
		// Name and MAC come from NetDeviceStandIn's reply, and the MAC serves as the descriptor's
		// unique id.
		assertEquals(mStandIn.getName(), desc.devString);
		assertEquals(mStandIn.getMac(), desc.uniqueId);

		mDev = DaqDeviceManager.createDaqDevice(mContext, desc);
		mDev.connect();
		assertTrue(mDev.isConnected());
		// The serial number is read from the device after connecting.
		assertEquals(mStandIn.getSerialNumber(), mDev.getSerialNumber());
		mDev.connect();	// a second connect replaces the first connection
		mDev.flashLed(1);
		mDev.disconnect();
		assertFalse(mDev.isConnected());
		assertError(ErrorInfo.DEVNOTCONNECTED, () -> mDev.flashLed(1));
	}

	/**
	 * 300 bytes take two requests of at most 255 bytes each, 255 and then 45, and the read must
	 * still return all 300 unchanged.
	 */
	@Test
	public void memoryReadSpansSeveral255ByteRequests() throws Exception {
		connect(NetDeviceStandIn.E1608_ID);
		ByteBuffer data = DaqDevice.createByteBuffer(300);
		// (byte) i wraps after 255, so bytes 256 to 299 repeat 0 to 43, and data from the wrong
		// split offset shows up as a mismatch.
		for (int i = 0; i < 300; i++)
			data.put((byte) i);
		mDev.memWrite(MemoryType.EEPROM, MemoryRegion.USER, 0, data, 300);
		ByteBuffer read = DaqDevice.createByteBuffer(300);
		assertEquals(300, mDev.memRead(MemoryType.EEPROM, MemoryRegion.USER, 0, read, 300));
		assertArrayEquals(data.array(), read.array());
	}

	@Test
	public void connectionCode() throws Exception {
		connect(NetDeviceStandIn.E1608_ID);
		// Valid codes run from 0 to 999999999; -1 and 1000000000 lie just outside.
		assertError(ErrorInfo.INVALIDCONNECTIONCODE, () -> mDev.setConnectionCode(-1));
		assertError(ErrorInfo.INVALIDCONNECTIONCODE, () -> mDev.setConnectionCode(1000000000));
		mDev.setConnectionCode(999999999);	// stored, then the device resets
		mDev.disconnect();

		// With a code stored, connecting with no code or with a different code is refused, and
		// only the stored code connects.
		assertError(ErrorInfo.INVALIDCONNECTIONCODE, () -> mDev.connect());
		assertError(ErrorInfo.INVALIDCONNECTIONCODE, () -> mDev.connect(123, 1000));
		mDev.connect(999999999, 1000);
		assertTrue(mDev.isConnected());
		assertEquals(999999999, mDev.getConnectionCode());
	}

	@Test
	public void analogOutputOnE1608() throws Exception {
		AoDevice ao = connect(NetDeviceStandIn.E1608_ID).getAoDevice();
		// cal slope 1, offset 0: 5 V of +/-10 V is count 49152
		ao.aOut(0, Range.BIP10VOLTS, AoUnit.VOLTS, 5.0);
		assertEquals(49152, mStandIn.getAnalogOut(0));
		// COUNTS values reach the output as given, with no calibration applied.
		ao.aOut(1, Range.BIP10VOLTS, AoUnit.COUNTS, 1234);
		assertEquals(1234, mStandIn.getAnalogOut(1));
		// Only outputs 0 and 1 exist.
		assertError(ErrorInfo.BADDACHAN, () -> ao.aOut(2, Range.BIP10VOLTS, AoUnit.VOLTS, 0));
	}

	@Test
	public void counterOnE1608() throws Exception {
		CioDevice ctr = connect(NetDeviceStandIn.E1608_ID).getCioDevice();
		// NetDeviceStandIn counts 7 events on counter 0; cLoad with 0 brings the reading back to
		// 0.
		mStandIn.countEvents(7);
		assertEquals(7, ctr.cIn(0));
		ctr.cLoad(0, 0);
		assertEquals(0, ctr.cIn(0));
		assertError(ErrorInfo.BADCOUNT, () -> ctr.cLoad(0, 5));
	}

	@Test
	public void temperatureAndTcTypeOnETc() throws Exception {
		AiDevice ai = connect(NetDeviceStandIn.ETC_ID).getAiDevice();
		mStandIn.setTemperature(2, 100.0f);
		// 100 °C is 100 * 9 / 5 + 32 = 212 °F.
		assertEquals(100.0, ai.tIn(2, TempScale.CELSIUS), 1e-6);
		assertEquals(212.0, ai.tIn(2, TempScale.FAHRENHEIT), 1e-4);

		// The thermocouple type is set per channel through that channel's config object.
		TcConfig tc = ai.getConfig().getChanConfig(2).getTcConfig();
		tc.setTcType(TcType.J);
		assertEquals(TcType.J, tc.getTcType());
		// TcType J reaches NetDeviceStandIn as code 1, for channel 2 only.
		assertEquals(1, mStandIn.getTcCode(2));
		assertEquals(2, mStandIn.getTcCode(3));	// the other channels keep their type
	}

	@Test
	public void openTcDetectionOptionsAndChannelChecksOnETc() throws Exception {
		AiDevice ai = connect(NetDeviceStandIn.ETC_ID).getAiDevice();
		AiConfig config = ai.getConfig();
		// Toggling both ways shows that the getter returns the state last set, not a fixed value.
		config.enableOpenTcDetection(false);
		assertFalse(config.isOpenTcDetectionEnabled());
		config.enableOpenTcDetection(true);
		assertTrue(config.isOpenTcDetectionEnabled());
		// the CJC command has no room for the flag
		assertError(ErrorInfo.BADOPTION, () -> ai.tIn(128, TempScale.CELSIUS, EnumSet.of(TempOption.WAITFORNEWDATA)));
		assertError(ErrorInfo.BADADCHAN, () -> config.getChanConfig(8).getChanType());	// channels 0-7
	}

	@Test
	public void networkSettings() throws Exception {
		connect(NetDeviceStandIn.E1608_ID);
		InetAddress mask = InetAddress.getByAddress(new byte[] {(byte) 255, 0, 0, 0});
		// The starting mask, gateway and address mode are the values NetDeviceStandIn reports.
		assertEquals(mask, mDev.getSubnetMask());
		assertEquals(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), mDev.getGatewayAddress());
		assertEquals(IPAddressSetting.DHCP_OR_LINK_LOCAL, mDev.getIPAddressSetting());

		InetAddress newMask = InetAddress.getByAddress(new byte[] {(byte) 255, (byte) 255, 0, 0});
		// STATIC mode and a new default mask are stored and read back.
		mDev.setIPAddressSetting(IPAddressSetting.STATIC);
		mDev.setDefaultSubnetMask(newMask);
		assertEquals(IPAddressSetting.STATIC, mDev.getIPAddressSetting());
		assertEquals(newMask, mDev.getDefaultSubnetMask());
	}

	@Test
	public void refusesBadReplyFrames() throws Exception {
		connect(NetDeviceStandIn.E1608_ID);
		// A bad checksum and a wrong frame id both end as INVALIDNETFRAME.
		mStandIn.setReplyFault(NetDeviceStandIn.FAULT_CHECKSUM);
		assertError(ErrorInfo.INVALIDNETFRAME, () -> mDev.flashLed(1));
		mStandIn.setReplyFault(NetDeviceStandIn.FAULT_FRAME_ID);
		assertError(ErrorInfo.INVALIDNETFRAME, () -> mDev.flashLed(1));
		mDev.setIoTimeout(500);	// a cut-off reply is waited for this long
		// A dropped reply fails with NETCONNECTIONFAILED after the 500 ms I/O timeout set above.
		mStandIn.setReplyFault(NetDeviceStandIn.FAULT_DROP);
		assertError(ErrorInfo.NETCONNECTIONFAILED, () -> mDev.flashLed(1));
		mStandIn.setReplyFault(NetDeviceStandIn.FAULT_NONE);
		mDev.flashLed(1);	// reconnects
	}

	@Test
	public void refusesInvalidHostOrPortBeforeSending() {
		// Ports 65536 and -1 fall outside 0 to 65535 and are refused.
		assertError(ErrorInfo.INVALIDNETPORT, () -> DaqDeviceManager.getNetDaqDeviceDescriptor(mContext, "127.0.0.1", 65536, 250));
		assertError(ErrorInfo.INVALIDNETPORT, () -> DaqDeviceManager.getNetDaqDeviceDescriptor(mContext, "127.0.0.1", -1, 250));
		// an unparsable literal fails without a name lookup
		assertError(ErrorInfo.INVALIDNETHOST, () -> DaqDeviceManager.getNetDaqDeviceDescriptor(mContext, "[::1", 54211, 250));
	}
}
