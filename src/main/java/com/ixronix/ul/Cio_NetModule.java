package com.ixronix.ul;

/**
 * Counter module base of a network device; commands go through NetDaqDevice.tcpQuery.
 */
class Cio_NetModule extends Cio_Module
{
  Cio_NetModule(DaqDevice daqDevice)
  {
    super(daqDevice);
  }

  @Override
  NetDaqDevice daqDev()
  {
    // The cast holds only if the module was built for a NetDaqDevice; otherwise it throws
    // ClassCastException.
    return (NetDaqDevice) mDaqDevice;
  }
}
