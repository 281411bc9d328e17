package com.ixronix.ul;

/**
 * Base of the counter modules of USB devices; the commands go through the USB device.
 */
class Cio_UsbModule extends Cio_Module
{
  Cio_UsbModule(DaqDevice daqDevice) {
    super(daqDevice);
  }

  @Override
  UsbDaqDevice daqDev() { return (UsbDaqDevice)mDaqDevice; }
}
