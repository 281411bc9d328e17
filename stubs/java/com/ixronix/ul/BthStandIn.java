/*
 * Stand-in for a BTH-1208LS reached over Bluetooth, not the real device. Under Robolectric, pair()
 * adds a named device to the default adapter's paired devices, and the two shadows below give its
 * RFCOMM socket in-memory streams. A thread then answers the command frames (0xDB, command, frame
 * ID, status, u16 count, data, checksum) as the device would: AIn raw counts, scans paced by the
 * pacer period into a FIFO of ramp samples, counter read/reset, LED blinks, calibration memory
 * (slope 1, offset 0, a valid date) and the battery voltage. Tests install the shadows with
 * @Config(shadows = {BthStandIn.ShadowDevice.class, BthStandIn.ShadowSocket.class}).
 */
package com.ixronix.ul;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BthStandIn {
	private static final byte STATUS_OK = 0;
	private static final byte STATUS_BADCMD = 1;
	private static final byte STATUS_BADARG = 2;
	private static final byte STATUS_NOTRUNNING = 3;
	private static final byte STATUS_OVERRUN = 4;
	private static final int MAX_DATA = 1024;

	/** Stand-ins by device address */
	private static final HashMap<String, BthStandIn> DEVICES = new HashMap<>();

	/** 40 coefficients (slope, offset) at 0x000, cal date at 0x200 */
	private final byte[] mEeprom = new byte[0x400];
	private final int[] mInputs = new int[8];
	private long mCounter;
	private int mBlinks;
	private double mBatteryVolts = 4.1;
	private int mFifoSamples = 24 * 1024 / 2;
	private volatile long mStallUntil;

	private boolean mScanning;
	private long mScanStart;
	/** Samples of the whole scan, 0 = continuous */
	private long mScanSamples;
	private double mSampleRate;
	private long mSamplesSent;
	private byte mLastStatus;
	private byte[] mLastData = new byte[0];

	private BthStandIn() {
		ByteBuffer eeprom = ByteBuffer.wrap(mEeprom).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 40; i++)
			eeprom.putFloat(1.0f).putFloat(0.0f);
		eeprom.position(0x200);
		eeprom.put(new byte[] { 24, 3, 15, 10, 30, 0 });	// 2024-03-15 10:30:00
	}

	/** Pairs a device with this name and address with the default adapter. */
	public static BthStandIn pair(String name, String address) {
		BthStandIn standIn = new BthStandIn();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
		Set<BluetoothDevice> paired = new HashSet<>();
		if (adapter.getBondedDevices() != null)
			paired.addAll(adapter.getBondedDevices());
		paired.add(device);
		((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(paired);
		DEVICES.put(address, standIn);
		return standIn;
	}

	/** Raw count that AIn reads on the channel; scans send the ramp instead */
	public synchronized void setInput(int channel, int counts) {
		mInputs[channel] = counts;
	}

	/** Edges on the counter input */
	public synchronized void pulse(int edges) {
		mCounter += edges;
	}

	/** Blinks asked for so far */
	public synchronized int blinks() {
		return mBlinks;
	}

	public synchronized void setBatteryVoltage(double volts) {
		mBatteryVolts = volts;
	}

	public synchronized void setFifoSize(int samples) {
		mFifoSamples = samples;
	}

	/** The radio link stalls: frames are answered only after ms; scans keep sampling meanwhile. */
	public void stallLink(int ms) {
		mStallUntil = System.nanoTime() + ms * 1000000L;
	}

	/** The device restarts: the scan and the counter are lost, the link stays. */
	public synchronized void restart() {
		mScanning = false;
		mCounter = 0;
	}

	/** Answers the frames of one link until the host closes it. */
	private void serve(ByteQueue in, ByteQueue out) {
		try {
			while (true) {
				byte[] head = in.readFully(6);
				int count = (head[4] & 0xFF) | (head[5] & 0xFF) << 8;
				byte[] rest = in.readFully(count + 1);
				byte sum = 0;
				for (byte b : head)
					sum += b;
				for (byte b : rest)
					sum += b;
				if (head[0] != (byte) 0xDB || sum != (byte) 0xFF)
					continue;	// a broken frame gets no answer

				long stall = (mStallUntil - System.nanoTime()) / 1000000;
				if (stall > 0)
					Thread.sleep(stall);

				ByteBuffer params = ByteBuffer.wrap(rest, 0, count).order(ByteOrder.LITTLE_ENDIAN);
				ByteBuffer data = ByteBuffer.allocate(MAX_DATA).order(ByteOrder.LITTLE_ENDIAN);
				byte status = handle(head[1], params, data);
				out.write(frame((byte) (head[1] | 0x80), head[2], status, data));
			}
		} catch (IOException | InterruptedException e) {
			// the host closed the link
		}
	}

	private synchronized byte handle(byte cmd, ByteBuffer params, ByteBuffer data) {
		switch (cmd) {
		case 0x10:	// AIN [chan, mode, range] -> u16 count
			data.putShort((short) mInputs[params.get(0) & 7]);
			return STATUS_OK;
		case 0x15:	// AINCONFIG_W: a range per channel; the counts do not depend on it
			return STATUS_OK;
		case 0x11:	// AINSCAN_START [scan count, retrigger count, period, channel mask, options]
			mScanSamples = params.getInt(0) & 0xFFFFFFFFL;
			mSampleRate = Bth1208ls.CLOCK_FREQ / ((params.getInt(8) & 0xFFFFFFFFL) + 1);
			mScanStart = System.nanoTime();
			mSamplesSent = 0;
			mScanning = true;
			return STATUS_OK;
		case 0x12:	// SENDDATA
			mLastStatus = sendData(data);
			mLastData = Arrays.copyOf(data.array(), data.position());
			return mLastStatus;
		case 0x18:	// RESENDDATA: the last data reply again
			data.put(mLastData);
			return mLastStatus;
		case 0x13:	// AINSTOP
			mScanning = false;
			return STATUS_OK;
		case 0x30:	// CTR_R -> 8 bytes
			data.putLong(mCounter);
			return STATUS_OK;
		case 0x31:	// CTR_W: reset
			mCounter = 0;
			return STATUS_OK;
		case 0x40:	// blink LED [count]
			mBlinks += params.get(0) & 0xFF;
			return STATUS_OK;
		case 0x42: {	// cal memory read [address u16, count u16]
			int address = params.getShort(0) & 0xFFFF;
			int count = params.getShort(2) & 0xFFFF;
			if (address + count > mEeprom.length || count > MAX_DATA)
				return STATUS_BADARG;
			data.put(mEeprom, address, count);
			return STATUS_OK;
		}
		case 0x48:	// battery voltage -> u16 mV
			data.putShort((short) Math.round(mBatteryVolts * 1000));
			return STATUS_OK;
		default:
			return STATUS_BADCMD;
		}
	}

	/**
	 * Hands out the samples paced so far, up to one reply; a FIFO that has overflowed stops the
	 * scan with an overrun. Sample k of the scan is the ramp value k mod 4096.
	 */
	private byte sendData(ByteBuffer data) {
		if (!mScanning)
			return STATUS_NOTRUNNING;
		long paced = (long) ((System.nanoTime() - mScanStart) / 1e9 * mSampleRate);
		if (mScanSamples != 0)
			paced = Math.min(paced, mScanSamples);
		if (paced - mSamplesSent > mFifoSamples) {
			mScanning = false;
			return STATUS_OVERRUN;
		}
		while (mSamplesSent < paced && data.remaining() >= 2)
			data.putShort((short) (mSamplesSent++ % 4096));
		return STATUS_OK;
	}

	private static byte[] frame(byte cmd, byte frameId, byte status, ByteBuffer data) {
		int count = data.position();
		ByteBuffer frame = ByteBuffer.allocate(7 + count).order(ByteOrder.LITTLE_ENDIAN);
		frame.put((byte) 0xDB).put(cmd).put(frameId).put(status).putShort((short) count).put(data.array(), 0, count);
		byte sum = 0;
		for (int i = 0; i < frame.position(); i++)
			sum += frame.get(i);
		frame.put((byte) (0xFF - sum));
		return frame.array();
	}

	/** One direction of the link; the reader can poll available() as with a real socket. */
	private static final class ByteQueue {
		private final ArrayDeque<Byte> mBytes = new ArrayDeque<>();
		private boolean mClosed;

		synchronized void write(byte[] bytes) throws IOException {
			if (mClosed)
				throw new IOException("link closed");
			for (byte b : bytes)
				mBytes.add(b);
			notifyAll();
		}

		synchronized int read(byte[] buffer, int offset, int length) throws IOException {
			while (mBytes.isEmpty()) {
				if (mClosed)
					return -1;
				try {
					wait();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			int count = Math.min(length, mBytes.size());
			for (int i = 0; i < count; i++)
				buffer[offset + i] = mBytes.poll();
			return count;
		}

		byte[] readFully(int length) throws IOException {
			byte[] bytes = new byte[length];
			for (int done = 0; done < length; ) {
				int count = read(bytes, done, length - done);
				if (count < 0)
					throw new IOException("link closed");
				done += count;
			}
			return bytes;
		}

		synchronized void close() {
			mClosed = true;
			notifyAll();
		}

		InputStream input() {
			return new InputStream() {
				@Override
				public int read() throws IOException {
					byte[] one = new byte[1];
					return (read(one, 0, 1) < 0) ? -1 : one[0] & 0xFF;
				}

				@Override
				public int read(byte[] buffer, int offset, int length) throws IOException {
					return ByteQueue.this.read(buffer, offset, length);
				}

				@Override
				public int available() {
					synchronized (ByteQueue.this) {
						return mBytes.size();
					}
				}
			};
		}

		OutputStream output() {
			return new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					ByteQueue.this.write(new byte[] { (byte) b });
				}

				@Override
				public void write(byte[] buffer, int offset, int length) throws IOException {
					ByteQueue.this.write(Arrays.copyOfRange(buffer, offset, offset + length));
				}
			};
		}
	}

	/** Each RFCOMM socket of a paired stand-in reaches that stand-in. */
	@Implements(BluetoothDevice.class)
	public static class ShadowDevice extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice mRealDevice;

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			((ShadowSocket) Shadow.extract(socket)).mStandIn = DEVICES.get(mRealDevice.getAddress());
			return socket;
		}
	}

	/** RFCOMM socket whose streams are the stand-in's link; connect fails with no stand-in. */
	@Implements(BluetoothSocket.class)
	public static class ShadowSocket {
		private BthStandIn mStandIn;
		private boolean mConnected;
		private final ByteQueue mFromHost = new ByteQueue();
		private final ByteQueue mToHost = new ByteQueue();

		@Implementation
		protected void connect() throws IOException {
			if (mStandIn == null)
				throw new IOException("no device answers");
			Thread thread = new Thread(() -> mStandIn.serve(mFromHost, mToHost), "BthStandIn");
			thread.setDaemon(true);
			thread.start();
			mConnected = true;
		}

		@Implementation
		protected InputStream getInputStream() {
			return mToHost.input();
		}

		@Implementation
		protected OutputStream getOutputStream() {
			return mFromHost.output();
		}

		@Implementation
		protected boolean isConnected() {
			return mConnected;
		}

		@Implementation
		protected void close() {
			mFromHost.close();
			mToHost.close();
			mConnected = false;
		}
	}
}
