package com.ixronix.ul;

import java.nio.ByteBuffer;

/**
 * Counter subsystem class for the USB-1208HS series modules.
 */
class Cio_Usb1208hs extends Cio_UsbModule
{
  private static final byte CMD_CTR = 0x20;

  /**
   * Each of the numCtr counters is a 32-bit event counter.
   */
  Cio_Usb1208hs(DaqDevice daqDevice, int numCtr)
  {
    super(daqDevice);
    hasPacer(false);
    setNumCounters(numCtr);
    for (int i = 0; i < numCtr; i++)
    {
      setCounterType(i, CtrType.EVENT);
      setCounterResolution(i, 32);
    }
  }

  /**
   * No initialization is needed for the counters.
   */
  @Override
  void initialize() {}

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
    // One query returns every counter, 4 bytes each. With 2 counters that is 8 bytes, and counter
    // 1 starts at offset 4.
    int bufSize = getNumCounters() * 4;
    ByteBuffer ciDataBuf = DaqDevice.createByteBuffer(bufSize);
    err = daqDev().query(CMD_CTR, 0, 0, ciDataBuf.array(), ciDataBuf.capacity(), 1000);
    if (err != ErrorInfo.NOERROR)
      throw new ULException(getAppContext(), err);

    int idx = counterNum * 4;
    long count = ciDataBuf.getInt(idx);
    // getInt sign-extends, so the mask keeps the value unsigned. 0xFFFFFFFF becomes 4294967295,
    // not -1.
    count &= 0x00000000ffffffffL;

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

    if (loadValue != 0)
      throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);

    // counterNum travels as the command's value field and selects which counter to reset; no load
    // value is sent.
    err = daqDev().send(CMD_CTR, counterNum, 0, null, 0, 1000);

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
    cLoad(counterNum, 0);
  }

}
