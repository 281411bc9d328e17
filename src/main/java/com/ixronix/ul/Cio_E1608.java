package com.ixronix.ul;

import java.nio.ByteBuffer;

/**
 * Counter subsystem class for the Ethernet 1608.
 */
class Cio_E1608 extends Cio_NetModule
{
	  /**
	   * Counter read and write command codes for this device.
	   */
	  private static final byte CMD_CTR_R = 0x30;
	  private static final byte CMD_CTR_W = 0x31;

	  Cio_E1608(DaqDevice daqDevice)
	  {
	    super(daqDevice);
	    hasPacer(false);
	    setNumCounters(1);
	    setCounterType(0, CtrType.EVENT);
	    setCounterResolution(0, 32);
	  }

	  /**
	   * Reads a counter.
	   * 
	   * @param counterNum number of the counter to read
	   * @return the counter value
	   * @throws ULException
	   */
	  @Override
	  long cIn(final int counterNum) throws ULException
	  {
	    ErrorInfo err = ErrorInfo.NOERROR;
	    checkCInArgs(counterNum);

	    long count = 0;
	    // Eight bytes so that getLong below reads the whole counter reply.
	    ByteBuffer ciDataBuf = DaqDevice.createByteBuffer(4 * 2);
	    // counterNum is not sent; the device has one counter.
	    err = daqDev().tcpQuery(CMD_CTR_R, null, ciDataBuf, null);

	    if (err != ErrorInfo.NOERROR)
	      throw new ULException(getAppContext(), err);

	    ciDataBuf.rewind();

	    count = ciDataBuf.getLong();
	    return count;
	  }

	  /**
	   * Loads a counter.
	   * 
	   * @param counterNum number of the counter to load
	   * @param loadValue counter value to load
	   * @throws ULException
	   */
	  @Override
	  void cLoad(final int counterNum, final long loadValue) throws ULException
	  {
	    ErrorInfo err = ErrorInfo.NOERROR;
	    checkCLoadArgs(counterNum, loadValue);

	    // Only zero may be loaded. The write command carries no value, so it can only reset the
	    // counter.
	    if (loadValue != 0)
	      throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);

	    err = daqDev().tcpQuery(CMD_CTR_W, null, null, null);

	    if (err != ErrorInfo.NOERROR)
	      throw new ULException(getAppContext(), err);
	  }

	  /**
	   * Clears a counter (loads zero into it)
	   * 
	   * @param counterNum number of the counter to clear
	   * @throws ULException
	   */
	  @Override
	  void cClear(final int counterNum) throws ULException
	  {
	    checkCClearArgs(counterNum);
	    // Clearing is loading zero.
	    cLoad(counterNum, 0);
	  }

}
