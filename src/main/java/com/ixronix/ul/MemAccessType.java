package com.ixronix.ul;

/**
 * Access allowed to a memory region.
 */
enum MemAccessType {
	/**
	 * E1608 registers its CAL region as READ, and its USER and SETTINGS regions as READ_WRITE.
	 */
	READ, READ_WRITE
}
