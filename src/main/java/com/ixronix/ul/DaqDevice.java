package com.ixronix.ul;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.EnumSet;

/**
 * Base of every device: connection state, the I/O modules, events and memory regions. Field
 * initializers set up the event module, the region table and the module slots, so subclass
 * constructors can use them.
 */
public class DaqDevice {
	Context mContext;
	DaqDeviceDescriptor mDescriptor;
	/** Read by transfer threads, so volatile */
	volatile boolean mConnected = false;
	/**
	 * Held by connect and disconnect, so module initialization never overlaps a disconnect.
	 */
	final Object mConnectionLock = new Object();

	private Ai_Module mAiModule = null;
	private Ao_Module mAoModule = null;
	private Dio_Module mDioModule = null;
	private Cio_Module mCioModule = null;
	private Tmr_Module mTmrModule = null;
	/**
	 * Built during field initialization, before the constructor body sets mDescriptor and
	 * mContext.
	 */
	private final Event_Module mEventModule = new Event_Module(this);

	/** One memory region: its first address, its length in bytes and its access type. */
	private static class MemRegion {
		final int start;
		final int length;
		final MemAccessType access;

		MemRegion(int start, int length, MemAccessType access) {
			this.start = start;
			this.length = length;
			this.access = access;
		}
	}

	/**
	 * A region missing from this map is one the device lacks; check_MemRW_Args rejects it with
	 * BADMEMREGION.
	 */
	private final EnumMap<MemoryRegion, MemRegion> mMemRegions = new EnumMap<MemoryRegion, MemRegion>(MemoryRegion.class);
	private boolean mMultiCmdMem = false;
	private int mMemUnlockAddr = -1;
	private int mMemUnlockCode = 0;
	/** Set while the unlock code is written at the unlock address; read-only regions are then writable. */
	private boolean mMemUnlocked = false;

	private double mClockFreq = 0.0;
	private String mSerialNumber = "";
	private final EnumMap<FirmwareModule, Float> mFirmwareVersions = new EnumMap<FirmwareModule, Float>(FirmwareModule.class);
	private float mFpgaVersion = 0.0f;

	DaqDevice(DaqDeviceDescriptor daqDeviceDescriptor, Context context) {
		mDescriptor = daqDeviceDescriptor;
		mContext = context;
	}

	/*
	 *             Connection
	 */
	/**
	 * Opens the device and, once it is connected, initializes its I/O modules.
	 */
	public void connect() throws ULException {
		synchronized (mConnectionLock) {
			// If establishConnection throws, nothing below runs and the modules keep their
			// previous state.
			establishConnection();
			// Modules are initialized only when the open actually set mConnected.
			if (isConnected())
				initializeIOModules();
		}
	}

