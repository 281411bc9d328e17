package com.ixronix.ul;

/**
 * Device memory regions.
 */
enum MemoryRegion {
	/**
	 * ETc adds only the USER and SETTINGS regions, with no CAL region.
	 */
	CAL, SETTINGS, USER
}
