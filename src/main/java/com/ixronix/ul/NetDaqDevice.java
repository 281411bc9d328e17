/*
 * Drives a data acquisition device over Ethernet: discovers devices, opens a UDP socket and a TCP
 * command socket, and exchanges short command/response messages. Static discovery lists, filled by
 * getNetDeviceInfoList and getNetDeviceInfo, are shared by every instance and map a MAC string to
 * the address, port and interface used by connectToDevice. After connect sets mConnected, each TCP
 * exchange goes through tcpQuery, which memRead, memWrite and the settings and status methods
 * build on. The memory command bytes start at 0 and must be set through the protected setters
 * before any memory or serial-number access.
 */
package com.ixronix.ul;

import android.content.Context;

import com.ixronix.ul.debug.ULLog;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Ethernet flavour of DaqDevice; it holds one UDP socket for discovery-style queries and one TCP
 * socket for commands, and both are replaced on every connect and cleared by releaseSockets.
 */
class NetDaqDevice extends DaqDevice {

	private static final String TAG = "UL->" + NetDaqDevice.class.getSimpleName();

	/**
	 * UDP port passed to broadcast discovery in getNetDeviceInfoList; a manual lookup uses the
	 * caller's port instead.
	 */
	private static final int DISCOVERY_PORT = 54211;
	private static final byte DISCOVERY_CMD = 0x44; 		// 'D'
	private static final byte CONNECTION_CMD = 0x43; 		// 'C'
	private static final byte CMD_NET_CFG = (byte)0x54;		// 'T'
	private static final byte CMD_BLINKLED = (byte)0x50;	// 'P'
	private static final byte CMD_STATUS = (byte)0x52;		// 'R'
	private static final byte CMD_RESET = (byte)0x51;		// 'Q'
	private static final byte CMD_AINSTOP = (byte)0x13;
	/**
	 * EEPROM offset used by readSerialNumber; stays 0 unless setSerialNumAddr is called before
	 * connect reads the serial number.
	 */
	private int mSerialNumAddr = 0;
	/**
	 * Memory command bytes used by memRead, memWrite and readSerialNumber; each stays 0 until its
	 * setter runs, and 0 is then sent as the command.
	 */
	private byte mCmd_Mem_User_R = 0;
	private byte mCmd_Mem_User_W = 0;
	private byte mCmd_Mem_Cal_R = 0;
	private byte mCmd_Mem_Cal_W = 0;
	private byte mCmd_Mem_Settings_R = 0;
	private byte mCmd_Mem_Settings_W = 0;
	private byte mCmd_Mem_Configs_R = 0;
	private byte mCmd_Mem_Configs_W = 0;
	/**
	 * Static, so shared by all instances: the auto list is rebuilt on each getNetDeviceInfoList
	 * call, while the manual list is created lazily and grows with each successful
	 * getNetDeviceInfo call.
	 */
	private static ArrayList<NetDiscoveryInfo> mNetAutoDiscoveryInfo = null;
	private static ArrayList<NetDiscoveryInfo> mNetManualDiscoveryInfo = null;
	/**
	 * All three ports come from the discovery port in connectToDevice: UDP and TCP command share
	 * it, and data-in is one higher.
	 */
	private int mUdpPort;
	private int mTcpCmdPort;
	private int mTcpDataInPort;
	private NetDiscoveryInfo mDiscoveryInfo;
	/**
	 * EEPROM SETTINGS offset of the 4-byte connection code.
	 */
	private static final byte CONNECTION_CODE_ADDR = 0x12;
	/**
	 * Bit 0 of the 16-bit word returned by readStatus.
	 */
	static final int STATUS_DATA_SOCKET_CONNECTED = 1;				// (1<<0)
	static final int DEFAULT_CONNECTION_TO = 3000;
	static final int DEFAULT_CONNECTION_CODE = 0;
	private int mConnectionCode = DEFAULT_CONNECTION_CODE;
	/**
	 * Connection code and timeout in force for the next connectToDevice; connect() resets them to
	 * the defaults, connect(code, timeout) overrides them.
	 */
	private int mConnectionTimeout = DEFAULT_CONNECTION_TO;
	private NetUdpSocket mUdpSocket = null;
	private NetTcpCmdSocket mTcpCmdSocket = null;
	private final static int DEFAULT_IO_TO = 10000;
	private int mIoTimeout = DEFAULT_IO_TO;
	/**
	 * SETTINGS offsets: a 2-byte IP mode at 0x00, then three 4-byte IPv4 values at 0x02, 0x06 and
	 * 0x0A, so each begins where the previous ends (0x02 + 4 = 0x06).
	 */
	private final static byte IPADDR_SETTING_ADDR = (byte) 0x00;
	private final static byte DEFAULT_IP_ADDR = (byte) 0x02;
	private final static byte DEFAULT_SUBNET_MASK_ADDR = (byte) 0x06;
	private final static byte DEFAULT_GATEWAY_ADDR = (byte) 0x0A;

	/**
	 * Status byte in a connection reply meaning the device is in use; sendConnectionCode maps the
	 * same value 3 to NETDEVINUSE.
	 */
	private static final int STATUS_INUSE = 3;

	
	/**
	 * constructor
	 * @param daqDeviceDescriptor
	 * @param context
	 */
	NetDaqDevice(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		super(daqDeviceDescriptor, context);
		// Looks up the descriptor's unique id (a MAC string) in the static discovery lists; the
		// result is null if neither list holds it, and then getAddress and getInterfaceAddress
		// throw.
		mDiscoveryInfo = getDiscoveryInfo(daqDeviceDescriptor.uniqueId);
	}
	
	/**
	 * @see com.ixronix.ul.DaqDevice#hasConnectionPermission()
	 * @return
	 */
	@Override
	public boolean hasConnectionPermission(){
        return true;	// no permission required for network devices
	}

