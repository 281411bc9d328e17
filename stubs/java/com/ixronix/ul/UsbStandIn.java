/*
 * Stand-in for attached USB DAQ devices under Robolectric, not the real device.
 *
 * attach(productId) puts a UsbDevice with the vendor id of UsbDaqDeviceConnectionPermission into
 * the UsbManager (permission already held). Through the shadows StandInUsbManager,
 * StandInUsbDeviceConnection and StandInUsbRequest (activate them with the SHADOWS line of
 * src/test/resources/robolectric.properties) it answers what the library sends:
 * - vendor control requests from the device state: the status word, the memory images (single- and
 *   multi-command memory commands and the settings memory command, value = address), FPGA
 *   configuration and version, the version words, replies a test sets per command, and a failure
 *   for the commands a test marks;
 * - queued and synchronous bulk-in transfers with a rising 16-bit ramp while an input scan runs,
 *   bulk-out data kept in bulkOutData(), interrupt reports answered from the per-command replies.
 * Each family's protocol is the stand-in's own table (FAMILIES, by product id): its command codes,
 * whether it has an FPGA (status starts with 0x100, configured) and its calibration layout, where
 * the memory image starts with slope 1 / offset 0 coefficients and CAL_DATE. Where the family selects
 * a calibration source (its cal-config command), scans read that source's level from calSourceCounts
 * while the last AINCONFIG request set calibration mode (value 1).
 */
