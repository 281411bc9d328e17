/*
 * Asks Android for permission to open one USB DAQ device and reports the answer asynchronously.
 * requestPermission finds the attached device whose vendor ID, product ID and device name match
 * the descriptor, registers mUsbReceiver, stores the listener and calls
 * UsbManager.requestPermission. The system's broadcast then reaches the receiver, which
 * unregisters itself and calls the listener once with true or false. mUnregisteredReceiver and
 * mContext are shared between the receiver, its worker thread and finalize.
 */
package com.ixronix.ul;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.ixronix.ul.debug.ULLog;

import java.util.HashMap;
import java.util.Iterator;

class UsbDaqDeviceConnectionPermission extends DaqDeviceConnectionPermission{
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	static int MCC_USB_VID = 2523;
	Context mContext = null;
	boolean mUnregisteredReceiver = false;
	/**
	 * Runs on the broadcast for ACTION_USB_PERMISSION; it reports success only when permission is
	 * granted and the device is present with at least one interface.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (ACTION_USB_PERMISSION.equals(action)) {
	            synchronized (this) {
	            	mUnregisteredReceiver = false;
	            	mContext = context;
	                UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                    if(usbDevice != null){
	                    	if(usbDevice.getInterfaceCount() > 0){
	                    		mDaqDeviceDescriptor = createDescriptor(context, usbDevice);
	                    	
	                    		mContext = context;
	                    		// Setting the flag before the thread starts makes the check below
	                    		// skip the denial path, so exactly one listener call happens; the
	                    		// worker thread then unregisters and reports success off the
	                    		// receiver callback.
	                    		mUnregisteredReceiver = true;
	                    		Thread thrdNotifyPermissionGranted = new Thread(new Runnable(){
	                    			@Override
	                    			public void run(){
	                    				mContext.unregisterReceiver(mUsbReceiver);
	                    				mDaqDevicePermissionListener.onDaqDevicePermission(mDaqDeviceDescriptor, true);
	                    			}
	                    		});
	                    		thrdNotifyPermissionGranted.start();
	                    	}
	                    }
	                }
	            
	                // Covers denial, a missing device extra and a device with no interfaces; the
	                // listener receives false together with whatever descriptor the field already
	                // held.
	                if(mUnregisteredReceiver == false){
	                	mContext.unregisterReceiver(mUsbReceiver);
	                	mDaqDevicePermissionListener.onDaqDevicePermission(mDaqDeviceDescriptor, false);
	                }
	            }
	        }
	    }
	};
	
	/**
	 * The descriptor carries the USB product ID, the name looked up for that ID, the USB interface
	 * type and the system device path; the last two arguments are fixed.
	 */
	static DaqDeviceDescriptor createDescriptor(Context context, UsbDevice usbDevice){
		return new DaqDeviceDescriptor(usbDevice.getProductId(), 
				DaqDevice.getDaqDeviceName(context, usbDevice.getProductId()), 
				DaqDeviceInterface.USB, 
				usbDevice.getDeviceName(),
				"" , 
				false);
	}
	
	public ErrorInfo requestPermission(DaqDeviceDescriptor daqDeviceDescriptor, 
			                           DaqDeviceConnectionPermissionListener daqDevicePermissionListener,
			                           Context appContext){
		
		if(daqDeviceDescriptor == null || daqDevicePermissionListener == null || appContext == null){
			return ErrorInfo.BADARG;
		}
		
		boolean usbDeviceFound = false;
		
		UsbManager usbManager = (UsbManager)appContext.getSystemService(Context.USB_SERVICE);
		if(usbManager != null){
			HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = usbDevices.values().iterator();
			UsbDevice usbDevice;
			while (deviceIterator.hasNext()) {
				usbDevice = deviceIterator.next();
				if(usbDevice.getVendorId() == MCC_USB_VID){
					// All three of vendor ID, product ID and device path must match; the break
					// means only the first match gets a receiver and a request.
					if(usbDevice.getProductId() == daqDeviceDescriptor.productId &&
							usbDevice.getDeviceName().equals(daqDeviceDescriptor.devString)){
						usbDeviceFound = true;
						PendingIntent permissionIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
					    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
					    appContext.registerReceiver(mUsbReceiver, filter);
					    mDaqDevicePermissionListener = daqDevicePermissionListener;
					    usbManager.requestPermission(usbDevice, permissionIntent);
					    break;
					}
				}
			}
		}
		
		// NOERROR only means the request was issued; the grant or denial arrives later through the
		// listener.
		return (usbDeviceFound)? ErrorInfo.NOERROR : ErrorInfo.DEVNOTFOUND;
	}
	
	@Override
	protected void finalize() throws Throwable{
		ULLog.d("", "finalizing requestPermission");
		
		// The receiver is unregistered here only if neither success path set the flag, since a
		// second unregister on the same receiver would fail.
		if(mUnregisteredReceiver == false){
			mContext.unregisterReceiver(mUsbReceiver);
		}
		
		super.finalize();
	}
}