	/**
	 * @see com.ixronix.ul.DaqDevice#connect()
	 * @throws ULException
	 */
	@Override
	synchronized
	public void connect() throws ULException{
		// Resets the code and timeout so values from an earlier connect(code, timeout) do not
		// carry over.
		mConnectionCode = DEFAULT_CONNECTION_CODE;
		mConnectionTimeout = DEFAULT_CONNECTION_TO;
		connectToDevice(mDescriptor);
		// mConnected has to be true before the serial number is read, because readSerialNumber
		// goes through tcpQuery, which returns DEVNOTCONNECTED otherwise. If connectToDevice
		// throws, the flag is not set.
		mConnected = true;
		initializeIOModules();
		setSerialNumber(readSerialNumber());
	}
	
	@Override
	synchronized
	public void connect(int connectionCode, int timeout) throws ULException{
		mConnectionCode = connectionCode;
		// Timeouts below 250 ms are raised to 250; for example 100 becomes 250, while 5000 is
		// kept.
		mConnectionTimeout = (timeout < 250) ? 250 : timeout;
		connectToDevice(mDescriptor);
		mConnected = true;
		initializeIOModules();
		setSerialNumber(readSerialNumber());
	}

	@Override
	/**
	 * @see com.ixronix.ul.DaqDevice#disconnect()
	 * @return
	 */
	public synchronized void disconnect(){
		ULLog.d(TAG, "disconnect<-----");
		super.disconnect();
		// Runs after the base disconnect and drops both socket references, so isCmdSocketConnected
		// returns false afterwards.
		releaseSockets();
		ULLog.d(TAG, "disconnect----->");
	}

	@Override
	synchronized void release(){
		super.release();
		releaseSockets();
	}

	/**
	 * Releases each socket that exists and nulls both references; connectToDevice calls it on
	 * every failure path so that no half-open sockets are left behind.
	 */
	void releaseSockets(){
		if(mUdpSocket != null){
			mUdpSocket.release();
		}
		mUdpSocket = null;
		if(mTcpCmdSocket != null){
			mTcpCmdSocket.release();
		}
		mTcpCmdSocket = null;
	}

	/**
	 * Unlike releaseSockets, keeps the reference, so isCmdSocketConnected still asks the released
	 * socket.
	 */
	void closeTcpCmdSocket(){
		if(mTcpCmdSocket != null){
			mTcpCmdSocket.release();
		}
	}

	NetDiscoveryInfo getDiscoveryInfo(){
		return mDiscoveryInfo;
	}
	
	int getDataInPort(){
		return mTcpDataInPort;
	}

	@Override
	int getIoTimeout() throws ULException{
		return mIoTimeout;
	}

	/**
	 * @see com.ixronix.ul.DaqDevice#setIoTimeout(int)
	 * @param timeout int
	 */
	@Override
	void setIoTimeout(int timeout) throws ULException{
		// Zero and negative timeouts are refused; any positive value is used as-is by tcpQuery.
		if(timeout <= 0){
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}
		mIoTimeout = timeout;
	}
	
	/**
	 * @return the connectionTimeout
	 */
	@Override
	int getConnectionTimeout() throws ULException{
		return mConnectionTimeout;
	}

	boolean isCmdSocketConnected(){
		// A null socket, as after releaseSockets or before any connect, counts as not connected.
		return (mTcpCmdSocket != null) ? mTcpCmdSocket.isConnected() : false;	
	}

	void setSerialNumAddr(int addr){
		mSerialNumAddr = addr;
	}

	int getSerialNumAddr(){
		return mSerialNumAddr;
	}

	/**
	 * perform a query through TCP command socket
	 * @param cmd
	 * @param sendDataBuf
	 * @param receiveDataBuf
	 * @param status
	 * @return
	 */
	ErrorInfo tcpQuery(byte cmd, ByteBuffer sendDataBuf, ByteBuffer receiveDataBuf, LongRef status){
		ULLog.d(TAG, "tcpQuery<-----");
		ErrorInfo errInfo = ErrorInfo.NOERROR;

		// Checks only the mConnected flag; when it is set, the exchange goes to the command socket
		// with the current I/O timeout. Null send or receive buffers are passed through for
		// commands without parameters or reply data.
		if(!mConnected){
			errInfo = ErrorInfo.DEVNOTCONNECTED;
		} else {
			errInfo = mTcpCmdSocket.query(cmd,  sendDataBuf, receiveDataBuf, status, mIoTimeout);
			ULLog.d(TAG, "tcpQuery----->");
		}
		return errInfo;
	}


	/**
	 * Flash the LED for the specified flash count
	 * @param flashCount int
	 */
	@Override
	public void flashLed(int flashCount) throws ULException{
		super.flashLed(flashCount);
		// The count is narrowed to one byte, so values above 255 wrap; for example 300 is sent as
		// 44.
		ByteBuffer param = createByteBuffer(1);
		param.put((byte) flashCount);
		ErrorInfo errInfo = tcpQuery(CMD_BLINKLED, param, null, null);
		if(errInfo != ErrorInfo.NOERROR){
			throw new ULException(getAppContext(), errInfo);
		}
	}
	
