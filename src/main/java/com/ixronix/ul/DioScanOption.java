/*
 * Flags combined in an EnumSet to choose how a digital scan runs.
 */
package com.ixronix.ul;

/**
 * Digital scan options.
 */
public enum DioScanOption {
	DEFAULTIO, SINGLEIO, BLOCKIO, BURSTIO, CONTINUOUS, EXTCLOCK, EXTTRIGGER, RETRIGGER
}
