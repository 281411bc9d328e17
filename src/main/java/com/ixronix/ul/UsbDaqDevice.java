package com.ixronix.ul;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;

/**
 * Device attached over USB: vendor control requests for commands, bulk endpoints for scans and
 * interrupt endpoints for report-style devices. The device is the one the descriptor names
 * (devString = USB device name).
 */
class UsbDaqDevice extends DaqDevice{
	private static final String TAG = "UL->" + UsbDaqDevice.class.getSimpleName();
	/**
	 * Memory command of single-command devices. No code for it is named anywhere else, so this
	 * takes the plainest form, like the multi-command one of UsbTc32: one vendor request carries the
	 * whole block, value = address, query to read and send to write.
	 */
	static final int CMD_MEM = 0x30;
	/**
	 * bmRequestType with the device as recipient: vendor type plus the direction bit.
	 */
	private static final int VENDOR_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
	private static final int VENDOR_IN = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN;
	/** Standard GET_STATUS request to an endpoint; bit 0 of the reply is the halt (stall) flag */
	private static final int STANDARD_ENDPOINT_IN = UsbConstants.USB_DIR_IN | 0x02;
	private static final int GET_STATUS = 0x00;
	/**
	 * Milliseconds; used for control, interrupt and memory transfers and for the thread join on
	 * disconnect.
	 */
	private static final int TIMEOUT = 1000;

	UsbTransferIn mTransferIn = null;
	UsbTransferOut mTransferOut = null;
	/** Hands completed requests to their owner through RequestCompletion; alive while connected */
	Thread mTransferThread = null;

	private UsbDeviceConnection mConnection = null;
	private UsbInterface mInterface = null;
	private UsbEndpoint mBulkInEndpoint = null;
	private UsbEndpoint mBulkOutEndpoint = null;
	private UsbEndpoint mIntrInEndpoint = null;
	private UsbEndpoint mIntrOutEndpoint = null;

	private int mCmdBlinkLed;
	private int mCmdResetDev;
	private int mCmdStatus;

	UsbDaqDevice(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		super(daqDeviceDescriptor, context);
	}

	/**
	 * Opens the device, claims its first interface and finds its endpoints. DEVNOTFOUND when the
	 * device is not attached, DEVNOTCONNECTED when it cannot be opened (no permission) or claimed.
	 */
	@Override
	void establishConnection() throws ULException{
		// A second call on a connected device keeps the existing connection and endpoints.
		if(mConnected)
			return;

		UsbManager usbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
		// The device list is keyed by USB device name, which devString holds.
		UsbDevice usbDevice = usbManager.getDeviceList().get(mDescriptor.devString);
		// Without interface 0 there is nothing to claim.
		if(usbDevice == null || usbDevice.getInterfaceCount() == 0)
			throw new ULException(getAppContext(), ErrorInfo.DEVNOTFOUND);

		// openDevice throws without permission
		UsbDeviceConnection connection = usbManager.hasPermission(usbDevice) ? usbManager.openDevice(usbDevice) : null;
		UsbInterface usbInterface = usbDevice.getInterface(0);
		if(connection == null)
			throw new ULException(getAppContext(), ErrorInfo.DEVNOTCONNECTED);
		// force = true detaches a kernel driver holding the interface; on failure the opened
		// connection is closed so it is not left open.
		if(!connection.claimInterface(usbInterface, true)){
			connection.close();
			throw new ULException(getAppContext(), ErrorInfo.DEVNOTCONNECTED);
		}

		// The last endpoint of each type and direction wins; endpoints not found stay null, which
		// decides below whether transfer objects are created.
		for(int i = 0; i < usbInterface.getEndpointCount(); i++){
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			boolean in = (endpoint.getDirection() == UsbConstants.USB_DIR_IN);
			if(endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK){
				if(in) mBulkInEndpoint = endpoint; else mBulkOutEndpoint = endpoint;
			}else if(endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT){
				if(in) mIntrInEndpoint = endpoint; else mIntrOutEndpoint = endpoint;
			}
		}

		// Set only after the claim succeeded, so a failed attempt leaves the device unconnected.
		mConnection = connection;
		mInterface = usbInterface;
		// Must be true before the transfer thread starts, or its loop exits at once.
		mConnected = true;
		setSerialNumber(connection.getSerial());
		// The device version (bcdDevice) reads as "2.05" for firmware 2.05.
		try{
			setFirmwareVersion(FirmwareModule.MAIN, Float.parseFloat(usbDevice.getVersion()));
		}catch(Exception ex){
			// An unparsable version leaves the firmware version unset; the connection still
			// succeeds.
			ULLog.d(TAG, "Invalid firmware version: " + usbDevice.getVersion());
		}

		// The transfer objects need the connection and endpoints set above.
		if(mBulkOutEndpoint != null)
			mTransferOut = new UsbTransferOut(this);
		if(mBulkInEndpoint != null){
			mTransferIn = new UsbTransferIn(this);
			// One thread waits on every request of this connection, input and output alike.
			mTransferThread = new Thread(new Runnable(){
				@Override
				public void run(){
					UsbRequest request;
					// requestWait gives null once the connection is closed; disconnect wakes it with
					// a cancelled request.
					while(mConnected && (request = connection.requestWait()) != null){
						// Only McUsbRequest carries a RequestCompletion as client data; the plain
						// wake request from disconnect is skipped.
						if(mConnected && request instanceof McUsbRequest)
							((RequestCompletion)request.getClientData()).RequestCompletionRoutine((McUsbRequest)request);
					}
				}
			});
			mTransferThread.start();
		}
	}

