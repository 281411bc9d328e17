// Stand-in for a network DAQ device (E-1608 or E-TC), not the real device. It listens on
// 127.0.0.1 only: UDP and TCP commands on port P, the data socket on P+1. It answers the
// discovery, connection-code and MAC datagrams and the framed TCP commands the library sends,
// keeping its memory images (configs with the serial number, cal, user, settings), counter,
// analog outputs and thermocouple settings as state. Frames with a bad start byte or checksum
// are dropped without a reply.
package com.ixronix.ul;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class NetDeviceStandIn implements Closeable {

	public static final int E1608_ID = 303;
	public static final int ETC_ID = 304;
	/**
	 * Reply faults a test can inject; they apply to every TCP reply while set. FAULT_DROP: the
	 * link is lost part way through a reply (only its header goes out, then the connection closes).
	 */
	public static final int FAULT_NONE = 0, FAULT_CHECKSUM = 1, FAULT_FRAME_ID = 2, FAULT_DROP = 3;

	private static final byte FRAME_START = (byte) 0xDB;
	private static final byte UDP_DISCOVER = 0x44, UDP_CONNECT = 0x43;
	private static final int FW_VERSION = 0x0123;	// read by the host as 1.23
	private static final int SERIAL_ADDR = 0x10, CAL_COEF_END = 0x30, CAL_DATE_ADDR = 0x30,
			CONN_CODE_ADDR = 0x12, DEF_SUBNET_ADDR = 0x06, DEF_GATEWAY_ADDR = 0x0A;
	private static final byte[] CAL_DATE = {24, 5, 17, 10, 30, 0};	// 2024-05-17 10:30:00

	private final int mProductId;
	private final byte[] mMac;
	private final InetAddress mAddr = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
	private DatagramSocket mUdp;
	private ServerSocket mCmdServer, mDataServer;
	private volatile Socket mCmdClient, mDataClient;
	private volatile boolean mClosed;
	private volatile int mFault = FAULT_NONE;

	// memory images, indexed by the host's memory commands
	private final byte[] mConfigs = new byte[0x20], mCal = new byte[0x40], mUser = new byte[0x400],
			mSettings = new byte[0x20];
	private int mActiveCode;
	private long mCounter;
	private final int[] mAo = new int[2];
	private final byte[] mTcTypes = new byte[8];
	private final float[] mTemps = new float[8];
	private final float[] mCjc = {23.5f, 23.5f};
	private byte mMeasureConfig;

	/**
	 * @param productId E1608_ID or ETC_ID
	 * @param port the UDP/TCP command port; 0 picks a free one (with P+1 free for data)
	 */
	public NetDeviceStandIn(int productId, int port) throws IOException {
		mProductId = productId;
		mMac = new byte[] {0x02, 0x00, 0x5E, 0x10, (byte) (productId >> 8), (byte) productId};
		for (int tries = 0; mUdp == null; tries++) {
			try {
				bind(port);
			} catch (IOException e) {
				close();
				mClosed = false;
				if (port != 0 || tries > 20)
					throw e;
			}
		}
		ByteBuffer cal = le(ByteBuffer.wrap(mCal));
		while (cal.position() < CAL_COEF_END)
			cal.putFloat(1.0f).putFloat(0.0f);	// slope 1, offset 0
		System.arraycopy(CAL_DATE, 0, mCal, CAL_DATE_ADDR, CAL_DATE.length);
		byte[] serial = String.format("%08d", productId).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(serial, 0, mConfigs, SERIAL_ADDR, serial.length);
		le(ByteBuffer.wrap(mSettings)).putShort((short) 0).put(mAddr.getAddress())
				.put(new byte[] {(byte) 255, 0, 0, 0}).put(mAddr.getAddress());
		Arrays.fill(mTcTypes, (byte) 2);	// type K
		Arrays.fill(mTemps, 25.0f);
		start(this::serveUdp);
		start(this::serveCmd);
		start(this::serveData);
	}

	public int getPort() {
		return mUdp.getLocalPort();
	}

	/** MAC as the library prints it, e.g. 02:00:5E:10:01:2F. */
	public String getMac() {
		StringBuilder sb = new StringBuilder();
		for (byte b : mMac)
			sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
		return sb.toString();
	}

	public String getName() {
		return (mProductId == ETC_ID ? "E-TC-" : "E-1608-") + String.format("%04X", mProductId);
	}

	public String getSerialNumber() {
		return new String(mConfigs, SERIAL_ADDR, 8, StandardCharsets.US_ASCII);
	}

	public void setReplyFault(int fault) {
		mFault = fault;
	}

	/** Events seen at the counter input. */
	public synchronized void countEvents(long events) {
		mCounter += events;
	}

	/** The temperature at a thermocouple input, in degrees C. */
	public synchronized void setTemperature(int channel, float celsius) {
		mTemps[channel] = celsius;
	}

	/** The last count written to an analog output channel. */
	public synchronized int getAnalogOut(int channel) {
		return mAo[channel];
	}

	public synchronized int getTcCode(int channel) {
		return mTcTypes[channel];
	}

	@Override
	public void close() {
		mClosed = true;
		closeQuietly(mUdp);
		closeQuietly(mCmdServer);
		closeQuietly(mDataServer);
		closeQuietly(mCmdClient);
		closeQuietly(mDataClient);
	}

	private void bind(int port) throws IOException {
		mCmdServer = new ServerSocket(port, 1, mAddr);
		mDataServer = new ServerSocket(mCmdServer.getLocalPort() + 1, 1, mAddr);
		mUdp = new DatagramSocket(mCmdServer.getLocalPort(), mAddr);
	}

	private interface Server {
		void serve() throws IOException;
	}

	private void start(Server server) {
		Thread thread = new Thread(() -> {
			try {
				server.serve();
			} catch (IOException e) {
				if (!mClosed)
					e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void serveUdp() throws IOException {
		byte[] buf = new byte[512];
		while (!mClosed) {
			DatagramPacket request = new DatagramPacket(buf, buf.length);
			mUdp.receive(request);
			byte[] reply = null;
			if (request.getLength() == 1 && buf[0] == UDP_DISCOVER) {
				reply = new byte[64];
				ByteBuffer bb = le(ByteBuffer.wrap(reply));
				bb.put(UDP_DISCOVER).put(mMac).putShort((short) mProductId).putShort((short) FW_VERSION);
				bb.put(String.format("%-16s", getName()).getBytes(StandardCharsets.US_ASCII));
			} else if (request.getLength() == 5 && buf[0] == UDP_CONNECT) {
				int code = le(ByteBuffer.wrap(buf)).getInt(1);
				int status;
				synchronized (this) {
					// 3: held by a TCP client, 1: wrong code, 0: accepted
					status = (mCmdClient != null) ? 3 : (code != mActiveCode) ? 1 : 0;
				}
				reply = new byte[] {UDP_CONNECT, (byte) status};
			}
			if (reply != null)
				mUdp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
		}
	}

	private void serveCmd() throws IOException {
		while (!mClosed) {
			Socket client = mCmdServer.accept();
			mCmdClient = client;
			try {
				serveFrames(client);
			} catch (IOException e) {
				// client gone
			} finally {
				closeQuietly(client);
				mCmdClient = null;
			}
		}
	}

	private void serveData() throws IOException {
		while (!mClosed) {
			Socket client = mDataServer.accept();
			mDataClient = client;
			InputStream in = client.getInputStream();
			try {
				while (in.read() >= 0) {
					// the host only reads from this socket
				}
			} catch (IOException e) {
				// closed
			}
			closeQuietly(client);
			mDataClient = null;
		}
	}

	private void serveFrames(Socket client) throws IOException {
		DataInputStream in = new DataInputStream(client.getInputStream());
		while (true) {
			int first = in.read();
			if (first < 0)
				return;
			if ((byte) first != FRAME_START)
				continue;	// not a frame start: skipped
			byte[] head = new byte[6];
			head[0] = FRAME_START;
			in.readFully(head, 1, 5);
			int count = le(ByteBuffer.wrap(head)).getShort(4) & 0xFFFF;
			byte[] data = new byte[count + 1];
			in.readFully(data);
			if ((sum(head, 6) + sum(data, data.length) & 0xFF) != 0xFF)
				continue;	// bad checksum: dropped without a reply
			ByteBuffer reply = le(ByteBuffer.allocate(1024));
			reply.position(6);
			int status;
			synchronized (this) {
				status = execute(head[1], le(ByteBuffer.wrap(data, 0, count)), reply);
			}
			int n = reply.position() - 6;
			reply.put(0, FRAME_START).put(1, (byte) (head[1] | 0x80));
			reply.put(2, (byte) (head[2] + (mFault == FAULT_FRAME_ID ? 1 : 0)));
			reply.put(3, (byte) status).putShort(4, (short) n);
			reply.put((byte) (0xFF - sum(reply.array(), reply.position()) + (mFault == FAULT_CHECKSUM ? 1 : 0)));
			int length = (mFault == FAULT_DROP) ? 6 : reply.position();
			client.getOutputStream().write(reply.array(), 0, length);	// one write per reply
			if (head[1] == 0x51 || mFault == FAULT_DROP)
				return;	// reset or lost link: the device drops the connection
		}
	}

	/** Runs one command; reply data is put at reply's position. Returns the status byte. */
	private int execute(byte cmd, ByteBuffer req, ByteBuffer reply) {
		switch (cmd) {
		case 0x50:	// blink LED [count]
			return req.remaining() == 1 ? 0 : 1;
		case 0x51:	// reset: a new connection code takes effect
			mActiveCode = le(ByteBuffer.wrap(mSettings)).getInt(CONN_CODE_ADDR);
			return 0;
		case 0x52:	// status, bit0 = data socket connected
			reply.putShort((short) (mDataClient != null ? 1 : 0));
			return 0;
		case 0x54:	// network config: IP, subnet, gateway
			reply.put(mAddr.getAddress()).put(mSettings, DEF_SUBNET_ADDR, 4).put(mSettings, DEF_GATEWAY_ADDR, 4);
			return 0;
		case 0x40: return memRead(mConfigs, req, reply);
		case 0x41: return memWrite(mConfigs, req);
		case 0x42: return memRead(mCal, req, reply);
		case 0x44: return memRead(mUser, req, reply);
		case 0x45: return memWrite(mUser, req);
		case 0x46: return memRead(mSettings, req, reply);
		case 0x47: return memWrite(mSettings, req);
		}
		return (mProductId == ETC_ID) ? executeETc(cmd, req, reply) : executeE1608(cmd, req, reply);
	}

	private int executeE1608(byte cmd, ByteBuffer req, ByteBuffer reply) {
		switch (cmd) {
		case 0x13:	// AINSTOP [1] closes the data socket
			if (req.remaining() == 1 && req.get(0) == 1)
				closeQuietly(mDataClient);
			return 0;
		case 0x20:	// AOUT [chan, count u16]
			if (req.remaining() != 3 || req.get(0) < 0 || req.get(0) >= mAo.length)
				return 1;
			mAo[req.get(0)] = req.getShort(1) & 0xFFFF;
			return 0;
		case 0x30:	// counter read
			reply.putLong(mCounter);
			return 0;
		case 0x31:	// counter reset
			mCounter = 0;
			return 0;
		}
		return 1;
	}

	private int executeETc(byte cmd, ByteBuffer req, ByteBuffer reply) {
		switch (cmd) {
		case 0x10:	// TIN [chan mask, units 0 temp/1 volts/2 raw, wait for new data]
			if (req.remaining() != 3 || req.get(1) > 2)
				return 1;
			for (int ch = 0; ch < 8; ch++) {
				if ((req.get(0) & (1 << ch)) != 0)
					reply.putFloat(reading(ch, req.get(1)));
			}
			return 0;
		case 0x11:	// CJC
			reply.putFloat(mCjc[0]).putFloat(mCjc[1]);
			return 0;
		case 0x12:	// TC types
			reply.put(mTcTypes);
			return 0;
		case 0x13:	// TC types [8 codes 0..8]
			if (req.remaining() != 8)
				return 1;
			for (int ch = 0; ch < 8; ch++) {
				if (req.get(ch) < 0 || req.get(ch) > 8)
					return 1;
			}
			req.get(mTcTypes);
			return 0;
		case 0x16:	// measure config
			reply.put(mMeasureConfig);
			return 0;
		case 0x17:
			if (req.remaining() != 1)
				return 1;
			mMeasureConfig = req.get(0);
			return 0;
		case 0x1E:	// factory cal date
		case 0x20:	// field cal date
			reply.put(CAL_DATE);
			return 0;
		}
		return 1;
	}

	/**
	 * A disabled channel reads -9999. Volts use a plain Seebeck coefficient per TC type relative
	 * to the CJC; raw is that voltage in counts of a 24-bit +/-78.125 mV input.
	 */
	private float reading(int ch, int units) {
		final double[] seebeck = {0, 52e-6, 41e-6, 43e-6, 68e-6, 10e-6, 10e-6, 8e-6, 39e-6};
		if (mTcTypes[ch] == 0)
			return -9999f;
		double volts = (mTemps[ch] - mCjc[ch / 4]) * seebeck[mTcTypes[ch]];
		return (float) (units == 0 ? mTemps[ch] : units == 1 ? volts : volts / 0.078125 * (1 << 23));
	}

	private static int memRead(byte[] mem, ByteBuffer req, ByteBuffer reply) {
		if (req.remaining() != 4)
			return 1;
		int addr = req.getShort(0) & 0xFFFF;
		int count = req.getShort(2) & 0xFFFF;
		if (addr >= mem.length)
			return 1;
		reply.put(mem, addr, Math.min(Math.min(count, mem.length - addr), reply.remaining() - 1));
		return 0;
	}

	private static int memWrite(byte[] mem, ByteBuffer req) {
		if (req.remaining() < 2)
			return 1;
		int addr = req.getShort(0) & 0xFFFF;
		int count = req.remaining() - 2;
		if (addr + count > mem.length)
			return 1;
		req.position(req.position() + 2);
		req.get(mem, addr, count);
		return 0;
	}

	private static int sum(byte[] bytes, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++)
			sum += bytes[i];
		return sum;
	}

	private static ByteBuffer le(ByteBuffer bb) {
		return bb.order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void closeQuietly(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
