package com.ixronix.ul;

/**
 * Temperature read options.
 */
public enum TempOption {
	/**
	 * Declaration order fixes ordinal(); keep it if ordinals are stored anywhere.
	 */
	DEFAULT, WAITFORNEWDATA
}
