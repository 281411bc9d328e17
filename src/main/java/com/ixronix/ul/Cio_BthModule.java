package com.ixronix.ul;

/**
 * Counter module base of a Bluetooth device; commands go through BthDaqDevice.query_async.
 */
class Cio_BthModule extends Cio_Module
{
  Cio_BthModule(DaqDevice daqDevice)
  {
    super(daqDevice);
  }

  @Override
  BthDaqDevice daqDev()
  {
    // The cast holds only if the module was built for a BthDaqDevice; otherwise it throws
    // ClassCastException.
    return (BthDaqDevice) mDaqDevice;
  }
}
