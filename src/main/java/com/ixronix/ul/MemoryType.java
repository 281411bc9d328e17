package com.ixronix.ul;

/**
 * Device memory types.
 */
enum MemoryType {
	/**
	 * EEPROM is the only memory type.
	 */
	EEPROM
}
