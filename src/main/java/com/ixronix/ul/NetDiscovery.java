/*
 * Finds network DAQ devices by sending a one-byte UDP discovery command and turning valid 64-byte
 * replies into NetDiscoveryInfo records. discoverDevices broadcasts on the Ethernet and then the
 * Wi-Fi interface and collects every responder. discoverDevice queries one address, either on a
 * given interface or by trying Ethernet, then Wi-Fi, then mobile until one answers. Both set the
 * mode fields, run a Discovery_Thread and block on join, so the socket work happens on another
 * thread while the call stays synchronous. Results accumulate in mDiscoveredDevList, and
 * alreadyDiscovered skips MAC addresses that are already listed.
 */
package com.ixronix.ul;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixronix.ul.debug.ULLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

class NetDiscovery
{
	private static final String TAG = "UL->"+NetDiscovery.class.getSimpleName();
	/**
	 * Replies of any other length are dropped.
	 */
	private static final int DEV_DESC_LEN = 64;
	/**
	 * Sent as the only byte of the request, and must come back as byte 0 of a valid reply.
	 */
	private static final int DISCOVERY_CMD = 0x44;
	/**
	 * Receive timeout in milliseconds; the default for broadcasts and the minimum for directed
	 * searches.
	 */
	private static final int DISCOVERY_TO = 250;

	Context mContext;
	InetAddress mTragetIPAddr;
	int mDiscoveryPort = 0;
	/**
	 * Chooses between broadcast and directed sending in fillDiscoveredDevList and in
	 * Discovery_Thread.
	 */
	boolean mBroadCastMode;
	Discovery_Thread mDiscoveryThread = null;
	/**
	 * Interface for a directed search; null means trying Ethernet, Wi-Fi and mobile in turn.
	 */
	NetInterfaceType mNetIfc;
	/**
	 * discoverDevices does not reset this, so a broadcast uses the timeout left by the last
	 * discoverDevice call.
	 */
	int mDiscoveryTimeout;
	ArrayList<NetDiscoveryInfo> mDiscoveredDevList;

	NetDiscovery(Context context)
	{
		mContext = context;
		mDiscoveryPort = 0;
		mTragetIPAddr = null;
		mNetIfc = null;
		mDiscoveryTimeout = DISCOVERY_TO;
		// Only a directed search (discoverDevice) clears this list, so results from earlier
		// broadcast searches stay in it. alreadyDiscovered skips repeated MACs.
		mDiscoveredDevList = new ArrayList<NetDiscoveryInfo>();
	}

