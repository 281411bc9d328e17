package com.ixronix.ul;

/**
 * Thermocouple types; Disabled turns a thermocouple channel off.
 */
public enum TcType {
	/**
	 * Declaration order fixes ordinal(); keep it if ordinals are stored anywhere.
	 */
	J, K, T, E, R, S, B, N, Disabled
}
