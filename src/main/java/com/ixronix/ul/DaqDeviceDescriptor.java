package com.ixronix.ul;

/**
 * Identifies one attached or discovered device; DaqDeviceManager.createDaqDevice makes the device
 * from it.
 */
public class DaqDeviceDescriptor
{
	/**
	 * All fields are final, so a descriptor never changes after it is made; productId selects the
	 * device class.
	 */
	public final int productId;
	public final String productName;
	public final DaqDeviceInterface devInterface;
	/** USB device name, or the NetBIOS name of a network device */
	public final String devString;
	/** Empty for USB, the MAC address of a network device */
	public final String uniqueId;

	/**
	 * @param reserved every caller passes false
	 */
	DaqDeviceDescriptor(int productId, String productName, DaqDeviceInterface devInterface, String devString,
			String uniqueId, boolean reserved)
	{
		this.productId = productId;
		this.productName = productName;
		this.devInterface = devInterface;
		this.devString = devString;
		this.uniqueId = uniqueId;
	}
}