package com.ixronix.ul;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class UsbStandIn {
	/** Shadows to name in robolectric.properties: shadows=... */
	public static final String SHADOWS = "com.ixronix.ul.StandInUsbManager,com.ixronix.ul.StandInUsbDeviceConnection,com.ixronix.ul.StandInUsbRequest";
	/** bcdDevice of every stand-in, also sent by a version command */
	public static final String VERSION = "2.05";
	public static final String SERIAL = "01ABCDEF";
	/** Calibration date written at the family's date address: 2024-05-17 10:20:30 */
	public static final byte[] CAL_DATE = {24, 5, 17, 10, 20, 30};

	/** Columns of a family's row: command codes, then the calibration layout; -1 where there is none */
	private static final int STATUS_CMD = 0, MEM_CMD = 1, SETTINGS_CMD = 2, FPGA_CFG_CMD = 3, FPGA_DATA_CMD = 4,
			FPGA_VER_CMD = 5, VERSION_CMD = 6, START_CMD = 7, STOP_CMD = 8, FLUSH_CMD = 9, CAL_START = 10,
			CAL_COUNT = 11, CAL_DATE_ADDR = 12, CAL_SOURCE_CMD = 13, AIN_CONFIG_CMD = 14;
	/** Product id -> its family's row */
	private static final Map<Integer, int[]> FAMILIES = new HashMap<>();

	static {
		// status, memory, settings memory, FPGA config, FPGA data, FPGA version, version,
		// AIN/DIN scan start, stop, bulk flush, calibration coefficients start, count, date,
		// calibration source select, AINCONFIG
		family(new int[] {0x44, 0x30, -1, -1, -1, -1, -1, 0x11, 0x12, 0x18, 0xB0, 40, 0x50, -1, -1}, 240);	// Usb7204
		family(new int[] {0x44, 0x30, -1, -1, -1, -1, -1, 0x11, 0x12, 0x18, 0xB0, 32, 0x50, -1, -1}, 242);	// Usb7202
		// Usb26xx: 4 A/D coefficients at 0x7500, then 4 D/A ones at 0x7520
		family(new int[] {0x40, 0x30, -1, 0x50, 0x51, 0x52, -1, 0x12, 0x13, -1, 0x7500, 8, 0x75A0, 0x44, 0x14},
				280, 281, 288, 289, 290, 292, 293, 294);
		family(new int[] {0x40, 0x30, -1, 0x50, 0x51, 0x52, -1, 0x12, 0x13, 0x16, 0x4000, 16, -1, -1, -1}, 196, 197, 198);	// Usb1208hs
		family(new int[] {0x44, 0x30, -1, -1, -1, -1, -1, 0x11, 0x12, -1, 0, 40, 0x200, -1, -1}, 232, 233);	// Usb1208fs_Plus
		family(new int[] {0x44, 0x30, 0x31, -1, -1, -1, -1, 0x11, 0x12, -1, 0, 40, 0x200, -1, -1}, 282);	// UsbBth1208ls
		family(new int[] {0x44, 0x30, -1, -1, -1, -1, -1, 0x11, 0x12, 0x16, 0, 64, 0x200, -1, -1}, 234);	// Usb1608fs_Plus
		family(new int[] {0x40, 0x30, -1, -1, -1, -1, -1, 0x11, 0x12, 0x16, 0, 8, 0x40, -1, -1}, 275, 276, 299, 300);	// Usb20x
		family(new int[] {0x40, 0x30, -1, -1, -1, -1, -1, 0x11, 0x12, 0x16, 0x7000, 4, 0x7098, -1, -1}, 272, 273, 274);	// Usb1608g
		family(new int[] {0x40, 0x30, -1, -1, -1, -1, -1, 0x20, 0x21, 0x23, 0, 0, -1, -1, -1}, 307);	// UsbDio32hs
		// UsbTc32: memory in commands of up to 256 bytes, value = address
		family(new int[] {0x42, 0x30, -1, -1, -1, -1, 0x43, -1, -1, -1, 0, 0, -1, -1, -1}, 305);
		// UsbTc, Usb1208ls: interrupt reports only
		family(new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1}, 144, 122);
	}

	private static void family(int[] row, int... productIds) {
		for (int productId : productIds)
			FAMILIES.put(productId, row);
	}

	private static final Map<String, UsbStandIn> ATTACHED = new ConcurrentHashMap<>();
	private static int sNextAddress = 1;
	private static final Object CLOSED = new Object();

	public final int productId;
	public final UsbDevice usbDevice;
	/** EEPROM image served by the memory commands */
	public final byte[] memory = new byte[0x10000];
	/** Settings memory image, served by a CMD_MEM_SETTINGS command */
	public final byte[] settings = new byte[0x100];
	/** Answered to the status command */
	public volatile int status;
	public volatile float fpgaVersion = 1.23f;
	/** The count each calibration source reads as */
	public final int[] calSourceCounts = new int[11];
	/** The answer of the permission dialog */
	public volatile boolean grantPermission = true;

	/** The family's row in FAMILIES */
	private final int[] mFamily;
	private final Map<Integer, byte[]> mReplies = new HashMap<>();
	private final Set<Integer> mFailing = new HashSet<>();
	private final Map<Integer, Sent> mSent = new HashMap<>();
	private final ByteArrayOutputStream mBulkOut = new ByteArrayOutputStream();
	private final ArrayDeque<Pending> mPendingIn = new ArrayDeque<>();
	private final LinkedBlockingQueue<Object> mCompleted = new LinkedBlockingQueue<>();
	private byte[] mIntrReply = new byte[0];
	private boolean mOpen;
	private boolean mScanRunning;
	private int mRamp;
	private int mCalSource;
	private boolean mCalMode;

	/** What the host sent with a command: value, index and data */
	public static final class Sent {
		public final int value;
		public final int index;
		public final byte[] data;

		Sent(int value, int index, byte[] data) {
			this.value = value;
			this.index = index;
			this.data = data;
		}
	}

	private static final class Pending {
		final UsbRequest request;
		final ByteBuffer buffer;
		final int length;

		Pending(UsbRequest request, ByteBuffer buffer, int length) {
			this.request = request;
			this.buffer = buffer;
			this.length = length;
		}
	}

	/**
	 * Attaches a device of a product id in FAMILIES.
	 */
	public static synchronized UsbStandIn attach(int productId) {
		String name = String.format("/dev/bus/usb/001/%03d", sNextAddress++);
		UsbStandIn standIn = new UsbStandIn(productId, name);
		ATTACHED.put(name, standIn);
		ShadowUsbManager usbManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
		usbManager.addOrUpdateUsbDevice(standIn.usbDevice, true);
		return standIn;
	}

	public void detach() {
		ShadowUsbManager usbManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
		usbManager.removeUsbDevice(usbDevice);
		ATTACHED.remove(usbDevice.getDeviceName());
	}

	static UsbStandIn find(String deviceName) {
		return ATTACHED.get(deviceName);
	}

	private UsbStandIn(int productId, String name) {
		this.productId = productId;
		mFamily = FAMILIES.get(productId);
		if (mFamily == null)
			throw new IllegalArgumentException("product id " + productId);
		UsbInterface usbInterface = new UsbInterface(0, 0, "", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
				new UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1) });
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 50);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		usbDevice = new UsbDevice.Builder(name, UsbDaqDeviceConnectionPermission.MCC_USB_VID, productId,
				0, 0, 0, "", DaqDevice.getDaqDeviceName(null, productId), VERSION,
				new UsbConfiguration[] { configuration }, SERIAL, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());

		if (mFamily[FPGA_CFG_CMD] != -1)
			status = 0x100;	// FPGA configured

		ByteBuffer image = ByteBuffer.wrap(memory).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < mFamily[CAL_COUNT]; i++)
			image.putFloat(mFamily[CAL_START] + 8 * i, 1.0f).putFloat(mFamily[CAL_START] + 8 * i + 4, 0.0f);
		if (mFamily[CAL_DATE_ADDR] != -1)
			System.arraycopy(CAL_DATE, 0, memory, mFamily[CAL_DATE_ADDR], CAL_DATE.length);
	}

	/** The column of a command code in the family's row, -1 when the family has no such command */
	private int role(int cmd) {
		// Only command columns are searched, so a calibration address equal to a command code
		// never matches.
		for (int column = STATUS_CMD; column <= FLUSH_CMD; column++)
			if (mFamily[column] == cmd)
				return column;
		return -1;
	}

	/*
	 *             Test side
	 */
	/** Reply to queries (or interrupt reports) of this command; null removes it */
	public synchronized void setReply(int cmd, byte[] reply) {
		if (reply == null)
			mReplies.remove(cmd);
		else
			mReplies.put(cmd, reply.clone());
	}

	/** Control requests and reports with this command fail while set */
	public synchronized void setFailing(int cmd, boolean failing) {
		if (failing)
			mFailing.add(cmd);
		else
			mFailing.remove(cmd);
	}

	/** The last request the host made with this command, or null */
	public synchronized Sent lastSent(int cmd) {
		return mSent.get(cmd);
	}

	public synchronized byte[] bulkOutData() {
		return mBulkOut.toByteArray();
	}

	public synchronized boolean isOpen() {
		return mOpen;
	}

	public synchronized boolean isScanRunning() {
		return mScanRunning;
	}

	/*
	 *             USB side, called by the shadows
	 */
	synchronized UsbDeviceConnection open() {
		mOpen = true;
		// Drops completions and waiting requests left from an earlier connection, including the
		// CLOSED marker.
		mCompleted.clear();
		mPendingIn.clear();
		return new UsbDeviceConnection(usbDevice);
	}

	synchronized void close() {
		mOpen = false;
		mScanRunning = false;
		mCompleted.add(CLOSED);
	}

	/**
	 * @return the number of bytes transferred, -1 when the request fails
	 */
	synchronized int control(int requestType, int cmd, int value, int index, byte[] data, int offset, int length) {
		boolean in = (requestType & UsbConstants.USB_DIR_IN) != 0;
		if ((requestType & UsbConstants.USB_TYPE_MASK) == UsbConstants.USB_TYPE_STANDARD) {
			// GET_STATUS of an endpoint: never halted
			Arrays.fill(data, offset, offset + length, (byte) 0);
			return length;
		}
		// Recorded before the failure check, so lastSent also shows requests that failed or came
		// while closed.
		mSent.put(cmd, new Sent(value, index, in || data == null ? new byte[0] : Arrays.copyOfRange(data, offset, offset + length)));
		if (mFailing.contains(cmd) || !mOpen)
			return -1;

		int role = role(cmd);
		byte[] reply = mReplies.get(cmd);
		byte[] image = role == MEM_CMD ? memory : role == SETTINGS_CMD ? settings : null;
		if (!in) {
			if (cmd == mFamily[CAL_SOURCE_CMD])
				mCalSource = data[offset];
			if (cmd == mFamily[AIN_CONFIG_CMD])
				mCalMode = value == 1;
			if (image != null)
				System.arraycopy(data, offset, image, value, length);
			else if (role == FPGA_CFG_CMD)
				status &= ~0x100;
			else if (role == FPGA_DATA_CMD)
				status |= 0x100;
			else if (role == START_CMD)
				startScan();
			else if (role == STOP_CMD)
				mScanRunning = false;
			else if (role == FLUSH_CMD)
				for (int i = 0; i < value && !mPendingIn.isEmpty(); i++)
					mCompleted.add(mPendingIn.poll().request);
			return length;
		}

		Arrays.fill(data, offset, offset + length, (byte) 0);
		if (reply == null && role == STATUS_CMD)
			reply = new byte[] { (byte) status, (byte) (status >> 8) };
		else if (reply == null && image != null)
			reply = Arrays.copyOfRange(image, value, value + length);
		else if (reply == null && role == FPGA_VER_CMD)
			reply = versionWords(String.format("%.2f", fpgaVersion), 1);
		else if (reply == null && role == VERSION_CMD)
			reply = versionWords(VERSION, 6);
		if (reply == null)
			return length;
		int count = Math.min(length, reply.length);
		System.arraycopy(reply, 0, data, offset, count);
		return count;
	}

	/** The version's digits as hex digits, so "2.05" is the word 0x0205 */
	private static byte[] versionWords(String version, int count) {
		int word = Integer.parseInt(version.replace(".", ""), 16);
		byte[] words = new byte[2 * count];
		for (int i = 0; i < count; i++) {
			words[2 * i] = (byte) word;
			words[2 * i + 1] = (byte) (word >> 8);
		}
		return words;
	}

	private void startScan() {
		mScanRunning = true;
		mRamp = 0;
		while (!mPendingIn.isEmpty()) {
			Pending pending = mPendingIn.poll();
			// Waiting requests fill from their buffer's position when the scan starts, in the
			// order they were queued.
			fillRamp(pending.buffer, pending.buffer.position(), pending.length);
			mCompleted.add(pending.request);
		}
	}

	private void fillRamp(ByteBuffer buffer, int offset, int length) {
		for (int i = 0; i + 1 < length; i += 2, mRamp++) {
			// Each sample is the low 16 bits of the ramp, so after 65535 it starts again at 0; an
			// odd last byte is left as it was.
			int count = mCalMode ? calSourceCounts[mCalSource] : mRamp;
			buffer.put(offset + i, (byte) count);
			buffer.put(offset + i + 1, (byte) (count >> 8));
		}
	}

	/**
	 * Synchronous transfer on an endpoint; -1 on failure or, for bulk-in, when no scan runs.
	 */
	int bulk(UsbEndpoint endpoint, byte[] data, int offset, int length, int timeout) {
		synchronized (this) {
			if (!mOpen)
				return -1;
			boolean in = endpoint.getDirection() == UsbConstants.USB_DIR_IN;
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
				if (in) {
					Arrays.fill(data, offset, offset + length, (byte) 0);
					System.arraycopy(mIntrReply, 0, data, offset, Math.min(length, mIntrReply.length));
					// Always reports the full length, zero-padded past the reply of the last
					// report sent.
					return length;
				}
				int cmd = data[offset] & 0xff;
				mSent.put(cmd, new Sent(0, 0, Arrays.copyOfRange(data, offset, offset + length)));
				mIntrReply = mReplies.containsKey(cmd) ? mReplies.get(cmd) : new byte[0];
				return mFailing.contains(cmd) ? -1 : length;
			}
			if (!in) {
				mBulkOut.write(data, offset, length);
				return length;
			}
			if (mScanRunning) {
				fillRamp(ByteBuffer.wrap(data), offset, length);
				return length;
			}
		}
		// like a read that times out
		try {
			// Waits at most 10 ms, not the full timeout a real bulk transfer would wait.
			Thread.sleep(Math.min(timeout, 10));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return -1;
	}

	synchronized boolean queue(UsbRequest request, UsbEndpoint endpoint, ByteBuffer buffer, int length) {
		if (!mOpen)
			return false;
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			mBulkOut.write(buffer.array(), buffer.arrayOffset() + buffer.position(), length);
			mCompleted.add(request);
		} else if (mScanRunning) {
			fillRamp(buffer, buffer.position(), length);
			mCompleted.add(request);
		} else {
			mPendingIn.add(new Pending(request, buffer, length));
		}
		return true;
	}

	/** A cancelled request completes without data. */
	synchronized boolean cancel(UsbRequest request) {
		boolean pending = mPendingIn.removeIf(p -> p.request == request);
		if (pending)
			mCompleted.add(request);
		return pending;
	}

	/**
	 * The next completed request, or null once the connection is closed. Completions come at most
	 * one per millisecond, so a continuous scan does not spin.
	 */
	UsbRequest requestWait() {
		try {
			Object completed = mCompleted.take();
			if (completed == CLOSED) {
				// Puts the marker back so every thread waiting on this connection also gets null.
				mCompleted.add(CLOSED);
				return null;
			}
			Thread.sleep(1);
			return (UsbRequest) completed;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}
}
