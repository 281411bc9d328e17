/*
 * Handles digital I/O for a device reached through interrupt transfers, building a 9-byte report
 * for each call. dIn writes a report and reads a reply, while dOut and dConfigPort only write. The
 * portType argument is not placed in any report, and a status other than NOERROR becomes a
 * ULException.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;

class Dio_Usb1208ls extends Dio_Module
{   

   Dio_Usb1208ls(UsbDaqDevice device)
   {
      super(device);
   }
   
   @Override
   public long dIn(DigitalPortType portType) throws ULException 
   {   
      ByteBuffer buf = ByteBuffer.allocate(9);
      buf.put(0, (byte)0);
      buf.put(1, (byte)1);
      
      ByteBuffer inBuf = ByteBuffer.allocate(9);
      ErrorInfo errInfo = ((UsbDaqDevice)daqDev()).intrWriteAndRead(buf, inBuf);

      if (errInfo != ErrorInfo.NOERROR) {
         throw new ULException(getAppContext(), errInfo);
      }

      // Returns the reply byte at the buffer's current position, masked to the range 0 to 255.
      return (inBuf.get() & 0xffL);
   }

   @Override
   public void dOut(DigitalPortType portType, long portVal) throws ULException 
   {
      ByteBuffer buf = ByteBuffer.allocate(9);
      buf.put(0, (byte)1);
      buf.put(1, (byte)1);
      // Only the low 8 bits of portVal are sent, e.g. 0x1FF goes out as 0xFF.
      buf.put(2, (byte)(portVal & 0xffL));

      ErrorInfo errInfo = ((UsbDaqDevice)daqDev()).intrWrite(buf);

      if (errInfo != ErrorInfo.NOERROR) {
         throw new ULException(getAppContext(), errInfo);
      }
   }

   @Override
   public void dConfigPort(DigitalPortType portType, DigitalDirection direction) throws ULException 
   {
      ByteBuffer buf = ByteBuffer.allocate(9);
      // Byte 2 carries the requested direction: 1 for input, 0 for output.
      buf.put(0, (byte)13);
      buf.put(1, (byte)1);
      buf.put(2, (byte)(direction == DigitalDirection.INPUT ? 1 : 0));

      ErrorInfo errInfo = ((UsbDaqDevice)daqDev()).intrWrite(buf);
      
      if (errInfo != ErrorInfo.NOERROR) {
         throw new ULException(getAppContext(), errInfo);
      }
   }
}
