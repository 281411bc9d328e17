package com.ixronix.ul;

/**
 * Analog output configuration. Users get an instance from AoDevice.getConfig(). The output
 * modules here have no configurable settings yet.
 */
public class AoConfig {

	/**
	 * Package-private, so only classes of this package create a config.
	 */
	AoConfig(Ao_Module module) {
	}
}
