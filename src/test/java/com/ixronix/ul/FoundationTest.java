/*
 * Checks Utility's BitSet conversions and its calibration-date check with small fixed values.
 */
package com.ixronix.ul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import org.junit.Test;

public class FoundationTest {

	@Test
	public void bitSetsKeepTheLowBitsOfANumber() {
		// 0x81 sets bits 0 and 7 of 8; converting back yields 0x81, and an empty set yields 0.
		BitSet bits = Utility.NumberToBitSet((byte) 0x81, 8);
		assertEquals("{0, 7}", bits.toString());
		assertEquals(0x81, Utility.BitSetToNumber(bits));
		assertEquals(0, Utility.BitSetToNumber(new BitSet()));
	}

	@Test
	public void calDateMustBeARealDateAndTime() {
		// 2024 is a leap year, so 29 February is valid then but not in 2023; 255 in every field is
		// rejected.
		assertTrue(Utility.isCalDateValid(2024, 2, 29, 23, 59, 59));
		assertFalse(Utility.isCalDateValid(2023, 2, 29, 0, 0, 0));
		assertFalse(Utility.isCalDateValid(2000 + 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
	}

}
