/*
 * Describes a device's digital ports and checks requests against that description. The layout of
 * each port (type, bit width, I/O kind, scan limits and options) is kept in a DioInfo. The module
 * also keeps its own per-port output-direction masks, plus a separate scan state and actual rate
 * for input and for output. The I/O, scan and alarm operations here all throw BADDEVICETYPE, while
 * the check_ methods only read the stored layout and masks. setNumPorts must run before
 * setPortNumBits, and both must run before any check or direction call, because those calls index
 * the mask array.
 */
package com.ixronix.ul;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumSet;

class Dio_Module extends IO_Module
{
	/**
	 * One BitSet per port, in which a set bit means that bit is an output, as setPortDirection and
	 * getDirection show. The array stays null until setNumPorts, and each element stays null until
	 * setPortNumBits runs for that port.
	 */
	private BitSet[] mPortDirectionMask;
	/**
	 * A value of 1 is treated as a running input scan, and check_DInScan_Args rejects a new scan
	 * with ALREADYACTIVE.
	 */
	private int mScanInState;
	/**
	 * A value of 1 is treated as a running output scan, and check_DOutScan_Args rejects a new scan
	 * with ALREADYACTIVE.
	 */
	private int mScanOutState;
	private double mActualScanInRate;
	private double mActualScanOutRate;
	private int mSampleSize;
	/**
	 * When true, the DOut, DBitSetOut, DBitOut and DOutArray checks skip the output-mask test on
	 * IO and BITIO ports. check_DOutScan_Args does not read this flag.
	 */
	private boolean mDisableCheckDirection;

	protected TransferMode mTransferInMode;
	protected TransferMode mTransferOutMode;

	private DioInfo mInfo;
	/**
	 * Both mConfig and mDev are built with a reference back to this module.
	 */
	private DioConfig mConfig;
	private DioDevice mDev;

	Dio_Module(DaqDevice daqDevice)
	{
		super(daqDevice);

		// mPortDirectionMask is left null here, so no check that reads it can run until the port
		// count is set.
		mScanInState = 0;
		mScanOutState = 0;
		mActualScanInRate = 0.0;
		mActualScanOutRate = 0.0;
		mSampleSize = 0;
		mDisableCheckDirection = false;

		mInfo = new DioInfo();
		mConfig = new DioConfig(this);
		mDev = new DioDevice(this);
	}

	DioDevice getDev()
	{
		return mDev;
	}

	DioInfo getInfo()
	{
		return mInfo;
	}

	DioConfig getConfig()
	{
		return mConfig;
	}

	void setDisableDirectionCheck(boolean disable)
	{
		mDisableCheckDirection = disable;
	}

	boolean getDisableDirectionCheck()
	{
		return mDisableCheckDirection;
	}

	/**
	 * Any direction other than INPUT, including null, updates the output state.
	 */
	void setScanState(ScanDirection direction, int state)
	{
		if(direction == ScanDirection.INPUT)
			mScanInState = state;
		else
			mScanOutState = state;
	}

	int getScanState(ScanDirection direction)
	{
		return (direction == ScanDirection.INPUT) ? mScanInState : mScanOutState;
	}

	void setSampleSize(int size) { mSampleSize = size; }

	int getSampleSize() { return mSampleSize; }

	/**
	 * The direction-less form from IO_Module is refused, because this module tracks input and
	 * output scans separately.
	 */
	@Override
	void setScanState(int state)
	{
		throw new UnsupportedOperationException("This setScanState() not supported, use the setScanState function with ScanDirection parameter ");
	}

	@Override
	int getScanState()
	{
		throw new UnsupportedOperationException("This setScanState() not supported, use the setScanState function with ScanDirection parameter ");
	}

	/**
	 * As with setScanState, any direction other than INPUT, null included, writes the output rate.
	 */
	void setActualScanRate(ScanDirection direction, double rate)
	{
		if(direction == ScanDirection.INPUT)
			mActualScanInRate = rate;
		else
			mActualScanOutRate = rate;
	}

