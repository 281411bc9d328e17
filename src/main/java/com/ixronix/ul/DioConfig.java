package com.ixronix.ul;

/**
 * Digital I/O configuration. Users get an instance from DioDevice.getConfig(). The digital
 * modules here have no configurable settings yet.
 */
public class DioConfig {

	/**
	 * The module argument is not kept, so the object carries no state.
	 */
	DioConfig(Dio_Module module) {
	}
}