	/**
	 * Get device descriptors
	 * @param appContext Context
	 * @return ArrayList<DaqDeviceDescriptor>
	 */
	public static ArrayList<DaqDeviceDescriptor> getNetDeviceInfoList(Context appContext){
		ArrayList<DaqDeviceDescriptor> netDevDescriptorList = new ArrayList<DaqDeviceDescriptor>();
		NetDiscovery netDiscovery = new NetDiscovery(appContext);
		ArrayList<NetDiscoveryInfo> netDeviceList = netDiscovery.discoverDevices(DISCOVERY_PORT);
		DaqDeviceDescriptor netDevDescriptor;
		// Whatever the discovery returned replaces the auto list; unsupported product ids are
		// dropped from both the result and the list.
		Iterator<NetDiscoveryInfo> netDeviceIterator = netDeviceList.iterator();
		
		mNetAutoDiscoveryInfo = new ArrayList<NetDiscoveryInfo>();
		while(netDeviceIterator.hasNext()){
			NetDiscoveryInfo netDiscoveryInfo = netDeviceIterator.next();
			if(DaqDeviceManager.isDeviceSupported(netDiscoveryInfo.productId)){
				// A device found by broadcast is taken out of the manual list, so getDiscoveryInfo
				// finds only this fresh entry.
				removeFromDiscoveryList(mNetManualDiscoveryInfo, netDiscoveryInfo.macAddr);
				netDevDescriptor = new DaqDeviceDescriptor(netDiscoveryInfo.productId, 
						DaqDevice.getDaqDeviceName(appContext, netDiscoveryInfo.productId),
						DaqDeviceInterface.ETHERNET, 
						netDiscoveryInfo.netBiosName, 
						netDiscoveryInfo.macAddr, 
						false);
				netDevDescriptorList.add(netDevDescriptor);
				mNetAutoDiscoveryInfo.add(netDiscoveryInfo);
			}
		}
		return netDevDescriptorList;
	}
	
	/**
	 * Given the IP address, return a DaqDeviceDescriptor
	 * @param netInetrfaceType NetInterfaceType 
	 * @param host String
	 * @param port int
	 * @param timeout int
	 * @return DaqDeviceDescriptor
	 */
	public static DaqDeviceDescriptor getNetDeviceInfo(Context appContext, NetInterfaceType netInetrfaceType, 
			                                           String host, int port, int timeout) throws ULException {
		DaqDeviceDescriptor netDevDescriptor = null;
		NetDiscovery netDiscovery = new NetDiscovery(appContext);
		
		// Validation runs in this order: a non-null interface type must be available (null skips
		// the check), the port must be within 0..65535, and the host must resolve; each failure
		// throws its own error.
		if((netInetrfaceType != null) && 
		   !netDiscovery.isInterfaceAvailable(netInetrfaceType)){
			throw new ULException(appContext, ErrorInfo.INVALIDNETIFC);
		}
		if((port < 0) || (port > 65535)){
			throw new ULException(appContext, ErrorInfo.INVALIDNETPORT);
		}
		InetAddress inetAddr = getInetAddress(host);
		if(inetAddr == null){
			throw new ULException(appContext, ErrorInfo.INVALIDNETHOST);
		}
		NetDiscoveryInfo netDiscoveryInfo = netDiscovery.discoverDevice(netInetrfaceType, inetAddr, port, timeout);

		// Returns null when nothing answers or the product is unsupported. The manual list is
		// still created in the first case, but the entry is added only for supported products.
		if(netDiscoveryInfo != null){
			if(mNetManualDiscoveryInfo == null){
				mNetManualDiscoveryInfo = new ArrayList<NetDiscoveryInfo>();
			}
			if(DaqDeviceManager.isDeviceSupported(netDiscoveryInfo.productId)){
				netDevDescriptor = new DaqDeviceDescriptor(netDiscoveryInfo.productId, 
						DaqDevice.getDaqDeviceName(appContext, netDiscoveryInfo.productId),
						DaqDeviceInterface.ETHERNET, 
						netDiscoveryInfo.netBiosName, 
						netDiscoveryInfo.macAddr, 
						false);
				// Removing the MAC from both lists before adding it to the manual list keeps one
				// entry per MAC here and hides any stale broadcast result for it.
				removeFromDiscoveryList(mNetAutoDiscoveryInfo, netDiscoveryInfo.macAddr);
				removeFromDiscoveryList(mNetManualDiscoveryInfo, netDiscoveryInfo.macAddr);
				mNetManualDiscoveryInfo.add(netDiscoveryInfo);
			}
		}
		return netDevDescriptor;
	}
	
	/**
	 * 
	 * @param daqDeviceDescriptor DaqDeviceDescriptor 
	 * @throws ULException
	 */
	public void connectToDevice(DaqDeviceDescriptor daqDeviceDescriptor) throws ULException{
		// Only Ethernet descriptors are connected; another interface is only logged, and no
		// exception is thrown.
		if((daqDeviceDescriptor != null) && (daqDeviceDescriptor.devInterface == DaqDeviceInterface.ETHERNET)){
			// Entries in the static discovery lists take precedence over the info captured at
			// construction, so a newer discovery can supply a changed address or port.
			NetDiscoveryInfo discoveryInfo = getDiscoveryInfo(daqDeviceDescriptor.uniqueId);
			// if discovery info not found in the discovery lists, fall back to
			// the discovery info obtained when this device was constructed
			if(discoveryInfo == null){
				discoveryInfo = mDiscoveryInfo;
			}
			if(discoveryInfo == null){
				ULLog.d(TAG, "Discovery info for the specified device not found!!!!");
				throw new ULException(getAppContext(), ErrorInfo.NETCONNECTIONFAILED);
			}
			NetDiscovery netDiscovery = new NetDiscovery(getAppContext());
			if(!netDiscovery.isInterfaceAvailable(discoveryInfo.ifcType)){
				throw new ULException(getAppContext(), ErrorInfo.INVALIDNETDEVDESC);
			}
			mUdpPort = discoveryInfo.discoveryPort;
			mTcpCmdPort = mUdpPort;
			// For example, a discovery port of 54211 gives UDP and TCP command port 54211 and
			// data-in port 54212.
			mTcpDataInPort = mTcpCmdPort + 1;
			// A connect while connected first closes the earlier connection, so a failure below
			// leaves the device disconnected rather than marked connected without sockets.
			disconnect();
			mUdpSocket = new NetUdpSocket(discoveryInfo.ifcAddr, discoveryInfo.ipAddr, mUdpPort);
			if(!mUdpSocket.isConnected()){
				releaseSockets();
				ULLog.d(TAG, "Unable to stablish UDP socket connection!!!!");
				throw new ULException(getAppContext(), ErrorInfo.NETCONNECTIONFAILED);
			}
			// The TCP socket gets mConnectionTimeout, as set by the connect overload; on failure
			// the socket's own error is read before releaseSockets drops the reference.
			mTcpCmdSocket = new NetTcpCmdSocket(this, discoveryInfo.ifcAddr, discoveryInfo.ipAddr, mTcpCmdPort, mConnectionTimeout);
			if(!mTcpCmdSocket.isConnected()){
				ErrorInfo connectionError = mTcpCmdSocket.getConnectionError();
				releaseSockets();
				ULLog.d(TAG, "Unable to stablish TCP socket connection!!!!");
				throw new ULException(getAppContext(), connectionError);
			}
			// Asks the device for its MAC over the new UDP socket and compares it with this
			// object's descriptor id, which guards against a different device now answering at the
			// discovered address.
			if(!isValidDevice(mDescriptor.uniqueId)){
				releaseSockets();
				ULLog.d(TAG, "Not the same device, MAC address does not match!!!!");
				throw new ULException(getAppContext(), ErrorInfo.NETCONNECTIONFAILED);
			}
			// The stored discovery info and firmware version are replaced only after every check
			// has passed.
			mDiscoveryInfo = discoveryInfo;
			setFirmwareVersion(FirmwareModule.MAIN, mDiscoveryInfo.fwVer);
		} else if (daqDeviceDescriptor.devInterface != DaqDeviceInterface.ETHERNET){
			ULLog.d(TAG, "### Invalid interface!!!! " + daqDeviceDescriptor.devInterface.toString());
		}
	}
	