	double actualScanRate(ScanDirection direction)
	{
		return (direction == ScanDirection.INPUT) ? mActualScanInRate : mActualScanOutRate;
	}

	@Override
	void setActualScanRate(double rate)
	{
		throw new UnsupportedOperationException("This setActualScanRate() not supported, use the setScanState function with ScanDirection parameter ");
	}

	@Override
	double actualScanRate()
	{
		throw new UnsupportedOperationException("This setActualScanRate() not supported, use the setScanState function with ScanDirection parameter ");
	}

	/**
	 * In this class every device operation from here to dOutArray throws BADDEVICETYPE.
	 */
	void stopBackground(ScanDirection direction) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	Status getStatus(ScanDirection direction) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void dConfigPort(DigitalPortType portType, DigitalDirection direction) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void dConfigBit(DigitalPortType portType, int bitNum, DigitalDirection direction) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	long dIn(DigitalPortType portType) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void dOut(DigitalPortType portType, long dataValue) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	boolean dBitIn(DigitalPortType portType, int bitNum) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void dBitOut(DigitalPortType portType, int bitNum, boolean bitValue) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	BitSet dBitSetIn(DigitalPortType portType) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void dBitSetOut(DigitalPortType portType, BitSet bitSet) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void setTrigger(TriggerType type, DigitalPortType trigPortType, BitSet pattern, BitSet mask,
		long retriggerCount) throws ULException  {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	double dInScan(DigitalPortType lowPort, DigitalPortType highPort, int samplesPerPort, double rate,
		EnumSet<DioScanOption> options, long[][] data) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	public double dOutScan(DigitalPortType lowPort, DigitalPortType highPort, int samplesPerPort, double rate,
	                       EnumSet<DioScanOption> options, long[][] data) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	long[] dInArray(DigitalPortType lowPort, DigitalPortType highPort) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void dOutArray(DigitalPortType lowPort, DigitalPortType highPort, long[] data) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	// common digital input/output argument checks

	void check_DConfigPort_Args(DigitalPortType portType, DigitalDirection direction) throws ULException {
		// Only checks that the port exists. Neither the direction nor the current mask affects the
		// result.
		if(!isPortSupported(portType))
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
	}

	void check_DConfigBit_Args(DigitalPortType portType, int bitNum, DigitalDirection direction)
			throws ULException {
		if(!isPortSupported(portType))
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);

		int portNum = getPortNum(portType);
		int numBits = getPortNumBits(portNum);
		// The upper bound is exclusive. An 8-bit port accepts bitNum 0 to 7.
		if(bitNum < 0 || numBits <= bitNum)
			throw new ULException(getAppContext(), ErrorInfo.BADBITNUMBER);
	}

	void check_DIn_Args(DigitalPortType portType) throws ULException {
		if(!isPortSupported(portType))
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);