	@Override
	public void disconnect(){
		synchronized(mConnectionLock){
			// Runs before the wake request below, which exists so that the thread then finds
			// mConnected false.
			super.disconnect();
			if(mConnection == null)
				return;

			if(mTransferThread != null){
				// A cancelled request returns from requestWait, so the thread sees mConnected false.
				UsbRequest wakeRequest = new UsbRequest();
				wakeRequest.initialize(mConnection, mBulkInEndpoint);
				// A request has to be queued before cancel can make requestWait return it.
				wakeRequest.queue(DaqDevice.createByteBuffer(mBulkInEndpoint.getMaxPacketSize()), mBulkInEndpoint.getMaxPacketSize());
				wakeRequest.cancel();
				try{
					// Waits at most TIMEOUT ms; if the thread is still running, the close goes
					// ahead anyway.
					mTransferThread.join(TIMEOUT);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				wakeRequest.close();
			}
			// Pool requests are cancelled before the interface is released and the connection
			// closed.
			if(mTransferIn != null)
				mTransferIn.CancelAndCloseRequests();
			if(mTransferOut != null)
				mTransferOut.CancelAndCloseRequests();

			mConnection.releaseInterface(mInterface);
			mConnection.close();
			// Null marks the device closed: control and interrupt transfers then return
			// DEVNOTCONNECTED.
			mConnection = null;
		}
	}

	@Override
	public void flashLed(int flashCount) throws ULException{
		super.flashLed(flashCount);
		// flashCount goes out as one byte, so only its low 8 bits reach the device; 257 sends 1.
		ErrorInfo errInfo = send(mCmdBlinkLed, 0, 0, new byte[]{(byte)flashCount}, 1, TIMEOUT);
		if(errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}

	void setCmd_BlinkLED(int cmd){
		mCmdBlinkLed = cmd;
	}

	void setCmd_ResetDev(int cmd){
		mCmdResetDev = cmd;
	}

	void setCmd_Status(int cmd){
		mCmdStatus = cmd;
	}

	int GetCmd_Status(){
		return mCmdStatus;
	}

	UsbDeviceConnection getUsbDeviceConnection(){
		return mConnection;
	}

	UsbEndpoint getBulkInEndpoint(){
		return mBulkInEndpoint;
	}

	UsbEndpoint getBulkOutEndpoint(){
		return mBulkOutEndpoint;
	}

	/**
	 * Vendor control request host to device; data may be null when length is 0.
	 */
	ErrorInfo send(int cmd, int value, int index, byte[] data, int length, int timeout){
		return controlTransfer(VENDOR_OUT, cmd, value, index, data, length, null, timeout);
	}

	/**
	 * As send; bytesSent gets the number of bytes the device took.
	 */
	ErrorInfo send(int cmd, int value, int index, byte[] data, int length, LongRef bytesSent, int timeout){
		return controlTransfer(VENDOR_OUT, cmd, value, index, data, length, bytesSent, timeout);
	}

	/**
	 * Vendor control request device to host; the reply goes to data from index 0.
	 */
	ErrorInfo query(int cmd, int value, int index, byte[] data, int length, int timeout){
		return controlTransfer(VENDOR_IN, cmd, value, index, data, length, null, timeout);
	}

	/**
	 * As query; bytesRead gets the number of bytes the device returned.
	 */
	ErrorInfo query(int cmd, int value, int index, byte[] data, int length, LongRef bytesRead, int timeout){
		return controlTransfer(VENDOR_IN, cmd, value, index, data, length, bytesRead, timeout);
	}

	/**
	 * Command, value and index go out as their 8 and 16 wire bits, so byte and short arguments
	 * keep their bit pattern. A failed request gives DEADDEV.
	 */
	private ErrorInfo controlTransfer(int requestType, int cmd, int value, int index, byte[] data, int length,
			LongRef count, int timeout){
		// Read once so the null check and the transfer use the same connection.
		UsbDeviceConnection connection = mConnection;
		if(connection == null)
			return ErrorInfo.DEVNOTCONNECTED;

		// For example, cmd 0x1F0 sends 0xF0 and value -1 sends 0xFFFF.
		int result = connection.controlTransfer(requestType, cmd & 0xff, value & 0xffff, index & 0xffff, data, length, timeout);
		// The result is the byte count on success and negative on failure or timeout.
		if(result < 0){
			ULLog.d(TAG, "Control request 0x" + Integer.toHexString(cmd & 0xff) + " failed");
			return ErrorInfo.DEADDEV;
		}
		// A short reply still counts as success; callers that care compare count with length.
		if(count != null)
			count.setValue(result);
		return ErrorInfo.NOERROR;
	}

	/**
	 * Reads the endpoint status word (standard GET_STATUS); a non-zero value means the pipe is
	 * stalled.
	 */
	ErrorInfo getPipeStatus(UsbEndpoint endpoint, LongRef status){
		ByteBuffer buf = DaqDevice.createByteBuffer(2);
		// wIndex of an endpoint request is the endpoint address, such as 0x81 for IN endpoint 1.
		ErrorInfo errInfo = controlTransfer(STANDARD_ENDPOINT_IN, GET_STATUS, 0, endpoint.getAddress(), buf.array(), buf.capacity(), null, TIMEOUT);
		if(errInfo == ErrorInfo.NOERROR)
			status.setValue(buf.getShort(0) & 0xffff);
		return errInfo;
	}

	/**
	 * Writes the whole report (the buffer's capacity) to the interrupt-out endpoint.
	 */
	ErrorInfo intrWrite(ByteBuffer report){
		return intrTransfer(mIntrOutEndpoint, report);
	}

	/**
	 * Writes the report, then reads the reply into in from index 0.
	 */
	ErrorInfo intrWriteAndRead(ByteBuffer out, ByteBuffer in){
		// When the write fails the read is skipped and in keeps its old contents.
		ErrorInfo errInfo = intrWrite(out);
		if(errInfo == ErrorInfo.NOERROR)
			errInfo = intrTransfer(mIntrInEndpoint, in);
		return errInfo;
	}

	private ErrorInfo intrTransfer(UsbEndpoint endpoint, ByteBuffer buffer){
		UsbDeviceConnection connection = mConnection;
		if(connection == null)
			return ErrorInfo.DEVNOTCONNECTED;
		// Any non-negative count is success, so a short transfer is not reported.
		if(connection.bulkTransfer(endpoint, buffer.array(), buffer.capacity(), TIMEOUT) < 0)
			return ErrorInfo.DEADDEV;
		return ErrorInfo.NOERROR;
	}

	/**
	 * Only a battery-powered device reads its battery; UsbBth1208ls overrides this.
	 */
	double readBatteryVoltage() throws ULException{
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	/**
	 * One CMD_MEM query for the whole block, appended at the buffer's position.
	 */
	@Override
	protected int memRead_SingleCmd(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer,
			int count) throws ULException{
		// count must not exceed the buffer's remaining space, or put throws.
		byte[] data = new byte[count];
		LongRef bytesRead = new LongRef();
		ErrorInfo errInfo = query(getMemCmd(memoryRegion), address, 0, data, count, bytesRead, TIMEOUT);
		if(errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
		// Only the bytes the device returned are appended; a short reply gives a smaller return
		// value.
		buffer.put(data, 0, (int)bytesRead.getValue());
		return (int)bytesRead.getValue();
	}

	/**
	 * One CMD_MEM send of count bytes from the start of the buffer's array.
	 */
	@Override
	protected int memWrite_SingleCmd(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer,
			int count) throws ULException{
		LongRef bytesWritten = new LongRef();
		// Needs an array-backed, writable buffer; array() throws otherwise, and the buffer's
		// position is ignored.
		ErrorInfo errInfo = send(getMemCmd(memoryRegion), address, 0, buffer.array(), count, bytesWritten, TIMEOUT);
		if(errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
		return (int)bytesWritten.getValue();
	}

	/** The memory command of a region: CMD_MEM, unless the device gives a region its own. */
	int getMemCmd(MemoryRegion memoryRegion){
		return CMD_MEM;
	}
}