	/**
	 * Send a connection code to the device.
	 * @return ErrorInfo indicating whether connection code was accepted 
	 */
	ErrorInfo sendConnectionCode(){
		// Request layout: one command byte followed by the 4-byte code (1 + 4 = 5 bytes); the
		// reply is 2 bytes.
		ByteBuffer sendBuf = createByteBuffer(5);
		sendBuf.put(CONNECTION_CMD);
		sendBuf.putInt(mConnectionCode);
		ByteBuffer receiveBuf = createByteBuffer(2);
		ErrorInfo errInfo = mUdpSocket.query(sendBuf, receiveBuf, mConnectionTimeout);
		/* 
		 * if everything was ok then receiveBuf[1] has the status.
		 */
		if(errInfo == ErrorInfo.NOERROR){
			// Status byte 1 means a wrong code, 2 means the code was ignored and 3 means the
			// device is in use; 0 or any other value leaves NOERROR.
			switch (receiveBuf.array()[1]){
			case 1:
				errInfo = ErrorInfo.INVALIDCONNECTIONCODE;
				break;
			case 2:
				errInfo = ErrorInfo.CONNECTIONCODEIGNORED;
				break;
			case 3:
				errInfo = ErrorInfo.NETDEVINUSE;
				break;
			default:
				break;
			}
		}
		return errInfo;
	}
	
	/**
	 * 
	 * @return boolean true if device socket is already connected
	 */
	boolean isDevSocketConnected(){
		
		ULLog.d(TAG, "###isDevSocketConnected<-----");
		ByteBuffer sendBuf = createByteBuffer(5);
		sendBuf.put(CONNECTION_CMD);
		sendBuf.putInt(mConnectionCode);
		ByteBuffer receiveBuf = createByteBuffer(2);
		// Sends the same request as sendConnectionCode, but always waits the fixed 3000 ms default
		// rather than the timeout given to connect; a failed query reports not connected.
		ErrorInfo errInfo = mUdpSocket.query(sendBuf, receiveBuf, DEFAULT_CONNECTION_TO);
		boolean connected = false;
		if(errInfo == ErrorInfo.NOERROR){
			if(receiveBuf.array()[1] == STATUS_INUSE){
				connected = true;
			}
		}
		ULLog.d(TAG, "###isDevSocketConnected----->");
		return connected;
	}

	/**
	 * Get the MAC address from the device. Response string will look like: 
	 * 00:11:22:33:44:55
	 * @return MAC address as a string, The parsing of the string is the responsibility of the caller.
	 */
	String getMacAddress(){
		ULLog.d(TAG, "getMacAddress<-----");
		String macAddr = "";
		ByteBuffer sendBuf = createByteBuffer(1);
		sendBuf.put(DISCOVERY_CMD);
		ByteBuffer receiveBuf = createByteBuffer(512);
		// A failed query returns an empty string, which then fails the comparison in
		// isValidDevice.
		ErrorInfo errInfo = mUdpSocket.query(sendBuf, receiveBuf, DEFAULT_CONNECTION_TO);
		if(errInfo == ErrorInfo.NOERROR){
			StringBuilder strBuilder = new StringBuilder();
			final int MAC_LEN = 6;
			// Reply bytes 1..6 are formatted and byte 0 is skipped. Formatter prints a negative
			// Byte as its unsigned 8-bit value, so bytes 00 11 22 33 44 AB give
			// "00:11:22:33:44:AB".
			for(int i = 1; i <= MAC_LEN; i++){
				strBuilder.append(String.format("%02X%s", receiveBuf.get(i), (i < MAC_LEN) ? ":":""));
			}
			macAddr = strBuilder.toString();
		}
		ULLog.d(TAG, "getMacAddress----->");
		return macAddr;
	}

	/**
	 * Verify that the MAC address retrieved after discovery is the same
	 * as what we get from the device connection.
	 * @param macAddr
	 * @return
	 */
	boolean isValidDevice(String macAddr){
		boolean validDev = false;
		String devMacAddr = getMacAddress();
		// Case-insensitive, so "0a:1b:..." and "0A:1B:..." match.
		if(macAddr.equalsIgnoreCase(devMacAddr)){
			validDev = true;
		}
		return validDev;
	}

