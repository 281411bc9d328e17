package com.ixronix.ul;

/**
 * Counter configuration. Users get an instance from CioDevice.getConfig(). The counter modules
 * here have no configurable settings yet.
 */
public class CioConfig {

	/**
	 * Package-private, so only the library creates configs.
	 */
	CioConfig(Cio_Module module) {
	}
}