		int portNum = getPortNum(portType);
		DigitalPortIOType portIOType = getPortIOType(portNum);
		// Only OUT-only ports are refused. IO and BITIO ports pass whatever their mask holds.
		if(portIOType == DigitalPortIOType.OUT)
			throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
	}

	void check_DOut_Args(DigitalPortType portType, long dataValue)
			throws ULException {
		if(!isPortSupported(portType))
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);

		int portNum = getPortNum(portType);
		int numBits = getPortNumBits(portNum);
		DigitalPortIOType portIOType = getPortIOType(portNum);
		if(portIOType == DigitalPortIOType.IN)
			throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
		// An IO or BITIO port must have every bit configured as output. For example, an 8-bit port
		// whose mask has only bits 0 to 3 set has a cardinality of 4, not 8, and fails with
		// WRONGDIGCONFIG.
		if((portIOType == DigitalPortIOType.IO || portIOType == DigitalPortIOType.BITIO) &&
		   !mDisableCheckDirection && mPortDirectionMask[portNum].cardinality() != numBits)
			throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);

		// For an 8-bit port, maxData is (1 << 8) - 1 = 255, so a value of 256 gives BADPORTVALUE.
		long maxData = (1L<<numBits) - 1;
		if(dataValue > maxData)
			throw new ULException(getAppContext(), ErrorInfo.BADPORTVALUE);
	}

	void check_DBitSetOut_Args(DigitalPortType portType, BitSet bitSet)
		throws ULException {
		if(!isPortSupported(portType))
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);

		int portNum = getPortNum(portType);
		int numBits = getPortNumBits(portNum);
		DigitalPortIOType portIOType = getPortIOType(portNum);
		if(portIOType == DigitalPortIOType.IN)
			throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
		if((portIOType == DigitalPortIOType.IO || portIOType == DigitalPortIOType.BITIO) &&
		   !mDisableCheckDirection && mPortDirectionMask[portNum].cardinality() != numBits)
			throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);

		// BitSet.length() is the index of the highest set bit plus one. On an 8-bit port, a set
		// with bit 7 as its highest bit has length 8 and passes, while one with bit 8 set has
		// length 9 and fails. An empty set has length 0 and passes.
		if(bitSet.length() > numBits)
			throw new ULException(getAppContext(), ErrorInfo.BADPORTVALUE);
	}

	void check_DBitIn_Args(DigitalPortType portType, int bitNum)
			throws ULException {
		if(!isPortSupported(portType))
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);

		int portNum = getPortNum(portType);
		int numBits = getPortNumBits(portNum);
		// Reading a bit does not depend on the port's I/O kind or its mask, so bits of any port
		// kind can be read.
		if(bitNum < 0 || numBits <= bitNum)
			throw new ULException(getAppContext(), ErrorInfo.BADBITNUMBER);
	}

	void check_DBitOut_Args(DigitalPortType portType, int bitNum) throws ULException {
		if(!isPortSupported(portType))
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);

		int portNum = getPortNum(portType);
		int numBits = getPortNumBits(portNum);
		DigitalPortIOType portIOType = getPortIOType(portNum);
		// bitNum is range-checked before the mask bit is read, so a bit past the port or a
		// negative one is reported as BADBITNUMBER.
		if(bitNum < 0 || numBits <= bitNum)
			throw new ULException(getAppContext(), ErrorInfo.BADBITNUMBER);

		// Unlike the whole-port checks, only the mask bit for bitNum must be set to output.
		if((portIOType == DigitalPortIOType.IO || portIOType == DigitalPortIOType.BITIO) &&
		   !mDisableCheckDirection && !mPortDirectionMask[portNum].get(bitNum))
			throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
	}

	boolean isPortSupported(DigitalPortType portType)
	{
		boolean found = false;

		// getPortNum returns -1 when no port has this type, so a null portType is reported as
		// unsupported.
		if(getPortNum(portType) != -1)
			found = true;

		return found;
	}

	void check_DInScan_Args(DigitalPortType lowPort, DigitalPortType highPort, int samplesPerPort, double rate,
		EnumSet<DioScanOption> options, long[][] data) throws ULException
	{
		if(!isPortSupported(lowPort) || !isPortSupported(highPort))
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);

		int lowPortNum = getPortNum(lowPort);
		int highPortNum = getPortNum(highPort);

		if(highPortNum < lowPortNum)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);

		// The range is inclusive, so ports 1 to 3 give 3.
		int numOfScanPort = highPortNum - lowPortNum  + 1;

		for (int portNum = lowPortNum; portNum <= highPortNum; portNum++) {
			DigitalPortIOType portIOType = getPortIOType(portNum);
			if (portIOType == DigitalPortIOType.OUT)
				throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
		}

		if(!hasPacer())
			throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

		if(getScanState(ScanDirection.INPUT) == 1)
			throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);

		// At most one of SINGLEIO, BLOCKIO and BURSTIO may be present.
		if(options.contains(DioScanOption.SINGLEIO) && options.contains(DioScanOption.BLOCKIO) ||
		   options.contains(DioScanOption.SINGLEIO) && options.contains(DioScanOption.BURSTIO) ||
		   options.contains(DioScanOption.BLOCKIO) && options.contains(DioScanOption.BURSTIO))
			throw new ULException(getAppContext(), ErrorInfo.BADOPTION);

		if(null == data)
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAY);

		// If data.length is 0, the first test already fails, so data[0] is only read when at least
		// one row exists. Only the first row's length is compared with samplesPerPort.
		if(data.length < numOfScanPort || data[0].length < samplesPerPort)
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAYSIZE);

		// Every requested option must be among the device's supported input scan options.
		if(!getScanOptions(ScanDirection.INPUT).containsAll(options))
			throw new ULException(getAppContext(), ErrorInfo.BADOPTION);

		double throughput = rate * numOfScanPort;

		// The rate limits apply unless EXTCLOCK or BURSTIO is present. Throughput is rate times port
		// count, e.g. 1000 Hz over 3 ports gives 3000.
		if(!options.contains(DioScanOption.EXTCLOCK) && !options.contains(DioScanOption.BURSTIO))
			if(rate > mInfo.getMaxScanRate(ScanDirection.INPUT) || throughput > mInfo.getMaxThroughput(ScanDirection.INPUT))
				throw new ULException(getAppContext(), ErrorInfo.BADRATE);
	}

	void check_DOutScan_Args(DigitalPortType lowPort, DigitalPortType highPort, int samplesPerPort, double rate,
		EnumSet<DioScanOption> options, long[][] data) throws ULException {
		if(!isPortSupported(lowPort) || !isPortSupported(highPort))
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);

		int lowPortNum = getPortNum(lowPort);
		int highPortNum = getPortNum(highPort);

		if(highPortNum < lowPortNum)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);

		int numOfScanPort = highPortNum - lowPortNum  + 1;

		for (int portNum = lowPortNum; portNum <= highPortNum; portNum++) {
			DigitalPortIOType portIOType = getPortIOType(portNum);
			int numBits = getPortNumBits(portNum);

			if (portIOType == DigitalPortIOType.IN)
				throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
			// This mask test does not consult mDisableCheckDirection, so an IO or BITIO port must
			// be fully output even when the other output checks are bypassed.
			if ((portIOType == DigitalPortIOType.IO || portIOType == DigitalPortIOType.BITIO) &&
			    mPortDirectionMask[portNum].cardinality() != numBits)
				throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
		}

		if(!hasPacer())
			throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

		if(getScanState(ScanDirection.OUTPUT) == 1)
			throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);

		// Only SINGLEIO together with BLOCKIO is refused here. Unlike the input check, BURSTIO is
		// not tested for conflicts.
		if(options.contains(DioScanOption.SINGLEIO) && options.contains(DioScanOption.BLOCKIO))
			throw new ULException(getAppContext(), ErrorInfo.BADOPTION);

		// The rate test comes before the data checks here, so a bad rate is reported as BADRATE
		// even when data is also null.
		double throughput = rate * numOfScanPort;

		// An external clock skips both rate limits.
		if(!options.contains(DioScanOption.EXTCLOCK))
			if(rate > getMaxScanRate(ScanDirection.OUTPUT) || throughput > mInfo.getMaxThroughput(ScanDirection.OUTPUT))
				throw new ULException(getAppContext(), ErrorInfo.BADRATE);

		if(null == data)
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAY);

		// Uses the same row and column test as the input scan: one row per port, and the first row
		// must hold at least samplesPerPort values.
		if(data.length < numOfScanPort || data[0].length < samplesPerPort)
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAYSIZE);

		if(!getScanOptions(ScanDirection.OUTPUT).containsAll(options))
			throw new ULException(getAppContext(), ErrorInfo.BADOPTION);
	}

	void check_DInArray_Args(DigitalPortType lowPort, DigitalPortType highPort)
			throws ULException {
		if(!isPortSupported(lowPort) || !isPortSupported(highPort))
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);

		int lowPortNum = getPortNum(lowPort);
		int highPortNum = getPortNum(highPort);

		if(highPortNum < lowPortNum)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);

		// There is no data argument, so only the port range and port kinds are checked.
		for (int portNum = lowPortNum; portNum <= highPortNum; portNum++) {
			DigitalPortIOType portIOType = getPortIOType(portNum);
			if (portIOType == DigitalPortIOType.OUT)
				throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
		}
	}

	void check_DOutArray_Args(DigitalPortType lowPort, DigitalPortType highPort, long[] data)
			throws ULException {
		if(!isPortSupported(lowPort) || !isPortSupported(highPort))
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);

		int lowPortNum = getPortNum(lowPort);
		int highPortNum = getPortNum(highPort);

		if(highPortNum < lowPortNum)
			throw new ULException(getAppContext(), ErrorInfo.BADARG);

		int numOfPorts = highPortNum - lowPortNum  + 1;

		for (int portNum = lowPortNum; portNum <= highPortNum; portNum++) {
			DigitalPortIOType portIOType = getPortIOType(portNum);
			int numBits = getPortNumBits(portNum);

			if (portIOType == DigitalPortIOType.IN)
				throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
			if ((portIOType == DigitalPortIOType.IO || portIOType == DigitalPortIOType.BITIO) &&
			    !mDisableCheckDirection && mPortDirectionMask[portNum].cardinality() != numBits)
				throw new ULException(getAppContext(), ErrorInfo.WRONGDIGCONFIG);
		}

		if(null == data)
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAY);

		// One long per port is needed, so ports 0 to 2 require data.length of at least 3.
		if(data.length < numOfPorts)
			throw new ULException(getAppContext(), ErrorInfo.BADDATARRAYSIZE);
	}

	// DioInfo wrappers

	void setNumPorts(int numPorts)
	{
		mInfo.setNumPorts(numPorts);
		// Replaces the whole mask array, so every earlier direction setting is lost and each
		// element stays null until setPortNumBits runs again.
		mPortDirectionMask = new BitSet[numPorts];
	}

	int getNumPorts()
	{
		return mInfo.getNumPorts();
	}

	int getPortNum(DigitalPortType portType)
	{
		int portNum = -1;
		// A linear search that returns the first index whose type matches. With duplicate types,
		// the lowest port number wins.
		for(int i=0; i<getNumPorts(); i++)
		{
			DigitalPortType type = getPortType(i);
			if(type != null && type == portType)
			{
				portNum = i;
				break;
			}
		}

		return portNum;
	}

	void setPortType(int portNum, DigitalPortType portType)
	{
		mInfo.setPortType(portNum, portType);
	}

	DigitalPortType getPortType(int portNum)
	{
		return mInfo.getPortType(portNum);
	}

	void setPortNumBits(int portNum, int numBits)
	{
		mInfo.setNumBits(portNum, numBits);
		// A new BitSet starts with every bit clear, so each bit of the port begins as input. The
		// constructor argument only sizes the set.
		mPortDirectionMask[portNum] = new BitSet(numBits);
	}

	int getPortNumBits(int portNum)
	{
		return mInfo.getNumBits(portNum);
	}

	void setPortIOType(int portNum, DigitalPortIOType portIOType)
	{
		mInfo.setPortIOType(portNum, portIOType);
	}

	DigitalPortIOType getPortIOType(int portNum)
	{
		return mInfo.getPortIOType(portNum);
	}

	boolean hasPacer()
	{
		return mInfo.hasPacer();
	}

	void hasPacer(boolean hasPacer)
	{
		mInfo.hasPacer(hasPacer);
	}

	BitSet getPortDirection(DigitalPortType portType)
	{
		int portNum = getPortNum(portType);
		// Returns the stored mask itself, so changes made by the caller alter the module's
		// direction state. An unsupported port gives portNum -1, which indexes outside the array.
		return mPortDirectionMask[portNum];
	}

	void setPortDirection(DigitalPortType portType, DigitalDirection direction)
	{
		int portNum = getPortNum(portType);
		int numBits = getPortNumBits(portNum);

		// INPUT clears every bit. Any other value sets bits 0 to numBits-1 to output.
		if(direction == DigitalDirection.INPUT)
			mPortDirectionMask[portNum].clear();
		else
			mPortDirectionMask[portNum].set(0, numBits);
	}


	void setBitDirection(DigitalPortType portType, int bitNum, DigitalDirection direction)
	{
		int portNum = getPortNum(portType);

		// bitNum is not range-checked here, because check_DConfigBit_Args does that.
		if(direction == DigitalDirection.INPUT)
			mPortDirectionMask[portNum].clear(bitNum);
		else
			mPortDirectionMask[portNum].set(bitNum);
	}

	/**
	 * Builds one direction set per bit, fixed for IN, OUT and IO_NONCONFIG ports and taken from
	 * the mask for every other kind. For example, a 4-bit BITIO port whose mask has bits 0 and 2
	 * set gives OUTPUT, INPUT, OUTPUT, INPUT.
	 */
	public ArrayList<EnumSet<DigitalDirection>> getDirection(DigitalPortType portType)
			throws ULException {

		int portNum = getPortNum(portType);

		if(portNum < 0)
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);

		BitSet mask = getPortDirection(portType);

		DigitalPortIOType portIOType = getPortIOType(portNum);
		int numBits = getPortNumBits(portNum);

		ArrayList<EnumSet<DigitalDirection>> direction = new ArrayList<>();

		for(int i=0; i<numBits; i++)
		{
			EnumSet<DigitalDirection> bitDir;
			if(portIOType == DigitalPortIOType.IN)
				bitDir = EnumSet.of(DigitalDirection.INPUT);
			else if(portIOType == DigitalPortIOType.OUT)
				bitDir = EnumSet.of(DigitalDirection.OUTPUT);
			else if(portIOType == DigitalPortIOType.IO_NONCONFIG)
				bitDir = EnumSet.of(DigitalDirection.INPUT, DigitalDirection.OUTPUT);
			else
			{
				if(mask.get(i))
					bitDir = EnumSet.of(DigitalDirection.OUTPUT);
				else
					bitDir = EnumSet.of(DigitalDirection.INPUT);
			}

			direction.add(bitDir);
		}

		return direction;
	}

	public ArrayList<EnumSet<DigitalDirection>> getExpDirection(DigitalPortType portType)
			throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	/**
	 * From here to getScanOptions, each method passes its arguments straight to or from mInfo,
	 * keyed by scan direction where one is given.
	 */
	void setMinScanRate(ScanDirection direction, double minRate)
	{
		mInfo.setMinScanRate(direction, minRate);
	}

	double getMinScanRate(ScanDirection direction)
	{
		return mInfo.getMinScanRate(direction);
	}

	void setMaxScanRate(ScanDirection direction, double maxRate)
	{
		mInfo.setMaxScanRate(direction, maxRate);
	}

	double getMaxScanRate(ScanDirection direction)
	{
		return mInfo.getMaxScanRate(direction);
	}

	void setMaxThroughput(ScanDirection direction, double maxThroughput)
	{
		mInfo.setMaxThroughput(direction, maxThroughput);
	}

	double getMaxThroughput(ScanDirection direction)
	{
		return mInfo.getMaxThroughput(direction);
	}

	/**
	 * The burst limits take no direction, and no getter for them is exposed here.
	 */
	void setMaxBurstThroughput(double maxThroughput)
	{
		mInfo.setMaxBurstThroughput(maxThroughput);
	}

	void setTriggerTypes(ScanDirection direction, EnumSet<TriggerType> trigTypes)
	{
		mInfo.setTriggerTypes(direction, trigTypes);
	}

	EnumSet<TriggerType> getTriggerTypes(ScanDirection direction)
	{
		return mInfo.getTriggerTypes(direction);
	}

	void setMaxBurstRate(double maxRate)
	{
		mInfo.setMaxBurstRate(maxRate);
	}

	void setFifoSize(ScanDirection direction, int size)
	{
		mInfo.setFifoSize(direction, size);
	}

	int getFifoSize(ScanDirection direction)
	{
		return mInfo.getFifoSize(direction);
	}

	void setScanOptions(ScanDirection direction, EnumSet<DioScanOption> options)
	{
		mInfo.setScanOptions(direction, options);
	}

	EnumSet<DioScanOption> getScanOptions(ScanDirection direction)
	{
		return mInfo.getScanOptions(direction);
	}

	void enableAlarm(DigitalPortType alarmPort, AlarmType alarmType, DoAlarmSettings alarmSettings) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	void disableAlarm(DigitalPortType alarmPort, AlarmType alarmType) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	DoAlarmSettings getAlarmSettings(DigitalPortType alarmPort, AlarmType alarmType) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	boolean isAlarmEnabled(DigitalPortType alarmPort, AlarmType alarmType) throws ULException {
		throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
	}

	/**
	 * Both output BitSets must be present and fit the port's width, tested with the same length()
	 * rule as check_DBitSetOut_Args. The alarm type is only checked for null.
	 */
	void check_EnableAlarm_Args(DigitalPortType alarmPort, AlarmType alarmType, DoAlarmSettings alarmSettings) throws ULException {
		if(!isPortSupported(alarmPort))
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);

		if(alarmType == null)
			throw new ULException(getAppContext(), ErrorInfo.BADALARMTYPE);

		if(alarmSettings == null)
			throw new ULException(getAppContext(), ErrorInfo.BADALARMCONFIG);

		int portNum = getPortNum(alarmPort);
		int numBits = getPortNumBits(portNum);
        BitSet normalStateOutput = alarmSettings.normalStateOutput;
        BitSet alarmStateOutput = alarmSettings.alarmStateOutput;

        if((null == normalStateOutput) ||
				(null == alarmStateOutput) ||
				(normalStateOutput.length() > numBits) ||
				(alarmStateOutput.length() > numBits))
			throw new ULException(getAppContext(), ErrorInfo.BADPORTVALUE);
	}

	void check_GetAlarmSettings_Args(DigitalPortType alarmPort, AlarmType alarmType) throws ULException {
		if(!isPortSupported(alarmPort))
			throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);

		if(alarmType == null)
			throw new ULException(getAppContext(), ErrorInfo.BADALARMTYPE);
	}

	/**
	 * firstPortNum is the main-port index at which expansion ports begin, as getExpPortNum uses
	 * it.
	 */
	void hasExp(boolean hasExp, int firstPortNum)
	{
		mInfo.hasExp(hasExp, firstPortNum);
	}

	int getExpNumPorts()
	{
		return mInfo.getExpInfo().getNumPorts();
	}

	/**
	 * Searches the main port types over indices firstPort to firstPort plus getNumPorts() minus
	 * one, and returns the matching main-port index, or -1.
	 */
	int getExpPortNum(DigitalPortType portType)
	{
		int portNum = -1;
		int firstPort = mInfo.getExpInfo().getFirstPortNum();
		for(int i=firstPort; i<getNumPorts()+firstPort; i++)
		{
			DigitalPortType type = getPortType(i);
			if(type != null && type == portType)
			{
				portNum = i;
				break;
			}
		}

		return portNum;
	}

	/**
	 * The remaining setters and getters use the expansion info's own port numbering, not the
	 * main-port index returned by getExpPortNum.
	 */
	void setExpNumPorts(int numPorts)
	{
		mInfo.getExpInfo().setNumPorts(numPorts);
	}

	void setExpPortType(int portNum, DigitalPortType portType)
	{
		mInfo.getExpInfo().setPortType(portNum, portType);
	}

	void setExpPortIOType(int portNum, DigitalPortIOType portIOType)
	{
		mInfo.getExpInfo().setPortIOType(portNum, portIOType);
	}

	DigitalPortIOType getExpPortIOType(int portNum)
	{
		return mInfo.getExpInfo().getPortIOType(portNum);
	}

	void setExpPortNumBits(int portNum, int numBits)
	{
		mInfo.getExpInfo().setNumBits(portNum, numBits);
	}

	int getExpPortNumBits(int portNum)
	{
		return mInfo.getExpInfo().getNumBits(portNum);
	}
}
