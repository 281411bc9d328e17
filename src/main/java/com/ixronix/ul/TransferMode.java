package com.ixronix.ul;

/**
 * How scan data moves over USB: one sample per transfer or in blocks.
 */
enum TransferMode {
	SINGLEIO, BLOCKIO
}