	void flushCmdSocket() {
		ULLog.d(TAG, "flushCmdSocket<-----");
		// Writes a single zero byte straight to the command socket without waiting for a reply;
		// the command socket must exist, since no null check is made.
		ByteBuffer buffer = DaqDevice.createByteBuffer(1);
		buffer.put((byte) 0);
		mTcpCmdSocket.sendData(buffer);
		ULLog.d(TAG, "flushCmdSocket----->");
	}

	/**
	 * The auto list is searched first, and the first MAC match (exact, case-sensitive) wins. The
	 * manual list is searched only when the auto list has no match, and null is returned when
	 * neither does.
	 */
	NetDiscoveryInfo getDiscoveryInfo(String mac){
		NetDiscoveryInfo discoveryInfo = null;
		Iterator<NetDiscoveryInfo> netDeviceIterator;
		
		// check if device exists in auto discovered list
		if(mNetAutoDiscoveryInfo != null){
			netDeviceIterator = mNetAutoDiscoveryInfo.iterator();
			while(netDeviceIterator.hasNext()){
				NetDiscoveryInfo netDiscoveryInfo = netDeviceIterator.next();
				if(netDiscoveryInfo.macAddr.equals(mac)){
					discoveryInfo = netDiscoveryInfo;
					break;
				}
			}
		}
		// check in the manual discovered list
		if((discoveryInfo == null) && (mNetManualDiscoveryInfo != null)){
			netDeviceIterator = mNetManualDiscoveryInfo.iterator();
			while(netDeviceIterator.hasNext()){
				NetDiscoveryInfo netDiscoveryInfo = netDeviceIterator.next();
				if(netDiscoveryInfo.macAddr.equals(mac)){
					discoveryInfo = netDiscoveryInfo;
					break;
				}
			}
		}
		return discoveryInfo;
	}

	/**
	 * Read status
	 * @return int current device status
	 */
	int readStatus(){
		ULLog.d(TAG, "readStatus<-----");
		int status;
		ByteBuffer statusBuf = DaqDevice.createByteBuffer(2);
		ErrorInfo errInfo = tcpQuery(CMD_STATUS, null, statusBuf, null);
		if(errInfo == ErrorInfo.NOERROR){
			statusBuf.rewind();
			// Masking makes the 16-bit value unsigned (0..65535), so a real 0xFFFF reads as 65535
			// and only a failed query yields -1.
			status = statusBuf.getShort() & 0xFFFF;
		}else{
			status = -1;
			ULLog.d(TAG, "#### reading status failed!");
		}
		ULLog.d(TAG, "Status: " + Integer.toString(status));
		ULLog.d(TAG, "readStatus----->");
		return status;
	}
	
	/**
	 * Check whether device socket is ready after connection was attempted.
	 * Device socket takes time to initialize and make available. hence we
	 * query the status register until it indicates that device socket is
	 * ready, making several retries if necessary
	 * @return true if device socket is ready
	 */
	boolean isDataSocketReady(){
		ULLog.d(TAG, "isDataSocketReady<-----");
		int status;
		// The loop stops early on a failed read or when bit 0 is set. Because retryNum is tested
		// after its increment with <=, up to 11 reads happen: retryNum runs 1..11.
		int retryCount = 10;
		boolean ready = false;
		int retryNum = 0;
		do{
			retryNum++;
			status = readStatus();
		}while((status != -1) && ((status & STATUS_DATA_SOCKET_CONNECTED) == 0) && (retryNum <= retryCount));

		// Status -1 (a failed read) has all bits set, so it is ruled out before the bit test.
		if((status != -1) && ((status & STATUS_DATA_SOCKET_CONNECTED) != 0)){
			ready = true;
		}
		ULLog.d(TAG, "isDataSocketReady----->");
		return ready;
	}

	/**
	 * Check if device socket is still connected by querying whether the status
	 * indicates device socket is open.
	 * @return true if status indicates data socket is open, false otherwise.
	 */
	boolean isDataSocketConnected(){
		ULLog.d(TAG, "isDataSocketConnected<-----");
		boolean connected = false;
		// A failed status read returns -1, whose low bit is set, so it is ruled out before the
		// bit test.
		int status = readStatus();
		if((status != -1) && ((status & STATUS_DATA_SOCKET_CONNECTED) != 0)){
			ULLog.d(TAG, "Data Socket is still connected");
			connected = true;
		}else{
			ULLog.d(TAG, "Data socket closed");
		}
		ULLog.d(TAG, "isDataSocketConnected----->");
		return connected;
	}

	/*
	 * Close the data socket from the device.
	 */
	ErrorInfo closeDataSocketFromDevice(){
		ULLog.d(TAG, "closeDataSocketFromDevice<-----");
		// 1 signals device to close data in socket
		byte closeSocket = (byte)0x01;
		ByteBuffer params = DaqDevice.createByteBuffer(1);
		params.put(closeSocket);
		// Reuses the analog-input stop command, with parameter 1 asking the device to close its
		// data-in socket; the error is returned, not thrown.
		ErrorInfo errcode = tcpQuery(CMD_AINSTOP, params, null, null);
		ULLog.d(TAG, "closeDataSocketFromDevice----->");
		return errcode;
	}

