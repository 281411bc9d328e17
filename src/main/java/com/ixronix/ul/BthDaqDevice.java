package com.ixronix.ul;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.ixronix.ul.debug.ULLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Device on an RFCOMM link to a paired Bluetooth device. Commands use the frame of NetTcpCmdSocket:
 * 0xDB, command, frame ID, status, u16 data count, data, checksum (all bytes sum to 0xFF). The reply
 * echoes the command with bit 7 set and the frame ID; mQueryLock keeps one exchange on the link at a
 * time.
 */
class BthDaqDevice extends DaqDevice {

	private static final String TAG = "UL->" + BthDaqDevice.class.getSimpleName();

	/** Serial port profile UUID of RFCOMM devices */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** Not named by any caller; chosen here, and the stand-in in stubs/ answers the same codes. */
	private static final byte CMD_BLINK_LED = 0x40;		// [count], the code the device takes over USB
	private static final byte CMD_MEM_CAL_R = 0x42;		// [address u16, count u16] -> count bytes
	private static final byte CMD_BATTERY_VOLTAGE = 0x48;	// -> u16 millivolts

	private static final int TIMEOUT = 1000;

	private static final byte FRAME_START = (byte) 0xDB;
	private static final int CMD_INDEX = 1;
	private static final int FRAME_ID_INDEX = 2;
	private static final int STATUS_INDEX = 3;
	private static final int COUNT_INDEX = 4;
	private static final int DATA_INDEX = 6;
	/** Six header bytes plus the trailing checksum */
	private static final int FRAME_HEADER_SIZE = 7;
	/** The largest reply, a block of scan data */
	private static final int MAX_DATA_SIZE = 1024;

	private BluetoothSocket mSocket = null;
	private InputStream mInStream = null;
	private OutputStream mOutStream = null;
	/**
	 * This lock holds the frame ID, the streams and each send/receive pair together.
	 */
	private final Object mQueryLock = new Object();
	/**
	 * Wraps from 127 to -128; only equality with the reply's ID is checked.
	 */
	private byte mFrameID = 0;
	/** Application commands waiting for or using the link; the scan thread holds its polls meanwhile. */
	private final AtomicInteger mPendingAsyncQueries = new AtomicInteger();

	BthDaqDevice(DaqDeviceDescriptor daqDeviceDescriptor, Context context) {
		super(daqDeviceDescriptor, context);
	}

	/**
	 * Descriptors of the paired devices whose name starts with the model name of one of productIds;
	 * the uniqueId is the device address.
	 */
	static ArrayList<DaqDeviceDescriptor> getBthDeviceInfoList(Context context, Set<Integer> productIds) {
		ArrayList<DaqDeviceDescriptor> descriptors = new ArrayList<DaqDeviceDescriptor>();
		BluetoothAdapter adapter = getAdapter(context);
		// getBondedDevices gives null while the adapter is off
		Set<BluetoothDevice> pairedDevices = (adapter != null) ? adapter.getBondedDevices() : null;
		if (pairedDevices == null)
			return descriptors;

		for (BluetoothDevice device : pairedDevices) {
			String name = device.getName();
			for (int productId : productIds) {
				String modelName = getDaqDeviceName(context, productId);
				// A device with no name matches no product.
				if (name != null && name.startsWith(modelName)) {
					descriptors.add(new DaqDeviceDescriptor(productId, modelName, DaqDeviceInterface.BLUETOOTH,
							name, device.getAddress(), false));
					// The first matching product wins, so each paired device gives at most one
					// descriptor.
					break;
				}
			}
		}
		return descriptors;
	}

	private static BluetoothAdapter getAdapter(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return (manager != null) ? manager.getAdapter() : null;
	}

	/**
	 * The pairing, made in the system settings, is the permission.
	 */
	@Override
	public boolean hasConnectionPermission() {
		return true;
	}

