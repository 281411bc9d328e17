package com.ixronix.ul;

/**
 * Unit of a trigger threshold. No device here takes one; callers pass null.
 */
public enum ThresholdUnit {
}
