package com.ixronix.ul;

/**
 * Holds the port layout of a digital I/O expansion. Users get it from DioInfo.getExpInfo().
 */
public class DioExpInfo {

	private int mFirstPortNum;
	/**
	 * The arrays start empty, so getNumPorts is 0 until setNumPorts runs.
	 */
	private DigitalPortType[] mPortTypes = new DigitalPortType[0];
	private DigitalPortIOType[] mPortIOTypes = new DigitalPortIOType[0];
	private int[] mNumBits = new int[0];

	DioExpInfo(int firstPortNum) {
		mFirstPortNum = firstPortNum;
	}

	/**
	 * Gets the number of the first expansion port.
	 */
	public int getFirstPortNum() {
		return mFirstPortNum;
	}

	void setNumPorts(int numPorts) {
		// Reallocates all three arrays and drops earlier entries, so set per-port values only
		// after this.
		mPortTypes = new DigitalPortType[numPorts];
		mPortIOTypes = new DigitalPortIOType[numPorts];
		mNumBits = new int[numPorts];
	}

	/**
	 * Gets the number of expansion ports.
	 */
	public int getNumPorts() {
		return mPortTypes.length;
	}

	void setPortType(int portNum, DigitalPortType portType) {
		mPortTypes[portNum] = portType;
	}

	/**
	 * Gets the type of an expansion port.
	 */
	public DigitalPortType getPortType(int portNum) {
		// portNum is 0-based within the expansion, not offset by getFirstPortNum; an index out of
		// range throws ArrayIndexOutOfBoundsException.
		return mPortTypes[portNum];
	}

	void setPortIOType(int portNum, DigitalPortIOType portIOType) {
		mPortIOTypes[portNum] = portIOType;
	}

	/**
	 * Gets the I/O type of an expansion port.
	 */
	public DigitalPortIOType getPortIOType(int portNum) {
		return mPortIOTypes[portNum];
	}

	void setNumBits(int portNum, int numBits) {
		mNumBits[portNum] = numBits;
	}

	/**
	 * Gets the number of bits of an expansion port.
	 */
	public int getNumBits(int portNum) {
		return mNumBits[portNum];
	}
}
