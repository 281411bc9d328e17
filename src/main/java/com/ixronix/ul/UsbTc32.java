/*
 * Drives a USB thermocouple-measurement device with no scan events and an optional expansion
 * board. connect adds a firmware-version read for the base board after the superclass connection.
 * User memory is read and written through multiple commands in chunks of up to 256 bytes,
 * advancing the device address by the count the device reports for each chunk. Expansion serial
 * number and firmware version are fetched only while bit 0 of the status word shows the expansion
 * is attached, and otherwise come back as empty strings.
 */
package com.ixronix.ul;

import android.content.Context;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class UsbTc32 extends UsbDaqDevice{
	private static final String TAG = "UL->" + UsbTc32.class.getSimpleName();
	private static final byte CMD_VERSION = 0x43; 
	private static final byte CMD_USER_MEM = 0x30;
	private static final int EXP_SERIALNUM_ADDR = 0x2dF0;
	private static final int MAX_CMD_READ_TRANSFER = 256;
	private static final int MAX_CMD_WRITE_TRANSFER = 256;
	private static final int FW_VER_BASE_MEASURE_IDX = 2;
	private static final int FW_VER_EXP_MEASURE_IDX = 4;
	
	UsbTc32(DaqDeviceDescriptor daqDeviceDescriptor, Context context){
		super(daqDeviceDescriptor, context);
		setCmd_BlinkLED(0x40);
		setCmd_ResetDev(0x41);
		setCmd_Status(0x42);
		setAiModule(new Ai_UsbTc32(this));
		setDioModule(new Dio_UsbTc32(this));
		setSupportedEventTypes(EnumSet.noneOf(DaqEventType.class));
		setMultiCmdMem(true);
		addMemRegion(MemoryRegion.USER, 0, 0xEFF, MemAccessType.READ_WRITE);
	}
	
	@Override
	public void connect() throws ULException{
		super.connect();
		if(isConnected()){
			// Runs only when the superclass connected; a failed version query stores 0.0.
			float fwVer = readFirmwareVersion(false, FirmwareModule.MEASUREMENT);
			setFirmwareVersion(FirmwareModule.MEASUREMENT, fwVer);
		}
	}
	
	@Override
	boolean isExpAttached(){
		boolean bExpAttached = false;
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		ByteBuffer buf = DaqDevice.createByteBuffer(2);
		
		errInfo = query(GetCmd_Status(), 0, 0, buf.array(), buf.limit(), 1000);
		if(errInfo == ErrorInfo.NOERROR){
			// Bit 0 of the two-byte status word flags an attached expansion; a failed query
			// reports none.
			if((buf.getShort(0) & 0x01) != 0){
				bExpAttached = true;
			}
		}
		
		return bExpAttached;
	}
	
	@Override
	protected int memRead_MultiCmd(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count) throws ULException {
		int totalBytesRead = 0;
		int maxCmdTransfer = 0;
		int cmdBytesTransfer = 0;
		byte cmd = CMD_USER_MEM;
	
		//Ensure that the requested operation is supported by the device
		check_MemRW_Args(memoryRegion, address, buffer, count);
	
		LongRef bytesRead = new LongRef();
		int currentAddress = address;
		int remaining = count;
		
	  	if(buffer == null){
	  		throw new ULException(getAppContext(), ErrorInfo.BADARG);
	  	}
	  
	  	if(buffer.remaining() < count){
			throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);
	  	}
	
	  	//Only the USER memory region is supported
	  	if(memoryRegion != MemoryRegion.USER){
	  		throw new ULException(getAppContext(), ErrorInfo.BADMEMREGION);
	  	}
	
	  	cmd = CMD_USER_MEM;
	  	maxCmdTransfer = MAX_CMD_READ_TRANSFER;  
	  	ByteBuffer readBuffer = DaqDevice.createByteBuffer(maxCmdTransfer);
	
		do{
			readBuffer.rewind();
	
		    cmdBytesTransfer = (remaining > maxCmdTransfer) ? maxCmdTransfer : remaining;
	
			ErrorInfo errInfo =  query(cmd, currentAddress, 0, readBuffer.array(), cmdBytesTransfer, bytesRead, 1000);
			if(errInfo != ErrorInfo.NOERROR){
				throw new ULException(getAppContext(), errInfo);
			}else{
				if(buffer.remaining() < bytesRead.getValue()){
					ULLog.d(TAG, "Received more bytes than expected!!!");
					break;
				}
				// Only the bytes the device reports are copied, and the next address and remaining
				// count use that same number, so a short reply is re-requested from where it
				// stopped.
				buffer.put(readBuffer.array(), 0, (int)bytesRead.getValue());
		  	}
	
			remaining -= bytesRead.getValue();
			totalBytesRead += bytesRead.getValue();
			currentAddress += bytesRead.getValue();
	
		}while(remaining > 0);
	
	    return totalBytesRead;
	}
	
	@Override
	protected int memWrite_MultiCmd(MemoryType memType, MemoryRegion memoryRegion, int address, ByteBuffer buffer, int count) throws ULException{
		byte cmd = 0;
		int maxCmdTransfer = 0;
		int bytesRemaining = 0;
		int byteCount = 0;
		LongRef writeCount = new LongRef();
		int totalBytesWritten = 0;
		int currentAddress = 0;
	
		//Ensure that the requested operation is supported by the device
		check_MemRW_Args(memoryRegion, address, buffer, count);
	
		if(isScanRunning(FunctionType.AO)){
			throw new ULException(getAppContext(), ErrorInfo.UNAVAILABLE);
		}
	
	  	if(buffer == null){
	  		throw new ULException(getAppContext(), ErrorInfo.BADARG);
	  	}
	
	  	if(buffer.capacity() < count){
	  		throw new ULException(getAppContext(), ErrorInfo.BADBUFFERSIZE);
	  	}
	  
	  	if(buffer.position() < count){
	  		ULLog.d(TAG, "Writting data from beyond current position !!!!!");
	  	}
	
	  	currentAddress = address;
	    bytesRemaining = count;
	
	    if(memoryRegion != MemoryRegion.USER){
	    	throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
	    }
	    	
	  	cmd = CMD_USER_MEM;
	    maxCmdTransfer = MAX_CMD_WRITE_TRANSFER;
	
	    ByteBuffer writeBuffer = DaqDevice.createByteBuffer(maxCmdTransfer);
	
	    while(bytesRemaining > 0){
	    	writeBuffer.rewind();
	    	byteCount = (bytesRemaining > maxCmdTransfer) ? maxCmdTransfer : bytesRemaining;
			// totalBytesWritten doubles as the source offset in the caller's array, so each chunk
			// continues right after the bytes the device has already accepted.
			writeBuffer.put(buffer.array(), totalBytesWritten, byteCount);
			
			// Any send error aborts with an exception; bytes written by earlier chunks stay
			// written.
			ErrorInfo errInfo = send(cmd, currentAddress, 0, writeBuffer.array(), byteCount, writeCount, 1000);
		   	if(errInfo != ErrorInfo.NOERROR){
		   		throw new ULException(getAppContext(), errInfo);
		   	}
	
		   	int bytesSent = (int)writeCount.getValue();
		   	bytesRemaining -= bytesSent;
		   	totalBytesWritten += bytesSent;
		   	currentAddress += bytesSent;
		}
	
		return totalBytesWritten;
	}
	
	@Override
	String getExpSerialNumber(){
		String strSN = "";
		if(isExpAttached()){
			strSN = readExpSerialNumber();
		}
		return strSN;
	}
	
	@Override
	String getExpFirmwareVersion(FirmwareModule module){
		String fwVerStr = "";
		
		if(isExpAttached()){
			if(module == FirmwareModule.MEASUREMENT){
				float fwVer = readFirmwareVersion(true, FirmwareModule.MEASUREMENT); 
				fwVerStr = String.valueOf(fwVer);
			}
		}
		
		return fwVerStr;
	}
	
	float readFirmwareVersion(boolean expDevice, FirmwareModule fwModule){
		// The version reply is 12 bytes, read as six 16-bit words. The MEASUREMENT module takes
		// word 2, at byte 4, for the base board or word 4, at byte 8, for the expansion. Any other
		// module falls back to word 0. The word is decoded as hex digits read back as decimal and
		// divided by 100, so 0x0207 gives 2.07. A query error or a word with hex letters yields
		// 0.0.
		float fwVer = 0.0f;
		final int BUF_SIZE = 12;
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		
		ByteBuffer verBuf = DaqDevice.createByteBuffer(BUF_SIZE);
		int verIndex = 0;
		if(fwModule == FirmwareModule.MEASUREMENT){
			verIndex = (expDevice) ? FW_VER_EXP_MEASURE_IDX : FW_VER_BASE_MEASURE_IDX; 
		}else{
			verIndex = 0;
			ULLog.d(TAG, "Invalid FW module !!!!!");
		}
		
		errInfo = query(CMD_VERSION, 0, 0, verBuf.array(), verBuf.capacity(), 1000);
		if(errInfo == ErrorInfo.NOERROR){
			int rawFwVer = (verBuf.getShort(verIndex*2) & 0xffff);
			try{
				String hexVal = Integer.toHexString(rawFwVer);
				fwVer = (float)(Integer.parseInt(hexVal)/100.0);
			}catch(Exception ex){
				ULLog.d(TAG, "Invalid firmware version!!!");
				ex.printStackTrace();
			}
			ULLog.d(TAG, "Version:" + fwVer);
		}
		
		return fwVer;
	}
	
	String readExpSerialNumber(){
		ULLog.d(TAG, "readExpSerialNumber<-----");
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		String strSN = "";
		
		LongRef bytesRead = new LongRef();
		ByteBuffer dataBuf = DaqDevice.createByteBuffer(8);
		
		// Reads 8 bytes from EXP_SERIALNUM_ADDR with the user-memory command and turns all 8 into
		// a string with the platform default charset; the reported byte count is not used, and a
		// query error returns an empty string.
		errInfo = query(CMD_USER_MEM, EXP_SERIALNUM_ADDR, 0, dataBuf.array(), dataBuf.capacity(), bytesRead, 1000);
		if(errInfo == ErrorInfo.NOERROR){
			strSN = new String(dataBuf.array(),0, 8);
		}
		
		ULLog.d(TAG, "readExpSerialNumber----->");
		return strSN;
	}
}