	/**
	 * Connection code and timeout apply to network devices only.
	 */
	public void connect(int connectionCode, int timeout) throws ULException {
		// The base refuses; only devices that override this accept a code and timeout.
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	/**
	 * Opens the transport and sets mConnected; the transport subclasses implement it.
	 */
	void establishConnection() throws ULException {
	}

	public void disconnect() {
		synchronized (mConnectionLock) {
			// The base only clears the flag and leaves the modules alone.
			mConnected = false;
		}
	}

	/**
	 * Disconnects and stops the event thread.
	 */
	void release() {
		disconnect();
		mEventModule.terminateEventThread();
	}

	public boolean isConnected() {
		return mConnected;
	}

	void checkConnection() throws ULException {
		if (!mConnected)
			throw new ULException(getAppContext(), ErrorInfo.DEVNOTCONNECTED);
	}

	/**
	 * True when the app may open the USB device this descriptor names.
	 */
	public boolean hasConnectionPermission() {
		// getSystemService may return null, and then the method returns false.
		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		// The device list is keyed by USB device name, so a detached device gives false.
		UsbDevice usbDevice = (usbManager != null) ? usbManager.getDeviceList().get(mDescriptor.devString) : null;
		return usbDevice != null && usbManager.hasPermission(usbDevice);
	}

	/**
	 * Asks the user for permission to open the device; the answer comes through the listener.
	 */
	public void requestConnectionPermission(DaqDeviceConnectionPermissionListener listener) throws ULException {
		ErrorInfo errInfo = new UsbDaqDeviceConnectionPermission().requestPermission(mDescriptor, listener, mContext);
		// A request that cannot be issued throws here; the user's answer arrives later through the
		// listener.
		if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	void initializeIOModules() {
		for (IO_Module module : getIOModules())
			if (module != null)
				module.initialize();
	}

	void reconfigureIOModules() {
		for (IO_Module module : getIOModules())
			if (module != null)
				module.reconfigure();
	}

	/** The module slots; empty ones are null. */
	private IO_Module[] getIOModules() {
		// Fixed order AI, AO, DIO, CIO, TMR, which is the order initialize and reconfigure run in.
		return new IO_Module[] { mAiModule, mAoModule, mDioModule, mCioModule, mTmrModule };
	}

	Context getAppContext() {
		return mContext;
	}

	int getProductId() {
		return mDescriptor.productId;
	}

	/**
	 * Flashes the LED; the transport subclasses send the command after these checks.
	 */
	public void flashLed(int flashCount) throws ULException {
		// The connection is checked first, so a disconnected device reports DEVNOTCONNECTED even
		// for a bad count.
		checkConnection();
		// The count must fit in one byte, so 0 to 255 is accepted, including 0.
		if (flashCount < 0 || flashCount > 255)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
	}

	/*
	 *             Modules
	 */
	void setAiModule(Ai_Module aiModule) {
		mAiModule = aiModule;
	}

	Ai_Module getAiModule() {
		return mAiModule;
	}

	void setAoModule(Ao_Module aoModule) {
		mAoModule = aoModule;
	}

	Ao_Module getAoModule() {
		return mAoModule;
	}

	boolean hasAoDev() {
		return mAoModule != null;
	}

	void setDioModule(Dio_Module dioModule) {
		mDioModule = dioModule;
	}

	Dio_Module getDioModule() {
		return mDioModule;
	}

	void setCioModule(Cio_Module cioModule) {
		mCioModule = cioModule;
	}

	Cio_Module getCioModule() {
		return mCioModule;
	}

	void setTmrModule(Tmr_Module tmrModule) {
		mTmrModule = tmrModule;
	}

	Tmr_Module getTmrModule() {
		return mTmrModule;
	}

	public AiDevice getAiDevice() {
		// Null when the device has no module of this kind; the other getters below behave the
		// same.
		return (mAiModule != null) ? mAiModule.getDev() : null;
	}

	public AoDevice getAoDevice() {
		return (mAoModule != null) ? mAoModule.getDev() : null;
	}

	public DioDevice getDioDevice() {
		return (mDioModule != null) ? mDioModule.getDev() : null;
	}

	public CioDevice getCioDevice() {
		return (mCioModule != null) ? mCioModule.getDev() : null;
	}

	boolean isScanRunning() {
		// True as soon as any function reports a running scan.
		for (FunctionType functionType : FunctionType.values()) {
			if (isScanRunning(functionType))
				return true;
		}
		return false;
	}

	/**
	 * False when the device has no module for the function.
	 */
	boolean isScanRunning(FunctionType functionType) {
		switch (functionType) {
		case AI:
			// Only scan state 1 counts as running.
			return mAiModule != null && mAiModule.getScanState() == 1;
		case AO:
			return mAoModule != null && mAoModule.getScanState() == 1;
		case DI:
			return mDioModule != null && mDioModule.getScanState(ScanDirection.INPUT) == 1;
		// Every function type other than AI, AO and DI is treated as digital output.
		default:
			return mDioModule != null && mDioModule.getScanState(ScanDirection.OUTPUT) == 1;
		}
	}

	/*
	 *             Events
	 */
	Event_Module getEventModule() {
		return mEventModule;
	}

	void setSupportedEventTypes(EnumSet<DaqEventType> eventTypes) {
		mEventModule.setSupportedEvents(eventTypes);
	}

	/**
	 * Enables the given event types; the listener is called on the event thread.
	 * @param eventParameter for ON_DATA_AVAILABLE, the number of samples per event
	 */
	public void enableEvent(EnumSet<DaqEventType> eventTypes, Object eventParameter, DaqEventListener listener)
			throws ULException {
		mEventModule.enableEvent(eventTypes, eventParameter, listener);
	}

	public void disableEvent(EnumSet<DaqEventType> eventTypes) throws ULException {
		mEventModule.disableEvent(eventTypes);
	}

	/*
	 *             Memory
	 */
	/**
	 * @param length the number of bytes, so (CAL, 0xB0, 0x100) covers 0xB0..0x1AF
	 */
	void addMemRegion(MemoryRegion memoryRegion, int start, int length, MemAccessType accessType) {
		// A second call for the same region replaces the first.
		mMemRegions.put(memoryRegion, new MemRegion(start, length, accessType));
	}

	void setMultiCmdMem(boolean multiCmdMem) {
		mMultiCmdMem = multiCmdMem;
	}

	void setMemUnlockAddr(int address) {
		mMemUnlockAddr = address;
	}

	int getMemUnlockAddr() {
		return mMemUnlockAddr;
	}

	void setMemUnlockCode(int code) {
		mMemUnlockCode = code;
	}

	int getMemUnlockCode() {
		return mMemUnlockCode;
	}

	/**
	 * The region must be one of the device's, and address..address+count-1 must lie inside it.
	 */
	void check_MemRW_Args(MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count) throws ULException {
		if (buffer == null)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		MemRegion region = mMemRegions.get(memoryRegion);
		if (region == null)
			throw new ULException(getAppContext(), ErrorInfo.BADMEMREGION);
		// With start 0xB0 and length 0x100, addresses 0xB0 through 0x1AF pass.
		if (address < region.start || address >= region.start + region.length)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);
		// Count 0 passes at any valid address; at 0x1A0 in that region, count may be at most 0x10.
		if (count < 0 || address + count > region.start + region.length)
			throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
	}

	/**
	 * Reads count bytes, appended at the buffer's position. Returns the number of bytes read.
	 */
	protected int memRead(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count)
			throws ULException {
		// The multi-command path skips every base check here, including the null buffer check.
		if (mMultiCmdMem)
			return memRead_MultiCmd(memType, memoryRegion, address, buffer, count);

		check_MemRW_Args(memoryRegion, address, buffer, count);
		// Bytes go after the buffer's position, so remaining space is what must hold count.
		if (buffer.remaining() < count)
			throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);
		return memRead_SingleCmd(memType, memoryRegion, address, buffer, count);
	}

