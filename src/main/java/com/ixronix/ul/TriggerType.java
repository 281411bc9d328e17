package com.ixronix.ul;

/**
 * Trigger types: levels and edges of a digital trigger input, and comparisons of a digital
 * port with a pattern.
 */
public enum TriggerType {
	TRIG_POS_EDGE(TriggerSourceType.DIGITAL),
	TRIG_NEG_EDGE(TriggerSourceType.DIGITAL),
	TRIG_HIGH(TriggerSourceType.DIGITAL),
	TRIG_LOW(TriggerSourceType.DIGITAL),
	TRIG_PATTERN_EQ(TriggerSourceType.PATTERN),
	TRIG_PATTERN_NE(TriggerSourceType.PATTERN),
	TRIG_PATTERN_ABOVE(TriggerSourceType.PATTERN),
	TRIG_PATTERN_BELOW(TriggerSourceType.PATTERN);

	/**
	 * Fixed per constant, so callers can group trigger types by source without a switch.
	 */
	private final TriggerSourceType mSourceType;

	TriggerType(TriggerSourceType sourceType) {
		mSourceType = sourceType;
	}

	/**
	 * DIGITAL for the four edge and level types, PATTERN for the four comparisons.
	 */
	public TriggerSourceType getSourceType() {
		return mSourceType;
	}
}