	/**
	 * Opens the RFCOMM socket of the paired device named by the descriptor's address.
	 */
	@Override
	void establishConnection() throws ULException {
		BluetoothAdapter adapter = getAdapter(getAppContext());
		// An invalid address fails before any existing socket is touched.
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mDescriptor.uniqueId))
			throw new ULException(getAppContext(), ErrorInfo.DEVNOTFOUND);

		// A socket left from an earlier connection is closed before a new one replaces it.
		closeSocket();
		try {
			mSocket = adapter.getRemoteDevice(mDescriptor.uniqueId).createRfcommSocketToServiceRecord(SPP_UUID);
			// connect blocks until the RFCOMM link is up or fails.
			mSocket.connect();
			mInStream = mSocket.getInputStream();
			mOutStream = mSocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			closeSocket();
			throw new ULException(getAppContext(), ErrorInfo.DEVNOTFOUND);
		}
		// Set only after both streams are open, since query refuses to run before this.
		mConnected = true;
	}

	@Override
	public void disconnect() {
		ULLog.d(TAG, "disconnect<-----");
		super.disconnect();
		closeSocket();
		ULLog.d(TAG, "disconnect----->");
	}

	private void closeSocket() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mSocket = null;
		}
	}

	/**
	 * query for application commands: while it waits for the link and runs, suspendScanThread is
	 * true, so the scan thread leaves the link to it.
	 */
	ErrorInfo query_async(byte cmd, ByteBuffer params, ByteBuffer reply, LongRef status, int timeout, byte resendCmd) {
		// Counted before the lock is taken, so a scan thread holding the link sees the waiting
		// request and can give way.
		mPendingAsyncQueries.incrementAndGet();
		try {
			return query(cmd, params, reply, status, timeout, resendCmd);
		} finally {
			mPendingAsyncQueries.decrementAndGet();
		}
	}

	boolean suspendScanThread() {
		return mPendingAsyncQueries.get() > 0;
	}

	/**
	 * Sends params from 0 to its position and appends the reply data at reply's position. The
	 * reply's status byte goes to status; a nonzero one is only logged. A broken reply is asked for
	 * once more with the same frame ID, with resendCmd when it is not 0, so that a device which has
	 * already handed out the data sends it again.
	 * @param timeout ms to wait for each part of the reply
	 */
	ErrorInfo query(byte cmd, ByteBuffer params, ByteBuffer reply, LongRef status, int timeout, byte resendCmd) {
		ErrorInfo err;

		synchronized (mQueryLock) {
			// Returns before anything is written, and the frame ID is not advanced.
			if (!mConnected)
				return ErrorInfo.DEVNOTCONNECTED;

			// One ID per query. The retry keeps it, so the retry's reply must still carry this ID.
			mFrameID++;
			err = sendFrame(cmd, params);
			if (err == ErrorInfo.NOERROR)
				err = receiveFrame(cmd, reply, status, timeout);

			// Only malformed or mismatched replies are retried once. A timeout (DEADDEV) or an I/O
			// error returns at once.
			if (err == ErrorInfo.INVALIDNETFRAME) {
				// Draining first keeps leftover bytes of the bad reply from being read as the
				// start of the retry's reply.
				clearInput();
				byte retryCmd = (resendCmd != 0) ? resendCmd : cmd;
				err = sendFrame(retryCmd, params);
				if (err == ErrorInfo.NOERROR)
					err = receiveFrame(retryCmd, reply, status, timeout);
			}
		}
		return err;
	}

	private ErrorInfo sendFrame(byte cmd, ByteBuffer params) {
		// Only bytes before params' position are sent, so a flipped buffer would send no data.
		int dataSize = (params != null) ? params.position() : 0;
		ByteBuffer frame = createByteBuffer(FRAME_HEADER_SIZE + dataSize);
		frame.put(FRAME_START);
		frame.put(cmd);
		frame.put(mFrameID);
		frame.put((byte) 0);
		frame.putShort((short) dataSize);
		if (params != null)
			frame.put(params.array(), 0, dataSize);

		byte checksum = 0;
		for (int i = 0; i < frame.position(); i++)
			checksum += frame.array()[i];
		// The byte sum wraps mod 256, and this byte makes the whole frame sum to 0xFF. For
		// example, a sum of 0xF0 gives checksum 0x0F.
		frame.put((byte) (0xFF - checksum));

		try {
			mOutStream.write(frame.array());
		} catch (IOException e) {
			e.printStackTrace();
			return ErrorInfo.DEVNOTCONNECTED;
		}
		return ErrorInfo.NOERROR;
	}

	private ErrorInfo receiveFrame(byte cmd, ByteBuffer reply, LongRef status, int timeout) {
		// Sized for the largest allowed frame, so any valid reply fits.
		ByteBuffer frame = createByteBuffer(FRAME_HEADER_SIZE + MAX_DATA_SIZE);
		byte[] bytes = frame.array();

		// The six header bytes come first, to learn the data count.
		ErrorInfo err = receive(bytes, 0, DATA_INDEX, timeout);
		if (err != ErrorInfo.NOERROR)
			return err;
		// Masked so the count reads unsigned; for example, 0x8000 is 32768 and is then rejected.
		int dataCount = frame.getShort(COUNT_INDEX) & 0xFFFF;
		if (bytes[0] != FRAME_START || dataCount > MAX_DATA_SIZE) {
			ULLog.d(TAG, "Invalid frame header");
			return ErrorInfo.INVALIDNETFRAME;
		}

		// Reads the data plus the trailing checksum byte.
		err = receive(bytes, DATA_INDEX, dataCount + 1, timeout);
		if (err != ErrorInfo.NOERROR)
			return err;
		byte sum = 0;
		// Covers the header, the data and the checksum: 7 + dataCount bytes.
		for (int i = 0; i < FRAME_HEADER_SIZE + dataCount; i++)
			sum += bytes[i];
		// The reply must echo cmd with bit 7 set and carry this query's frame ID.
		if (sum != (byte) 0xFF || bytes[CMD_INDEX] != (byte) (cmd | 0x80) || bytes[FRAME_ID_INDEX] != mFrameID) {
			ULLog.d(TAG, "Invalid frame");
			return ErrorInfo.INVALIDNETFRAME;
		}
		// Checked before copying, so a reply buffer that is too small is left unchanged.
		if (reply != null && dataCount > reply.remaining())
			return ErrorInfo.BADBUFFERSIZE;

		if (reply != null)
			reply.put(bytes, DATA_INDEX, dataCount);
		if (status != null)
			status.setValue(bytes[STATUS_INDEX]);
		// A nonzero status still returns NOERROR; callers that need it pass status.
		if (bytes[STATUS_INDEX] != 0)
			ULLog.d(TAG, "Command failed, status:" + bytes[STATUS_INDEX]);
		return ErrorInfo.NOERROR;
	}

	/**
	 * Reads exactly count bytes, polling the stream every 1 ms; DEADDEV once timeout ms pass
	 * without data.
	 */
	private ErrorInfo receive(byte[] buffer, int offset, int count, int timeout) {
		// The deadline restarts after each read, so timeout bounds a gap in the data, not the
		// whole reply.
		long deadline = System.currentTimeMillis() + timeout;
		try {
			while (count > 0) {
				int available = mInStream.available();
				if (available > 0) {
					// Reading no more than is available keeps the read from blocking past the
					// deadline.
					int read = mInStream.read(buffer, offset, Math.min(available, count));
					offset += read;
					count -= read;
					deadline = System.currentTimeMillis() + timeout;
				} else if (System.currentTimeMillis() < deadline) {
					sleep();
				} else {
					ULLog.d(TAG, "Wait timed out");
					return ErrorInfo.DEADDEV;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return ErrorInfo.DEVNOTCONNECTED;
		}
		return ErrorInfo.NOERROR;
	}

	/**
	 * Discards input until 100 ms pass without any, so a late or broken reply does not meet the
	 * next one.
	 */
	private void clearInput() {
		byte[] discard = new byte[MAX_DATA_SIZE];
		try {
			// quiet counts idle 1 ms polls and any data resets it, so this returns after about 100
			// ms without input.
			for (int quiet = 0; quiet < 100; quiet++) {
				if (mInStream.available() > 0) {
					mInStream.read(discard, 0, Math.min(mInStream.available(), discard.length));
					quiet = 0;
				}
				sleep();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void sleep() {
		try {
			// This sets the 1 ms poll interval. An interrupt is only logged, and polling
			// continues.
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the region in replies of up to MAX_DATA_SIZE bytes; the base has checked the region,
	 * the range and the buffer.
	 */
	@Override
	protected int memRead_SingleCmd(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer,
			int count) throws ULException {
		ByteBuffer params = createByteBuffer(4);
		int bytesRead = 0;
		while (bytesRead < count) {
			params.rewind();
			// Address and count go as 16-bit fields. For example, 1500 bytes from 0x100 are asked
			// for as 1024 at 0x100, then 476 at 0x500.
			params.putShort((short) (address + bytesRead));
			params.putShort((short) Math.min(count - bytesRead, MAX_DATA_SIZE));
			// The reply is appended at the buffer's position, so the advance is the number of
			// bytes received.
			int position = buffer.position();
			// query_async lets a running scan thread give the link to this read.
			ErrorInfo err = query_async(CMD_MEM_CAL_R, params, buffer, null, TIMEOUT, (byte) 0);
			if (err != ErrorInfo.NOERROR)
				throw new ULException(getAppContext(), err);
			// An empty reply stops the loop, and the count read so far is returned.
			if (buffer.position() == position)
				break;
			bytesRead += buffer.position() - position;
		}
		return bytesRead;
	}

	@Override
	public void flashLed(int flashCount) throws ULException {
		super.flashLed(flashCount);
		ByteBuffer params = createByteBuffer(1);
		// The byte cast keeps only the low 8 bits of flashCount.
		params.put((byte) flashCount);
		ErrorInfo err = query_async(CMD_BLINK_LED, params, null, null, TIMEOUT, (byte) 0);
		if (err != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), err);
	}

	/**
	 * @return the battery voltage in volts
	 */
	double readBatteryVoltage() throws ULException {
		ByteBuffer reply = createByteBuffer(2);
		ErrorInfo err = query_async(CMD_BATTERY_VOLTAGE, null, reply, null, TIMEOUT, (byte) 0);
		if (err != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), err);
		// The reply is unsigned millivolts; for example, 3700 gives 3.7 V.
		return (reply.getShort(0) & 0xFFFF) / 1000.0;
	}
}
