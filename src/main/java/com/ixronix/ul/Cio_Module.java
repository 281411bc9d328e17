/*
 * Base counter subsystem whose counter, status and stop operations throw BADDEVICETYPE unless a
 * device-specific subclass overrides them. The constructor creates the info, config and device
 * objects, handing this module to the latter two. Counter count, types, resolutions and the pacer
 * flag are stored in the info object and accessed through the setter/getter pairs below. The check
 * methods validate arguments against that info and throw before any device I/O.
 */
package com.ixronix.ul;

/**
 * Module class for a Counter subsystem
 */
class Cio_Module extends IO_Module
{
  private CioInfo mInfo;
  private CioConfig mConfig;
  private CioDevice mDev;

  Cio_Module(DaqDevice daqDevice) {
    super(daqDevice);
    mInfo = new CioInfo();
    mConfig = new CioConfig(this);
    mDev = new CioDevice(this);
  }

  @Override
  CioDevice getDev() { return mDev; }

  @Override
  CioInfo getInfo() { return mInfo; }

  @Override
  CioConfig getConfig() { return mConfig; }

  @Override
  Status getStatus(FunctionType funcType) throws ULException {
    throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
  }

  @Override
  void stopBackground() throws ULException {
    throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
  }

  long cIn(final int counterNum) throws ULException {
    throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
  }

  void cLoad(final int counterNum, final long loadValue) throws ULException {
    throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
  }

  void cClear(final int counterNum) throws ULException {
    throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
  }

  /**
   * Valid counter numbers run from 0 to getNumCounters() minus 1, so with one counter only 0
   * passes.
   */
  void checkCInArgs(final int counterNum) throws ULException
  {
    // NOTE: this method is not synchronized
    // Check counterNum
    if (counterNum < 0 || counterNum >= getNumCounters())
      throw new ULException(getAppContext(), ErrorInfo.BADCOUNTER);
  }

  /**
   * The upper bound is 2 to the power of the counter's resolution, minus 1, computed in double.
   * For 32 bits that is 4294967295, so 5000000000 throws BADCOUNTER, as does any negative value.
   */
  void checkCLoadArgs(final int counterNum, final long loadValue)
    throws ULException
  {
    // NOTE: this method is not synchronized

    // Check counterNum
    if (counterNum < 0 || counterNum >= getNumCounters())
      throw new ULException(getAppContext(), ErrorInfo.BADCOUNTER);

    // Check loadValue
    if (loadValue < 0 || loadValue > (Math.pow(2, getCounterResolution(counterNum)) - 1))
      throw new ULException(getAppContext(), ErrorInfo.BADCOUNTER);
  }

  void checkCClearArgs(int counterNum) throws ULException
  {
    // NOTE: this method is not synchronized

    // Check counterNum
    if (counterNum < 0 || counterNum >= getNumCounters())
      throw new ULException(getAppContext(), ErrorInfo.BADCOUNTER);
  }

  void setNumCounters(int numCtrs)
  {
    mInfo.setNumCounters(numCtrs);
  }

  int getNumCounters()
  {
    return mInfo.getNumCounters();
  }

  void setCounterType(int ctrNum, CtrType type)
  {
    mInfo.setCounterType(ctrNum, type);
  }

  CtrType getCounterType(int ctrNum)
  {
    return mInfo.getCounterType(ctrNum);
  }

  /**
   * This resolution sets the load value limit in checkCLoadArgs.
   */
  void setCounterResolution(int ctrNum, int resolution)
  {
    mInfo.setCounterResolution(ctrNum, resolution);
  }

  public int getCounterResolution(int ctrNum)
  {
    return mInfo.getCounterResolution(ctrNum);
  }

  boolean hasPacer()
	{
		return mInfo.hasPacer();
	}
  
  /**
   * Setter overload of hasPacer, stored in the info object.
   */
  void hasPacer(boolean hasPacer)
	{
		mInfo.hasPacer(hasPacer);
	}
  
}
