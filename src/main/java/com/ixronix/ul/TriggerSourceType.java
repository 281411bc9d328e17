package com.ixronix.ul;

/**
 * Sources of a trigger: a digital edge or level, or a digital pattern.
 */
public enum TriggerSourceType {
	/**
	 * Each TriggerType names exactly one of these through getSourceType().
	 */
	DIGITAL, PATTERN
}
