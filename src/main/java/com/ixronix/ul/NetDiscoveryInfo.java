/*
 * Holds one discovered device's reply fields, plus the host interface and port that found it.
 */
package com.ixronix.ul;

import java.net.InetAddress;
import java.net.InterfaceAddress;

class NetDiscoveryInfo
{
	int productId;
	float fwVer;
	String netBiosName;
	String macAddr;
	InetAddress ipAddr;
	InterfaceAddress ifcAddr;
	NetInterfaceType ifcType;
	int discoveryPort;
}