	/**
	 * Returns the shared list itself, which later searches may change.
	 */
	public ArrayList<NetDiscoveryInfo> discoverDevices(int port)
	{
		mDiscoveryPort = port;
		mBroadCastMode = true;
		mDiscoveryThread = new Discovery_Thread();
		mDiscoveryThread.setPriority(Thread.NORM_PRIORITY);
		mDiscoveryThread.start();
		try
		{
			mDiscoveryThread.join();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return mDiscoveredDevList;
	}

	/**
	 * Returns the first device that answers, or null. A timeout below 250 is raised, so 100
	 * becomes 250 while 1000 stays 1000.
	 */
	public NetDiscoveryInfo discoverDevice(NetInterfaceType netIfc, InetAddress ipAddress, int port, int timeout)
	{
		NetDiscoveryInfo netDiscoveryInfo = null;

		mNetIfc = netIfc;
		mTragetIPAddr = ipAddress;
		mDiscoveryPort = port;
		mBroadCastMode = false;
		// The result is the head of the list, so results of earlier searches are dropped first.
		mDiscoveredDevList.clear();
		if(timeout < DISCOVERY_TO)
			mDiscoveryTimeout = DISCOVERY_TO;
		else
			mDiscoveryTimeout = timeout;
		mDiscoveryThread = new Discovery_Thread();
		mDiscoveryThread.setPriority(Thread.NORM_PRIORITY);
		mDiscoveryThread.start();
		try
		{
			mDiscoveryThread.join();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		if(!mDiscoveredDevList.isEmpty())
			netDiscoveryInfo = mDiscoveredDevList.get(0);

		return netDiscoveryInfo;
	}

	/**
	 * Binds to the interface's IPv4 address, sends the command, then reads replies. A broadcast
	 * keeps reading until a receive times out, while a directed search stops at the first valid
	 * reply. A missing interface only logs a message.
	 */
	void fillDiscoveredDevList(NetInterfaceType netIfc)
	{
		ULLog.d(TAG + "<-----", "fillDiscoveredDevList");
		int bytesReceived, i;
		DatagramSocket discSkt;
		ByteBuffer responseBuf;
		byte[] data = new byte[1];
		DatagramPacket sendPacket, resvPacket;
		InterfaceAddress ifcAddr = getNetInfcAddr(netIfc);
		if(ifcAddr == null)
		{
			ULLog.d(TAG + "!!!!!", "#### Network interface is not available "
					+ netIfc.toString());
		}
		else
		{
			try
			{
				// Port 0 picks any free local port; binding to the interface address sends the
				// request out through that interface.
				discSkt = new DatagramSocket(0, ifcAddr.getAddress());
				discSkt.setSoTimeout(mDiscoveryTimeout);

				InetAddress targerAddr;
				if (mBroadCastMode)
				{
					discSkt.setBroadcast(true);
					targerAddr = ifcAddr.getBroadcast();
				} else
				{
					targerAddr = mTragetIPAddr;
					// Connecting makes the socket accept only packets from the target address and
					// port.
					discSkt.connect(targerAddr, mDiscoveryPort);
				}
				data[0] = (byte) DISCOVERY_CMD;

				sendPacket = new DatagramPacket(data, 1, targerAddr, mDiscoveryPort);
				try
				{
					discSkt.send(sendPacket);

					// A buffer larger than 64 bytes lets longer replies show their true length and
					// be rejected, instead of being cut down to 64 and passing the length check.
					responseBuf = DaqDevice.createByteBuffer(512);
					resvPacket = new DatagramPacket(responseBuf.array(), responseBuf.capacity(),
							targerAddr, mDiscoveryPort);

					try
					{
						while (true)
						{
							Arrays.fill(responseBuf.array(), (byte) 0);
							discSkt.receive(resvPacket);
							bytesReceived = resvPacket.getLength();
							// Reply layout read below: byte 0 command, bytes 1 to 6 MAC, 7 to 8
							// product id, 9 to 10 firmware, 11 to 26 name.
							if (bytesReceived != DEV_DESC_LEN || responseBuf.get(0) != DISCOVERY_CMD)
							{
								ULLog.d(TAG + "!!!!!", "#### Invalid discovery response!!!");
								continue;
							}
							NetDiscoveryInfo discoveryProp = new NetDiscoveryInfo();
							StringBuilder strBuilder = new StringBuilder();
							// %02X of a Byte prints it unsigned, so bytes 0x00 and 0xAB give
							// "00:AB" in the string.
							for (i = 1; i <= 6; i++)
								strBuilder.append(String.format("%02X%s", responseBuf.get(i),
										(i < 6) ? ":" : ""));
							discoveryProp.macAddr = strBuilder.toString();
							// Duplicates are also skipped across broadcasts, since only
							// discoverDevice clears the list.
							if (alreadyDiscovered(discoveryProp.macAddr))
								continue;
							discoveryProp.productId = responseBuf.getShort(7);
							try
							{
								// The 16-bit value is printed in hex and those digits are parsed
								// as decimal: 0x0123 gives "123", which becomes 1.23. A digit from
								// A to F makes parsing throw, and the version becomes 0.
								discoveryProp.fwVer = (float) (Integer.parseInt(Integer
										.toHexString(responseBuf.getShort(9) & 0xffff)) / 100.0);
							} catch (Exception e)
							{
								ULLog.d(TAG, "Invalid firmware version!!!");
								discoveryProp.fwVer = 0;
								e.printStackTrace();
							}
							strBuilder = new StringBuilder();
							// Name bytes are read unsigned; a negative byte is no valid character.
							for (i = 11; i <= 26; i++)
								strBuilder.append(String.format("%C", responseBuf.get(i) & 0xff));
							// %C upper-cases each character, and trim removes padding spaces and
							// zero bytes at either end.
							discoveryProp.netBiosName = strBuilder.toString().trim();
							// The device address comes from the packet's source, not from the
							// payload.
							discoveryProp.ipAddr = resvPacket.getAddress();
							discoveryProp.ifcAddr = ifcAddr;
							discoveryProp.ifcType = netIfc;
							ULLog.d(TAG, "******* Net Device discovered ********");
							ULLog.d(TAG, "NetBIOS Name: " + discoveryProp.netBiosName);
							ULLog.d(TAG, "Device IP Address: " + discoveryProp.ipAddr);
							ULLog.d(TAG, "Host Interface Type: " + discoveryProp.ifcType.toString());
							ULLog.d(TAG, "Host Interface IP Address: " + discoveryProp.ifcAddr);

							discoveryProp.discoveryPort = mDiscoveryPort;
							mDiscoveredDevList.add(discoveryProp);
							if (!mBroadCastMode)
								break;
						}

					} catch (IOException e)
					{
						// A timeout is the normal end of the read loop, so it is not logged.
						if (!(e instanceof SocketTimeoutException))
						{
							e.printStackTrace();
						}
					}
					discSkt.close();
				} catch (IOException e)
				{
					e.printStackTrace();
					discSkt.close();
				}
			} catch (SocketException e)
			{
				e.printStackTrace();
			}
			ULLog.d(TAG + "----->", "fillDiscoveredDevList");

		}
	}

	/**
	 * Returns the first non-loopback IPv4 address of the first interface whose name starts with
	 * the prefix, so "rmnet" matches "rmnet0". Returns null for a null or empty name or when
	 * nothing matches.
	 */
	private InterfaceAddress getIfcAddr(String ifcName)
	{
		InterfaceAddress ifcAddr = null;
		boolean found = false;
		if (ifcName == null || ifcName.isEmpty())
			return ifcAddr;
		try
		{
			ArrayList<NetworkInterface> ifcs = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ifc : ifcs)
			{
				if (found)
					break;
				if (ifc.getName().startsWith(ifcName))
				{
					List<InterfaceAddress> ifcAddrs = ifc
							.getInterfaceAddresses();
					for (InterfaceAddress addr : ifcAddrs)
					{
						if (!addr.getAddress().isLoopbackAddress()
								&& InetAddressUtils.isIPv4Address(addr
										.getAddress().getHostAddress())) // discard
																			// ipv6
																			// addresses
						{
							ifcAddr = addr;
							found = true;
							break;
						}
					}
				}
			}
		} catch (SocketException e)
		{
			// Assume no ifc are present.
			ULLog.d(TAG,
					"### Need android.permission.INTERNET permission. "
							+ "Declare android.permission.INTERNET permission in the "
							+ "manifest file to allow Universal Library to detect ethernet DAQ devices");
			e.printStackTrace();
		}

		return ifcAddr;
	}

	/**
	 * Returns an empty string when Wi-Fi is off or any step fails, including a null interface from
	 * the lookup. The int is written little-endian so its low byte becomes the first octet:
	 * 0x0100A8C0 gives 192.168.0.1.
	 */
	private String getWifiAdapterName()
	{
		String wifiIfcName = new String("");
		WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

		try
		{
			if (wifiMgr.isWifiEnabled())
			{
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();

				ByteBuffer byteBuffer = ByteBuffer.allocate(4);
				byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				byteBuffer.putInt(ipAddress);
				InetAddress addr = InetAddress.getByAddress(byteBuffer.array());
				NetworkInterface ifc = NetworkInterface.getByInetAddress(addr);
				wifiIfcName = ifc.getName();
			}
		} catch (Exception e)
		{
			if (e instanceof SecurityException)
			{
				ULLog.d(TAG, "### Need android.permission.ACCESS_WIFI_STATE permission. "
						+ "Declare android.permission.ACCESS_WIFI_STATE permission in the "
						+ "manifest file to allow Universal Library to detect ethernet DAQ devices");
			}
			e.printStackTrace();
		}
		return wifiIfcName;
	}

	/**
	 * A linear scan comparing MAC strings exactly, so the case and separators must match the
	 * format built above.
	 */
	boolean alreadyDiscovered(String mac)
	{
		boolean alreadyDiscovered = false;

		Iterator<NetDiscoveryInfo> disCoveredDevIterator = mDiscoveredDevList.iterator();
		while (disCoveredDevIterator.hasNext())
		{
			NetDiscoveryInfo netDiscoveryInfo = disCoveredDevIterator.next();
			if (netDiscoveryInfo.macAddr.equals(mac))
			{
				alreadyDiscovered = true;
				break;
			}
		}
		return alreadyDiscovered;
	}

	/**
	 * Wi-Fi uses the name of the adapter holding the Wi-Fi address, Ethernet the prefix "eth0" and
	 * mobile "rmnet"; any other type gives null.
	 */
	private InterfaceAddress getNetInfcAddr(NetInterfaceType netIfc)
	{
		String wifiIfcName;
		InterfaceAddress ifcAddr = null;

		if (netIfc == NetInterfaceType.WIFI)
		{
			wifiIfcName = getWifiAdapterName();
			ifcAddr = getIfcAddr(wifiIfcName);
		} else if (netIfc == NetInterfaceType.ETHERNET)
			ifcAddr = getIfcAddr("eth0");
		else if (netIfc == NetInterfaceType.MOBILE)
		{
			ifcAddr = getIfcAddr("rmnet");
		}
		return ifcAddr;
	}

	public boolean isInterfaceAvailable(NetInterfaceType netIfc)
	{
		boolean available = false;

		InterfaceAddress ifcAddr = getNetInfcAddr(netIfc);
		if(ifcAddr != null)
			available = true;

		return available;
	}

	/**
	 * Reads the mode fields set before start; starting the thread makes those writes visible to
	 * it.
	 */
	private class Discovery_Thread extends Thread
	{
		public void run()
		{
			if(mBroadCastMode)
			{
				fillDiscoveredDevList(NetInterfaceType.ETHERNET);
				fillDiscoveredDevList(NetInterfaceType.WIFI);
			}
			else if(mNetIfc != null)
			{
				fillDiscoveredDevList(mNetIfc);
			}
			else
			{
				fillDiscoveredDevList(NetInterfaceType.ETHERNET);
				// The list was cleared by discoverDevice, so an empty list means no interface
				// tried so far has answered.
				if(mDiscoveredDevList.isEmpty())
				{
					fillDiscoveredDevList(NetInterfaceType.WIFI);
					if(mDiscoveredDevList.isEmpty())
						fillDiscoveredDevList(NetInterfaceType.MOBILE);
				}
			}
		}
	}
}
