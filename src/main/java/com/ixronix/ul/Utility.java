package com.ixronix.ul;

import java.util.BitSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Static helpers shared by the modules.
 */
class Utility {

	/**
	 * Returns the number whose bit i is set when bit i of the set is set (bits 0 to 63).
	 */
	static long BitSetToNumber(BitSet bitSet) {
		long[] words = bitSet.toLongArray();
		// Only the first 64 bits; an empty set gives 0, and a set bit 63 makes the result
		// negative.
		return words.length > 0 ? words[0] : 0;
	}

	/**
	 * Returns the low numBits bits of value as a BitSet.
	 */
	static BitSet NumberToBitSet(long value, int numBits) {
		BitSet bitSet = new BitSet(numBits);
		for (int i = 0; i < numBits; i++) {
			// numBits should be at most 64, since a long shift uses only the low 6 bits of i.
			if (((value >> i) & 1) != 0)
				bitSet.set(i);
		}
		return bitSet;
	}

	/**
	 * Checks a stored calibration date: full year, month 1 to 12, a day that exists in that
	 * month, and a valid time of day.
	 */
	static boolean isCalDateValid(int year, int month, int day, int hour, int minute, int second) {
		// UTC has no daylight-saving gaps, so every valid clock time is accepted.
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Non-lenient, so month 13 or February 30 make getTimeInMillis throw instead of rolling
		// over.
		calendar.setLenient(false);
		// Zeroes the milliseconds and other fields so only the six given values are checked.
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute, second);
		try {
			calendar.getTimeInMillis();
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
