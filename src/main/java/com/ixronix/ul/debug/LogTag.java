/*
 * Holds string constants for log output: markers for entering, leaving and errors, plus library
 * and transfer labels.
 */
package com.ixronix.ul.debug;

public class LogTag {

	public final static String ENTERING = "<-----";
	public final static String LEAVING = "----->";
	public final static String ERORR = "!!!!!";
	public final static String UNIVERSAL_LIBRARY = "Universal Library";
	public final static String TRANSDER_IN = "Xfer In";
	public final static String TRANSDER_OUT = "Xfer Out";
	
}
