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
 * The command codes come from the CMD_ constants of the device class and its modules, read by name.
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
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
	/** Calibration date written at the AI module's date address: 2024-05-17 10:20:30 */
	public static final byte[] CAL_DATE = {24, 5, 17, 10, 20, 30};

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
	/** The answer of the permission dialog */
	public volatile boolean grantPermission = true;

	private final int mStatusCmd;
	/** command code -> role, from the constant names */
	private final Map<Integer, String> mRoles = new HashMap<>();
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
	 * Attaches a device of a product id that DaqDeviceManager supports.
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

		// A device object of the product tells the command codes and the calibration layout.
		DaqDevice device;
		try {
			device = DaqDeviceManager.createDaqDevice(RuntimeEnvironment.getApplication(),
					UsbDaqDeviceConnectionPermission.createDescriptor(RuntimeEnvironment.getApplication(), usbDevice));
		} catch (ULException e) {
			throw new IllegalArgumentException("product id " + productId, e);
		}
		mStatusCmd = ((UsbDaqDevice) device).GetCmd_Status();
		for (Object part : new Object[] { device, device.getAiModule(), device.getAoModule(), device.getDioModule(),
				device.getCioModule(), device.getTmrModule() })
			for (Class<?> c = (part != null) ? part.getClass() : Object.class; c != Object.class; c = c.getSuperclass())
				learnCommands(c);
		if (mRoles.containsValue("CMD_FPGA_CFG"))
			status = 0x100;	// FPGA configured

		Ai_Module ai = device.getAiModule();
		if (ai != null) {
			ByteBuffer image = ByteBuffer.wrap(memory).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < ai.getCalCoefCount(); i++)
				image.putFloat(ai.getCalCoefsStartAddr() + 8 * i, 1.0f).putFloat(ai.getCalCoefsStartAddr() + 8 * i + 4, 0.0f);
			if (ai.getCalDateAddr() != -1)
				System.arraycopy(CAL_DATE, 0, memory, ai.getCalDateAddr(), CAL_DATE.length);
		}
	}

	private void learnCommands(Class<?> c) {
		for (Field field : c.getDeclaredFields()) {
			String name = field.getName();
			if (!Modifier.isStatic(field.getModifiers()) || !name.startsWith("CMD_")
					|| !(field.getType() == int.class || field.getType() == byte.class))
				continue;
			String role = null;
			if (name.equals("CMD_MEM") || name.equals("CMD_USER_MEM"))
				role = "MEM";
			else if (name.equals("CMD_MEM_SETTINGS"))
				role = "SETTINGS";
			else if (name.startsWith("CMD_FPGA_") || name.equals("CMD_VERSION"))
				role = name;
			else if (name.contains("BULK_FLUSH"))
				role = "FLUSH";
			else if (name.matches("CMD_(AIN|DIN).*START"))
				role = "START";
			else if (name.matches("CMD_(AIN|DIN).*STOP"))
				role = "STOP";
			if (role != null) {
				field.setAccessible(true);
				try {
					mRoles.put(((Number) field.get(null)).intValue() & 0xff, role);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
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
		mSent.put(cmd, new Sent(value, index, in || data == null ? new byte[0] : Arrays.copyOfRange(data, offset, offset + length)));
		if (mFailing.contains(cmd) || !mOpen)
			return -1;

		String role = mRoles.get(cmd);
		byte[] reply = mReplies.get(cmd);
		byte[] image = "MEM".equals(role) ? memory : "SETTINGS".equals(role) ? settings : null;
		if (!in) {
			if (image != null)
				System.arraycopy(data, offset, image, value, length);
			else if ("CMD_FPGA_CFG".equals(role))
				status &= ~0x100;
			else if ("CMD_FPGA_DATA".equals(role))
				status |= 0x100;
			else if ("START".equals(role))
				startScan();
			else if ("STOP".equals(role))
				mScanRunning = false;
			else if ("FLUSH".equals(role))
				for (int i = 0; i < value && !mPendingIn.isEmpty(); i++)
					mCompleted.add(mPendingIn.poll().request);
			return length;
		}

		Arrays.fill(data, offset, offset + length, (byte) 0);
		if (reply == null && cmd == mStatusCmd)
			reply = new byte[] { (byte) status, (byte) (status >> 8) };
		else if (reply == null && image != null)
			reply = Arrays.copyOfRange(image, value, value + length);
		else if (reply == null && "CMD_FPGA_VER".equals(role))
			reply = versionWords(String.format("%.2f", fpgaVersion), 1);
		else if (reply == null && "CMD_VERSION".equals(role))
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
			fillRamp(pending.buffer, pending.buffer.position(), pending.length);
			mCompleted.add(pending.request);
		}
	}

	private void fillRamp(ByteBuffer buffer, int offset, int length) {
		for (int i = 0; i + 1 < length; i += 2, mRamp++) {
			buffer.put(offset + i, (byte) mRamp);
			buffer.put(offset + i + 1, (byte) (mRamp >> 8));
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