	/**
	 * Writes count bytes from the start of the buffer's array. Returns the number of bytes written.
	 * A write at the unlock address skips the region checks; writing the unlock code there makes
	 * read-only regions writable until another value is written.
	 */
	protected int memWrite(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count)
			throws ULException {
		if (mMultiCmdMem)
			return memWrite_MultiCmd(memType, memoryRegion, address, buffer, count);

		// The unlock address is handled apart from the regions and needs only a non-null buffer.
		boolean unlockAddr = (address == mMemUnlockAddr);
		if (unlockAddr) {
			if (buffer == null)
				throw new ULException(getAppContext(), ErrorInfo.BADARG);
		} else {
			check_MemRW_Args(memoryRegion, address, buffer, count);
			// Regions other than READ_WRITE are refused with BADRANGE unless the unlock code is in
			// effect.
			if (mMemRegions.get(memoryRegion).access != MemAccessType.READ_WRITE && !mMemUnlocked)
				throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
		}
		// Capacity is checked rather than remaining because the write takes bytes from index 0.
		if (buffer.capacity() < count)
			throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);

		int bytesWritten = memWrite_SingleCmd(memType, memoryRegion, address, buffer, count);
		if (unlockAddr)
			mMemUnlocked = count >= 2 && (buffer.getShort(0) & 0xFFFF) == mMemUnlockCode;
		return bytesWritten;
	}

	/**
	 * Transfer hooks after the base checks: single-command devices override these.
	 */
	protected int memRead_SingleCmd(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer,
			int count) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	protected int memWrite_SingleCmd(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer,
			int count) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	/**
	 * Used instead of the single-command path when setMultiCmdMem(true); such devices override
	 * these and do their own checks.
	 */
	protected int memRead_MultiCmd(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer,
			int count) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	protected int memWrite_MultiCmd(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer,
			int count) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	/*
	 *             Device information
	 */
	void setClockFreq(double clockFreq) {
		mClockFreq = clockFreq;
	}

	double getClockFreq() {
		return mClockFreq;
	}

	void setSerialNumber(String serialNumber) {
		mSerialNumber = serialNumber;
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}

	void setFirmwareVersion(FirmwareModule module, float version) {
		mFirmwareVersions.put(module, version);
	}

	/** 0 when the version has not been read. */
	float getFirmwareVersion(FirmwareModule module) {
		Float version = mFirmwareVersions.get(module);
		// A module with no recorded version reads as 0.
		return (version != null) ? version : 0.0f;
	}

	float getFirmwareVersion() {
		return getFirmwareVersion(FirmwareModule.MAIN);
	}

	boolean hasFpga() {
		return false;
	}

	void loadFpga() {
	}

	boolean isFpgaLoaded(ErrorInfo errInfo) {
		return false;
	}

	void setFpgaVersion(float version) {
		mFpgaVersion = version;
	}

	/** FPGA devices query the device instead. */
	float getFpgaVersion() {
		return mFpgaVersion;
	}

	boolean isExpAttached() {
		return false;
	}

	String getExpSerialNumber() {
		return "";
	}

	String getExpFirmwareVersion(FirmwareModule module) {
		return "";
	}

	void setCalOutput(int output) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	/**
	 * Full-scale span and minimum of the range: BIP10VOLTS gives scale 20 and offset -10,
	 * UNI10VOLTS scale 10 and offset 0.
	 */
	EUScale getEUScaling(Range range) {
		EUScale euScale = new EUScale();
		euScale.scale = range.getMaxValue() - range.getMinValue();
		euScale.offset = range.getMinValue();
		return euScale;
	}

	/*
	 *             Network settings; only network devices support them
	 */
	int getIoTimeout() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void setIoTimeout(int timeout) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	int getConnectionTimeout() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	InetAddress getAddress() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	InterfaceAddress getInterfaceAddress() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void setConnectionCode(int connectionCode) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	int getConnectionCode() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void setIPAddressSetting(IPAddressSetting ipAddressSetting) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	IPAddressSetting getIPAddressSetting() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void setDefaultIPAddress(InetAddress ipAddress) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	InetAddress getDefaultIPAddress() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void setDefaultSubnetMask(InetAddress subnetMask) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	InetAddress getDefaultSubnetMask() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void setDefaultGatewayAddress(InetAddress gatewayAddress) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	InetAddress getDefaultGatewayAddress() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	InetAddress getGatewayAddress() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	InetAddress getSubnetMask() throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	/*
	 *             Helpers
	 */
	/**
	 * Array-backed and little-endian, the byte order of the devices.
	 */
	static ByteBuffer createByteBuffer(int size) {
		// A heap buffer has a backing array, which memWrite reads from index 0.
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Model name for a product id, or an empty string for an unknown one.
	 */
	static String getDaqDeviceName(Context context, int productId) {
		// Ids match the tables in DaqDeviceManager; 290, 292, 293 and 294 share one generic name.
		switch (productId) {
		case 122: return "USB-1208LS";
		case 144: return "USB-TC";
		case 196: return "USB-1208HS";
		case 197: return "USB-1208HS-2AO";
		case 198: return "USB-1208HS-4AO";
		case 232: return "USB-1208FS-Plus";
		case 233: return "USB-1408FS-Plus";
		case 234: return "USB-1608FS-Plus";
		case 240: return "USB-7204";
		case 242: return "USB-7202";
		case 272: return "USB-1608G";
		case 273: return "USB-1608GX";
		case 274: return "USB-1608GX-2AO";
		case 275: return "USB-201";
		case 276: return "USB-204";
		case 280: return "USB-2633";
		case 281: return "USB-2637";
		case 282: return "BTH-1208LS";
		case 288: return "USB-2623";
		case 289: return "USB-2627";
		case 290: case 292: case 293: case 294: return "USB-26xx";
		case 299: return "USB-202";
		case 300: return "USB-205";
		case 303: return "E-1608";
		case 304: return "E-TC";
		case 305: return "USB-TC-32";
		case 307: return "USB-DIO32HS";
		default: return "";
		}
	}
}
