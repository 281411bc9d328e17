/*
 * Lists the error codes the library reports, each bound to a fixed readable message that
 * getMessage returns. Modules throw a ULException built from one of these values together with the
 * app context, and Status.errorInfo carries one for a background scan. After NOERROR the constants
 * run in alphabetical order, so a new code belongs at its alphabetical place.
 */
package com.ixronix.ul;

/**
 * Error codes reported by the library, each with a readable message.
 */
public enum ErrorInfo {
	/**
	 * Modules compare a result with NOERROR by identity and throw on any other value, as the
	 * digital read and write paths do.
	 */
	NOERROR("No error has occurred"),
	ALREADYACTIVE("A background operation is already running"),
	ALREADYENABLED("The event is already enabled"),
	BADADCHAN("Invalid A/D channel number"),
	BADALARMCONFIG("Invalid alarm configuration"),
	BADALARMTYPE("Invalid alarm type"),
	BADARG("Invalid argument"),
	BADBITNUMBER("Invalid bit number"),
	BADBUFFERSIZE("The buffer is too small"),
	BADCALDATE("Invalid calibration date"),
	BADCHANMODE("Invalid channel mode"),
	BADCOUNT("Invalid count"),
	BADCOUNTER("Invalid counter number"),
	BADDACHAN("Invalid D/A channel number"),
	BADDATARRAY("Invalid data array"),
	BADDATARRAYSIZE("The data array size is invalid"),
	BADDAVAL("Invalid D/A output value"),
	/**
	 * The IO_Module hooks throw this when a module does not override them, so it also marks an
	 * operation the device lacks.
	 */
	BADDEVICETYPE("This function is not supported by the device"),
	BADEVENTLISTENER("Invalid event listener"),
	BADEVENTPARAMETER("Invalid event parameter"),
	BADEVENTTYPE("Invalid event type"),
	BADMASK("Invalid mask"),
	BADMEMREGION("Invalid memory region"),
	BADOPTION("Invalid option"),
	BADPATTERN("Invalid pattern"),
	BADPORTTYPE("Invalid port type"),
	BADPORTVALUE("Invalid port value"),
	BADQUEUESIZE("Invalid queue size"),
	BADRANGE("Invalid range"),
	BADRATE("Invalid rate"),
	BADTCTYPE("Invalid thermocouple type"),
	BADTRIGTYPE("Invalid trigger type"),
	BADUNIT("Invalid unit"),
	CONNECTIONCODEIGNORED("The connection code was ignored by the device"),
	DATASOCKETCONNECTIONFAILED("The data socket connection failed"),
	DEADDEV("The device is not responding"),
	/**
	 * DioDevice.getStatus writes this into the returned Status when the device is disconnected,
	 * instead of throwing.
	 */
	DEVNOTCONNECTED("The device is not connected"),
	DEVNOTFOUND("The device was not found"),
	INVALIDCONNECTIONCODE("Invalid connection code"),
	INVALIDNETDEVDESC("Invalid network device descriptor"),
	INVALIDNETFRAME("Invalid network frame"),
	INVALIDNETHOST("Invalid network host"),
	INVALIDNETIFC("Invalid or unavailable network interface"),
	INVALIDNETINFO("Invalid network device information"),
	INVALIDNETPORT("Invalid network port"),
	MAXOFFSETVALREACHED("The calibration offset is above its maximum"),
	MAXSLOPEVALREACHED("The calibration slope is above its maximum"),
	MINOFFSETVALREACHED("The calibration offset is below its minimum"),
	MINSLOPEVALREACHED("The calibration slope is below its minimum"),
	MIXEDCHANMODE("Mixed channel modes are not allowed"),
	/**
	 * NetUdpSocket.query returns this when the socket is not connected or a send or receive fails
	 * with an IOException.
	 */
	NETCONNECTIONFAILED("The network connection failed"),
	NETDEVINUSE("The network device is in use by another host"),
	/**
	 * NetUdpSocket.query returns this when no reply arrives within its timeout.
	 */
	NETTIMEOUT("The network operation timed out"),
	NOFPGA("The FPGA is not loaded"),
	NOTREADY("The device is not ready"),
	OPENCONNECTION("Open connection (an open thermocouple)"),
	OVERRUN("Data overrun"),
	PORTNOTCONFIGURABLE("The port is not configurable"),
	UNAVAILABLE("The operation is unavailable while a scan is running"),
	UNDERRUN("Data underrun"),
	USBTRANSFERTHREADNOTALIVE("The USB transfer thread is not running"),
	WRONGDIGCONFIG("Wrong digital configuration");

	/**
	 * Set once per constant when the enum loads and returned unchanged.
	 */
	private final String mMessage;

	ErrorInfo(String message) {
		mMessage = message;
	}

	/**
	 * Returns the readable message of this error.
	 */
	public String getMessage() {
		return mMessage;
	}
}
