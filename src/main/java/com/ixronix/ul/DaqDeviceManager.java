package com.ixronix.ul;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BiFunction;

/**
 * Public entry point: lists the attached devices, creates a device object for a descriptor and
 * releases it.
 */
public class DaqDeviceManager
{
	/** Product id -> constructor of its device class */
	private static final HashMap<Integer, BiFunction<DaqDeviceDescriptor, Context, DaqDevice>> DEVICE_CLASSES = new HashMap<>();

	/**
	 * Static initializers run in text order, so each table is declared before the block that fills
	 * it.
	 */
	static
	{
		DEVICE_CLASSES.put(240, Usb7204::new);
		DEVICE_CLASSES.put(242, Usb7202::new);
		for (int productId : new int[] { 280, 281, 288, 289, 290, 292, 293, 294 })
			DEVICE_CLASSES.put(productId, Usb26xx::new);
		DEVICE_CLASSES.put(305, UsbTc32::new);
		DEVICE_CLASSES.put(303, E1608::new);
		DEVICE_CLASSES.put(304, ETc::new);
		for (int productId : new int[] { 196, 197, 198 })
			DEVICE_CLASSES.put(productId, Usb1208hs::new);
		DEVICE_CLASSES.put(232, Usb1208fs_Plus::new);
		DEVICE_CLASSES.put(233, Usb1208fs_Plus::new);
		DEVICE_CLASSES.put(234, Usb1608fs_Plus::new);
		for (int productId : new int[] { 275, 276, 299, 300 })
			DEVICE_CLASSES.put(productId, Usb20x::new);
		for (int productId : new int[] { 272, 273, 274 })
			DEVICE_CLASSES.put(productId, Usb1608g::new);
		DEVICE_CLASSES.put(307, UsbDio32hs::new);
		DEVICE_CLASSES.put(144, UsbTc::new);
		DEVICE_CLASSES.put(122, Usb1208ls::new);
		// The BLUETOOTH interface takes 282 from BTH_DEVICE_CLASSES
		DEVICE_CLASSES.put(282, UsbBth1208ls::new);
	}

	/** Product id -> constructor of its Bluetooth device class; over USB the same id is another class */
	private static final HashMap<Integer, BiFunction<DaqDeviceDescriptor, Context, DaqDevice>> BTH_DEVICE_CLASSES = new HashMap<>();

	static
	{
		BTH_DEVICE_CLASSES.put(282, Bth1208ls::new);
	}

	private DaqDeviceManager()
	{
	}

	/**
	 * Only the USB table is consulted, so an id found only in BTH_DEVICE_CLASSES counts as
	 * unsupported.
	 */
	static boolean isDeviceSupported(int productId)
	{
		return DEVICE_CLASSES.containsKey(productId);
	}

	/**
	 * Descriptors of the supported devices attached through the given interface.
	 */
	public static ArrayList<DaqDeviceDescriptor> getDaqDeviceInventory(Context context, DaqDeviceInterface devInterface)
	{
		ArrayList<DaqDeviceDescriptor> descriptors = new ArrayList<DaqDeviceDescriptor>();

		if (devInterface == DaqDeviceInterface.USB)
		{
			UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			if (usbManager != null)
			{
				for (UsbDevice usbDevice : usbManager.getDeviceList().values())
				{
					// Both the vendor id and a known product id must match; other attached USB
					// devices are skipped.
					if (usbDevice.getVendorId() == UsbDaqDeviceConnectionPermission.MCC_USB_VID
							&& isDeviceSupported(usbDevice.getProductId()))
						descriptors.add(UsbDaqDeviceConnectionPermission.createDescriptor(context, usbDevice));
				}
			}
		}
		else if (devInterface == DaqDeviceInterface.ETHERNET)
		{
			// Broadcast discovery on the Ethernet and Wi-Fi interfaces
			descriptors.addAll(NetDaqDevice.getNetDeviceInfoList(context));
		}
		else if (devInterface == DaqDeviceInterface.BLUETOOTH)
		{
			// Paired devices whose name starts with a model name
			descriptors.addAll(BthDaqDevice.getBthDeviceInfoList(context, BTH_DEVICE_CLASSES.keySet()));
		}
		// Empty when no device matches or the USB service is unavailable.
		return descriptors;
	}

	/**
	 * @throws ULException BADDEVICETYPE for a product id no device class supports
	 */
	public static DaqDevice createDaqDevice(Context context, DaqDeviceDescriptor descriptor) throws ULException
	{
		BiFunction<DaqDeviceDescriptor, Context, DaqDevice> deviceClass = DEVICE_CLASSES.get(descriptor.productId);
		// A Bluetooth descriptor always uses the Bluetooth table, even when the USB table also has
		// the id.
		if (descriptor.devInterface == DaqDeviceInterface.BLUETOOTH)
			deviceClass = BTH_DEVICE_CLASSES.get(descriptor.productId);
		if (deviceClass == null)
			throw new ULException(context, ErrorInfo.BADDEVICETYPE);
		// A new device object is made on every call; nothing is cached.
		return deviceClass.apply(descriptor, context);
	}

	/**
	 * Looks up one network device by host and port (UDP discovery, TCP commands on the same port).
	 * Returns null if nothing answered or the device is not supported.
	 * @throws ULException INVALIDNETPORT or INVALIDNETHOST, before anything is sent
	 */
	public static DaqDeviceDescriptor getNetDaqDeviceDescriptor(Context context, String host, int port, int timeout) throws ULException
	{
		return NetDaqDevice.getNetDeviceInfo(context, null, host, port, timeout);
	}

	/**
	 * Disconnects the device and stops its event thread.
	 */
	public static void releaseDaqDevice(DaqDevice daqDevice)
	{
		// A null device is ignored.
		if (daqDevice != null)
			daqDevice.release();
	}
}
