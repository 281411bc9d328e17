package com.ixronix.ul;

/**
 * Analog input scan options. BURSTMODE is device burst sampling, BURSTIO a transfer option.
 */
public enum AiScanOption {
	/**
	 * check_AInScan_Args refuses SINGLEIO with BLOCKIO; BURSTIO selects the burst rate limits.
	 */
	DEFAULTIO, SINGLEIO, BLOCKIO, BURSTIO, CONTINUOUS, EXTCLOCK, EXTTRIGGER, RETRIGGER, BURSTMODE, NOCALIBRATEDATA
}
