/*
 * Adds FPGA handling to a USB DAQ device whose FPGA is configured from an APK asset. connect
 * checks the status word, and if no FPGA is loaded it streams the image from "fpga/" plus the
 * constructor's file name, checks again, and disconnects on failure. The FPGA version is read and
 * stored each time a loaded FPGA is confirmed. Failures inside loadFpga are only logged, so the
 * second isFpgaLoaded check in connect is what turns them into a NOFPGA error.
 */
package com.ixronix.ul;

import android.content.Context;
import android.content.res.AssetManager;

import com.ixronix.ul.debug.ULLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

class UsbFpgaDevice extends UsbDaqDevice {
	private static final String TAG = "UL->" + UsbFpgaDevice.class.getSimpleName();
	static final int CMD_FPGA_CFG = 0x50;
	static final int CMD_FPGA_DATA = 0x51;
	static final int CMD_FPGA_VER = 0x52;
	
	private String mFpgaFileName;
	
	UsbFpgaDevice(DaqDeviceDescriptor daqDeviceDescriptor, Context context, String fpgaFileName) {
		super(daqDeviceDescriptor, context);
		mFpgaFileName = fpgaFileName;
	}
	
	@Override
	public void connect() throws ULException{
		// Holding mConnectionLock keeps the load, the check and initializeIOModules atomic with
		// respect to other connection calls; I/O modules are initialized only after the FPGA is
		// confirmed loaded.
		synchronized(mConnectionLock){
			establishConnection();
			if(isConnected()){
				ErrorInfo errInfo = ErrorInfo.NOERROR; 
				if(isFpgaLoaded(errInfo) == false){
					loadFpga();
					if(isFpgaLoaded(errInfo) == false){
						// The connection is dropped before throwing, so a device without a working
						// FPGA is never left connected.
						disconnect();
						throw new ULException(getAppContext(), ErrorInfo.NOFPGA);
					}
				}else{
					float fpgaVer = getFpgaVersion();
					setFpgaVersion(fpgaVer);
					ULLog.d(TAG, "Fpga version: " + fpgaVer);
				}
				initializeIOModules();
			}	
		}
	}
	
	@Override
	boolean isFpgaLoaded(ErrorInfo errInfo){
		boolean loaded = false;
		final int BUF_SIZE = 2;
		
		ByteBuffer buf = DaqDevice.createByteBuffer(BUF_SIZE);
		errInfo = super.query(GetCmd_Status(), 0, 0, buf.array(), buf.limit(), 1000);
		if(errInfo == ErrorInfo.NOERROR){
			// Bit 0x100 of the two-byte status word marks the FPGA as loaded; a failed status
			// query also counts as not loaded.
			if((buf.getShort(0) & 0x100) == 0x100)
				loaded = true;
		}
		
		return loaded;
		
	}
	
	@Override
	boolean hasFpga(){
		return true;
	}
	
	@Override
	void loadFpga(){
		AssetManager assetManager = mContext.getAssets();
		InputStream inputStream = null;
		int fileSize = 0;
		
		try {
			inputStream = assetManager.open("fpga/" + mFpgaFileName);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// Zero means either an empty asset or a read error in GetFileSize, and in both cases
		// nothing is sent to the device.
		fileSize = GetFileSize(inputStream);
		if(fileSize == 0){
			return;
		}
		
		int remaining = fileSize;
		int index = 0;
		byte[] fpgaImage = new byte[fileSize];
		
		// Loops because a single read may return fewer bytes than requested; index and remaining
		// advance together until the whole image is in memory.
		while(index != fileSize){
			try {
				int read = inputStream.read(fpgaImage, index,
						remaining);
				if (read != -1) {
					remaining -= read;
					index += read;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}

		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		byte[] byPassword = new byte[]{(byte)0xAD};
		int timeout = 1000;
		ErrorInfo errInfo = ErrorInfo.NOERROR;
		
		// One configuration byte is sent with CMD_FPGA_CFG before any image data, and the send
		// result is overwritten by the first data block.
		errInfo = super.send(CMD_FPGA_CFG, 0, 0, byPassword,  byPassword.length, timeout);
		
		int numBytes = 0;
		int BLOCK_SIZE = 64;
		byte[] messageBuffer = new byte[BLOCK_SIZE];
		index = 0;
		remaining = fileSize;
		
		// Each transfer carries at most 64 bytes; a 150-byte image goes out as 64, 64 and 22, and
		// the loop stops early on the first send error.
		do{
			numBytes = (remaining > BLOCK_SIZE) ? BLOCK_SIZE : remaining;
			System.arraycopy(fpgaImage, index, messageBuffer, 0, numBytes);			
			index += numBytes;
			errInfo = super.send(CMD_FPGA_DATA, 0, 0, messageBuffer,  numBytes, timeout);
			remaining -= numBytes;
		}while(remaining > 0 && errInfo == ErrorInfo.NOERROR);
		
		if(isFpgaLoaded(errInfo) == false){
			ULLog.d(TAG, "Fpga load unsuccessful!!!!");
		}else{
			float fpgaVer = getFpgaVersion();
			setFpgaVersion(fpgaVer);
			ULLog.d(TAG, "Fpga version: " + fpgaVer);
		}
	}
	
	/**
	 * Counts the asset's length by reading to end-of-stream in 100000-byte chunks, then calls
	 * reset, and loadFpga reads the same stream again afterwards. An IOException returns 0.
	 */
	int GetFileSize(InputStream inputStream){
		int totalBytes = 0;
		int numberOfBytesRead = 0;
		int bufferSize = 100000;
		byte[] buffer = new byte[bufferSize];
		
		while(numberOfBytesRead != -1){
			try {
				numberOfBytesRead = inputStream.read(buffer, 0, bufferSize);
				
				if(numberOfBytesRead != -1){
					totalBytes += numberOfBytesRead;	
				}else{
					inputStream.reset();
				}
			} catch (IOException e) {
				e.printStackTrace();
				totalBytes = 0;
				break;
			}
		}
		
		return totalBytes;
	}
	
	@Override
	float getFpgaVersion(){
		float fpgaVer = 0.0f;
		
		final int NUM_BYTES = 2;
		int timeout = 1000;
			
		ByteBuffer messageBuffer = DaqDevice.createByteBuffer(NUM_BYTES);
	
		super.query(CMD_FPGA_VER, 0, 0, messageBuffer.array(),  messageBuffer.limit(), timeout);
		int rawFPGAVer = messageBuffer.getShort() & 0xffff;
		
		try{
			// The raw word is read as decimal digits written in hex: 0x0123 becomes "123", which
			// gives 1.23. A word containing hex letters makes parseInt throw, and the version
			// stays 0.0.
			String hexVal = Integer.toHexString(rawFPGAVer);
			fpgaVer = (float)(Integer.parseInt(hexVal)/100.0);
		}catch(Exception ex){
			ULLog.d(TAG, "Invalid fpga version!!!");
			ex.printStackTrace();
		}
		
		return fpgaVer;
	}
}
