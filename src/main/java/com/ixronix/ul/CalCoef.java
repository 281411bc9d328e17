/*
 * Holds one slope and offset pair as public fields.
 */
package com.ixronix.ul;

public class CalCoef
{
	/**
	 * Slope. 
	 */
	public double slope;
	
	/**
	 * Offset. 
	 */
	public double offset;
}