	@Override
	protected int memRead(MemoryType memType, MemoryRegion memoryRegion, int addr, ByteBuffer buffer, int count) throws ULException {

		ULLog.d(TAG, "memRead<-----");
		// The region is chosen from the command bytes below: CAL, USER and SETTINGS can be read,
		// and any other region throws BADMEMREGION. The requested count must fit in buffer's
		// remaining space.
		check_MemRW_Args(memoryRegion, addr, buffer, count);
		int bytesRead = 0;
		int bytesLeft = count;
		// The address is carried as 16 bits, so it wraps after 0xFFFF when advanced below.
		short memAddr = (short) addr;
		if(buffer == null){
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}
		if(buffer.remaining() < count){
			throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);
		}
		byte cmd;
		ByteBuffer params = DaqDevice.createByteBuffer(4);
		ByteBuffer readBuffer = DaqDevice.createByteBuffer(512);
	
		
		if(memoryRegion == MemoryRegion.CAL){
			cmd = mCmd_Mem_Cal_R;
		}else if(memoryRegion == MemoryRegion.USER){
			cmd = mCmd_Mem_User_R;
		}else if(memoryRegion == MemoryRegion.SETTINGS){
			cmd = mCmd_Mem_Settings_R;
		}else{
			throw new ULException(getAppContext(), ErrorInfo.BADMEMREGION);
		}
		byte bytesToRead;
		ErrorInfo errInfo;
		while(bytesLeft > 0){
			readBuffer.rewind();
			params.rewind();
			// read up to 255 bytes at a time
			if(bytesLeft > 255){
				// 255 is the largest value that still fits the byte-typed length; it is read as
				// unsigned when placed in the request parameters.
				bytesToRead = (byte) (256 - 1);
			}else{
				bytesToRead = (byte) bytesLeft;
			}

			// Each request is a 2-byte address and a 2-byte length, 4 bytes in all to match
			// params' size; the mask turns the length byte back into 0..255.
			params.putShort(memAddr);
			params.putShort((short) (bytesToRead & 0xFF));
			errInfo = tcpQuery(cmd, params, readBuffer, null);
			if(errInfo != ErrorInfo.NOERROR){
				throw new ULException(getAppContext(), errInfo);
			}
			// The reply length is taken from readBuffer's position after the query, and the
			// address and count advance by what actually arrived, not by what was asked for.
			int bytesReceived = readBuffer.position();
			if(bytesToRead != (byte) bytesReceived){
				ULLog.d(TAG, "Received fewer bytes than requested!!!");
			}
			if(buffer.remaining() < readBuffer.position()){
				ULLog.d(TAG, "Received more bytes than expected!!!");
				// The loop stops here without copying the reply, so the method returns only the
				// bytes copied before this chunk.
				break;
			}
			// copy bytes from readBuffer to returnbuffer
			buffer.put(readBuffer.array(), 0, readBuffer.position());
			bytesLeft -= bytesReceived;
			memAddr += bytesReceived;
			bytesRead += bytesReceived;
		}
		ULLog.d(TAG, "memRead----->");
		return bytesRead; 
	}

	@Override
	protected int memWrite(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count) throws ULException {
		ULLog.d(TAG, "memWrite<-----");
		// Only USER and SETTINGS can be written; CAL and others throw BADRANGE, unlike memRead's
		// BADMEMREGION.
		check_MemRW_Args(memoryRegion, address, buffer, count);
		int bytesWritten = 0;
		int bytesLeft = count;
		short memAddr = (short) address;
		byte cmd;
		int bytesToWrite;
		// Each request is a 2-byte address plus up to 253 data bytes, which fills the 255-byte
		// params buffer exactly.
		int paramArraySize = 253;
		ErrorInfo errInfo;
		if(buffer == null){
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}
		// The check is against capacity, and data is copied from the backing array starting at
		// index 0, whatever the buffer's position.
		if(buffer.capacity() < count){
			throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);
		}
		if(buffer.position() < count){
			ULLog.d(TAG, "Writting data from beyond current position !!!!!");
		}
		ByteBuffer params = DaqDevice.createByteBuffer(255);
		if(memoryRegion == MemoryRegion.USER){
			cmd = mCmd_Mem_User_W;
		}else if(memoryRegion ==  MemoryRegion.SETTINGS){
			cmd = mCmd_Mem_Settings_W;
		}else{
			throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
		}
		
		while(bytesLeft > 0){
			params.rewind();
			// For example, count 600 is sent as chunks of 253, 253 and 94 bytes at address,
			// address + 253 and address + 506; any failing chunk throws, and the earlier chunks
			// stay written.
			if(bytesLeft > paramArraySize){
				bytesToWrite = paramArraySize;
			}else{
				bytesToWrite = bytesLeft;
			}
			params.putShort(memAddr);
			params.put(buffer.array(), bytesWritten, bytesToWrite);
			errInfo = tcpQuery(cmd,  params, null, null);
			if(errInfo != ErrorInfo.NOERROR){
				throw new ULException(getAppContext(), errInfo);
			}
			bytesLeft -= bytesToWrite;
			memAddr += bytesToWrite;
			bytesWritten += bytesToWrite;
		}
		ULLog.d(TAG, "memWrite----->");
		return bytesWritten;	
	}

	/**
	 * Remove a device from discovery list 
	 * @param discoveryList ArrayList<NetDiscoveryInfo>
	 * @param mac String MAC address of device to be removed from the discovery list
	 */
	private static void removeFromDiscoveryList(ArrayList<NetDiscoveryInfo> discoveryList, String mac){
		if(discoveryList != null){
			// Removes every entry with a matching MAC, not only the first, using the iterator so
			// the list can shrink while it is being walked.
			Iterator<NetDiscoveryInfo> discoveryInfoIterator = discoveryList.iterator();
			while(discoveryInfoIterator.hasNext()){
				NetDiscoveryInfo netDiscoveryInfo = discoveryInfoIterator.next();
				if(netDiscoveryInfo.macAddr.equals(mac)){
					ULLog.d(TAG, "Removing duplicated deivce from discovery list");
					discoveryInfoIterator.remove();
				}
			}
		}
	}

	/**
	 * Get InetAddress for a specified string
	 * @param host
	 * @return
	 */
	static InetAddress getInetAddress(String host){
		InetAddress_Thread inetAddrThread;

		inetAddrThread = new InetAddress_Thread();
		inetAddrThread.setPriority(Thread.NORM_PRIORITY);
		inetAddrThread.setHost(host);
		// Resolution runs on its own thread, which keeps the network lookup off the calling thread
		// as Android requires for the main thread. join still blocks the caller until the lookup
		// ends.
		inetAddrThread.start();
		try {
			inetAddrThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Returns null if the host does not resolve; if the join is interrupted, it returns
		// whatever the thread has stored by then, which may be null.
		return inetAddrThread.getHostInetAddress();
	}
	
	@Override
	InetAddress getAddress() throws ULException{
		if(mDiscoveryInfo == null){
			throw new ULException(getAppContext(), ErrorInfo.INVALIDNETINFO);
		}
		return mDiscoveryInfo.ipAddr;
	}
	
	@Override
	InterfaceAddress getInterfaceAddress() throws ULException{
		if(mDiscoveryInfo == null){
			throw new ULException(getAppContext(), ErrorInfo.INVALIDNETINFO);
		}
		return mDiscoveryInfo.ifcAddr;
	}
	
	@Override
	void setConnectionCode(int connectionCode) throws ULException{
		checkConnection();
		/*
		 *  limiting the code to 999,999,999
		 */
		final int MAX_CODE_SIZE = 999999999;
		// Valid codes are 0..999,999,999 inclusive; for example -1 and 1,000,000,000 are refused.
		if((connectionCode < 0) || (connectionCode > MAX_CODE_SIZE)){
			throw new ULException(getAppContext(), ErrorInfo.INVALIDCONNECTIONCODE);
		}
		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		buffer.putInt(connectionCode);
		// buffer.position() is 4 after putInt, so exactly the 4 code bytes are written.
		memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, CONNECTION_CODE_ADDR, buffer, buffer.position());
		// The reset also releases the command socket and keeps its reference, so the device has to
		// be connected again before any further command.
		resetDevice();
	}
	
	@Override
	int getConnectionCode() throws ULException{
		checkConnection();
		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, CONNECTION_CODE_ADDR, buffer, buffer.capacity());
		buffer.rewind();
		// Read back as a signed int in the same 4-byte layout that setConnectionCode writes.
		return buffer.getInt();
	}
	
	@Override
	void setIPAddressSetting(IPAddressSetting ipAddressSetting) throws ULException{
		checkConnection();
		if(ipAddressSetting == null){
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}
		short setting = 0;
		// Values stored: STATIC 3, DHCP 2, LINK_LOCAL 1, and DHCP_OR_LINK_LOCAL 0, which is also
		// used for any other value.
		switch(ipAddressSetting){
	      case STATIC:
	    	  setting = 3;
	    	  break;
	      case DHCP:
	    	  setting = 2;
	    	  break;
	      case LINK_LOCAL:
	    	  setting = 1;
	    	  break;
	      case DHCP_OR_LINK_LOCAL:
	      default:
	    	  setting = 0;
	    	  break;
		}
		ByteBuffer buffer = DaqDevice.createByteBuffer(2);
		buffer.putShort(setting);
		memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, IPADDR_SETTING_ADDR, buffer, buffer.position());
	}
	
	@Override
	IPAddressSetting getIPAddressSetting() throws ULException{
		checkConnection();
		IPAddressSetting ipAddressSetting = null;
		ByteBuffer buffer = DaqDevice.createByteBuffer(2);
		memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, IPADDR_SETTING_ADDR, buffer, buffer.capacity());
		buffer.rewind();
		short val = buffer.getShort();
		// Inverse of the mapping in setIPAddressSetting; a stored value outside 0..3 returns null.
		switch(val){
	      case 3:
	    	  ipAddressSetting = IPAddressSetting.STATIC;
	    	  break;
	      case 2:
	    	  ipAddressSetting = IPAddressSetting.DHCP;
	    	  break;
	      case 1:
	    	  ipAddressSetting = IPAddressSetting.LINK_LOCAL;
	    	  break;
	      case 0:
	    	  ipAddressSetting = IPAddressSetting.DHCP_OR_LINK_LOCAL;
	    	  break;
		}
		return ipAddressSetting;
	}
	
	@Override
	void setDefaultIPAddress(InetAddress ipAddress) throws ULException{
		checkConnection();
		// getAddress is 4 bytes only for IPv4, so IPv6 addresses are refused with BADARG.
		if((ipAddress == null) || (ipAddress.getAddress().length != 4)){
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}
		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		// Only a 4-byte IPv4 address gets here; an IPv6 address is refused above.
		byte[] address = ipAddress.getAddress();
		buffer.put(address);
		memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_IP_ADDR, buffer, buffer.position());
	}
	
	@Override
	InetAddress getDefaultIPAddress() throws ULException{
		checkConnection();
		InetAddress ipAddress = null;
		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_IP_ADDR, buffer, buffer.capacity());
		buffer.rewind();
		try {
			// getByAddress accepts a 4-byte array without throwing, so the catch is not reached
			// for this buffer and the result is an IPv4 address.
			ipAddress = InetAddress.getByAddress(buffer.array());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return ipAddress;
	}
	
	@Override
	void setDefaultSubnetMask(InetAddress subnetMask) throws ULException{
		checkConnection();
		// The same IPv4-only rule as setDefaultIPAddress; the 4 bytes are stored at 0x06.
		if((subnetMask == null) || (subnetMask.getAddress().length != 4)){
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}
		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		byte[] address = subnetMask.getAddress();
		buffer.put(address);
		memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_SUBNET_MASK_ADDR, buffer, buffer.position());
	}
	
	@Override
	InetAddress getDefaultSubnetMask() throws ULException{
		checkConnection();
		InetAddress subnetMask = null;
		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		// Reads the 4 bytes that setDefaultSubnetMask stores at 0x06.
		memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_SUBNET_MASK_ADDR, buffer, buffer.capacity());
		buffer.rewind();
		try {
			subnetMask = InetAddress.getByAddress(buffer.array());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return subnetMask;
	}
	
	@Override
	void setDefaultGatewayAddress(InetAddress gatewayAddress) throws ULException{
		checkConnection();
		// The same IPv4-only rule; the 4 bytes are stored at 0x0A.
		if((gatewayAddress == null) || (gatewayAddress.getAddress().length != 4)){
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		}
		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		byte[] address = gatewayAddress.getAddress();
		buffer.put(address);
		memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_GATEWAY_ADDR, buffer, buffer.position());
	}
	
	@Override
	InetAddress getDefaultGatewayAddress() throws ULException{
		checkConnection();
		InetAddress gatewayAddress = null;
		ByteBuffer buffer = DaqDevice.createByteBuffer(4);
		// Reads the 4 bytes that setDefaultGatewayAddress stores at 0x0A.
		memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS, DEFAULT_GATEWAY_ADDR, buffer, buffer.capacity());
		buffer.rewind();
		try {
			gatewayAddress = InetAddress.getByAddress(buffer.array());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return gatewayAddress;
	}
	
	@Override
	InetAddress getGatewayAddress() throws ULException{
		checkConnection();
		InetAddress gatewayAddress = null;
		// The network configuration reply is 12 bytes; this method takes bytes 8..11, and
		// getSubnetMask takes bytes 4..7 of the same reply.
		ByteBuffer buffer = DaqDevice.createByteBuffer(12);
		ErrorInfo errInfo = tcpQuery(CMD_NET_CFG, null, buffer, null);
		if(errInfo != ErrorInfo.NOERROR){
			throw new ULException(getAppContext(), errInfo);
		}
		buffer.rewind();
		try {
			final int GATEWAY_ADDR_LEN = 4;
			byte[] address = new byte[GATEWAY_ADDR_LEN];
			// Jumps straight to offset 8; bytes 0..7 are not read here.
			buffer.position(8);
			buffer.get(address);
			gatewayAddress = InetAddress.getByAddress(address);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return gatewayAddress;
	}
	
	@Override
	InetAddress getSubnetMask() throws ULException{
		checkConnection();
		InetAddress subnetMask = null;
		// Issues the same query as getGatewayAddress and reads a different slice of the reply.
		ByteBuffer buffer = DaqDevice.createByteBuffer(12);
		ErrorInfo errInfo = tcpQuery(CMD_NET_CFG, null, buffer, null);
		if(errInfo != ErrorInfo.NOERROR){
			throw new ULException(getAppContext(), errInfo);
		}
		buffer.rewind();
		try {
			final int SUBNET_MASK_ADDR_LEN = 4;
			byte[] mask = new byte[SUBNET_MASK_ADDR_LEN];
			// Bytes 4..7 hold the mask; bytes 0..3 are skipped.
			buffer.position(4);
			buffer.get(mask);
			subnetMask = InetAddress.getByAddress(mask);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return subnetMask;
	}

	public void resetDevice() throws ULException {
		// The reset is sent first; the command socket is released only if the device accepted it,
		// so on error the connection stays usable.
		ErrorInfo errInfo = tcpQuery(CMD_RESET, null, null, null);
		if(errInfo != ErrorInfo.NOERROR){
			throw new ULException(getAppContext(), errInfo);
		}
		if(mTcpCmdSocket != null){
			mTcpCmdSocket.release();
		}
	}

	/**
	 * Read the 8-byte serial number from Configuration Memory
	 * @return Serial number as a string
	 */
	String readSerialNumber(){
		ULLog.d(TAG, "readSerialNumber<-----");
		String strSN = "";
		ByteBuffer params = DaqDevice.createByteBuffer(4);
		ByteBuffer buffer = DaqDevice.createByteBuffer(8);
		int addr = getSerialNumAddr();
		// Request: a 2-byte address from setSerialNumAddr, then a length of 8.
		params.putShort((short)addr);
		params.putShort((short)8);
		ErrorInfo errInfo = tcpQuery(mCmd_Mem_Configs_R, params, buffer, null);
		if(errInfo == ErrorInfo.NOERROR){
			// Builds the string from however many bytes arrived, using the platform's default
			// charset; a failed query returns an empty string and throws nothing.
			strSN = new String(buffer.array(), 0 , buffer.position());
			ULLog.d(TAG, "SerialNumber: " + strSN);
		}
		ULLog.d(TAG, "readSerialNumber----->");
		return strSN;
	}
	
	
    /**
     * The memory command setters must run before connect, because connect reads the serial number
     * through the configs read command.
     */
    protected void setCmd_Mem_User_R(byte cmd){
    	mCmd_Mem_User_R = cmd;
    }
    
    protected void setCmd_Mem_User_W(byte cmd){
    	mCmd_Mem_User_W = cmd;
    }
    
    protected void setCmd_Mem_Cal_R(byte cmd){
    	mCmd_Mem_Cal_R = cmd;
    }
    
    protected void setCmd_Mem_Cal_W(byte cmd){
    	mCmd_Mem_Cal_W = cmd;
    }
    
    protected void setCmd_Mem_Settings_R(byte cmd){
    	
    	mCmd_Mem_Settings_R = cmd;
    }
    
    protected void setCmd_Mem_Settings_W(byte cmd){
    	mCmd_Mem_Settings_W = cmd;
    }
    
    protected void setCmd_Mem_Configs_R(byte cmd){
    	mCmd_Mem_Configs_R = cmd;
    }
    
    protected void setCmd_Mem_Configs_W(byte cmd){
    	mCmd_Mem_Configs_W = cmd;
    }
    
    /*
     *             Inner Classes
     */
    //========================================================================================
    /**
     * InetAddress_Thread - resolves a host name on a separate thread
     */
	private static class InetAddress_Thread extends Thread{
		/**
		 * Written by setHost before start and read by getHostInetAddress after join; join orders
		 * these accesses, so the calling thread sees the result.
		 */
		String mHost;
		InetAddress mInetAddress;

		public void setHost(String host){
			mHost = host;
		}
		
		public InetAddress getHostInetAddress(){
			return mInetAddress;
		}
		
		@Override
		public void run(){
			// Cleared first, so a host that fails to resolve leaves null.
			mInetAddress = null;
			try {
				mInetAddress = InetAddress.getByName(mHost);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
	}
}
