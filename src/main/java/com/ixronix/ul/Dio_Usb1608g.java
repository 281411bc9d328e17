/*
 * Drives one 8-bit auxiliary port whose lines can be directed one by one. Direction is sent as an
 * 8-bit mask in which a 1 bit makes a line an input. That is the inverse of the saved direction
 * BitSet, where a set bit means output, so dConfigBit and restore flip the saved bits before
 * sending. dConfigPort sets all lines at once, and dConfigBit changes one line while keeping the
 * rest. Every request uses port index 0, and single-bit writes read the latch first so the other
 * bits keep their values.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.BitSet;

class Dio_Usb1608g extends Dio_UsbModule
{   
   /**
    * Request codes used by this module: CMD_DTRISTATE sets direction, CMD_DPORT reads input
    * levels, and CMD_DLATCH writes the output latch or reads it back.
    */
   private static final byte CMD_DTRISTATE = 0;
   private static final byte CMD_DPORT = 1;
   private static final byte CMD_DLATCH = 2;

   Dio_Usb1608g(UsbDaqDevice device)
   {
      super(device);
      
      hasPacer(false);
         
      // Set properties
      setNumPorts(1);
        
      // A single BITIO port, so dConfigBit can direct individual lines; all 8 lines share one
      // direction mask and one latch.
      setPortType(0, DigitalPortType.AUXPORT);
      setPortIOType(0, DigitalPortIOType.BITIO);
      setPortNumBits(0, 8);
   }
   
   @Override
   void initialize()
   {   
      // Set Digital I/O Configuration to INPUT only
      try {
         
         dConfigPort(DigitalPortType.AUXPORT, DigitalDirection.INPUT);
         
      } catch (ULException e) {
         
         // A failure is only printed, so the caller of initialize never sees it.
         e.printStackTrace();
      }
   }
   
   @Override
   void restore()
   {   
      ErrorInfo info = ErrorInfo.NOERROR;
      
      // Reapply the saved direction of each port
      
      int portNumbers = getNumPorts(); 
      for (int portNum=0; portNum < portNumbers; portNum++) {
      
         int numBits = getPortNumBits(portNum);
         
         DigitalPortType portType = getPortType(portNum);
         BitSet portDirection = getPortDirection(portType);
         BitSet clonedPortDirection = (BitSet)portDirection.clone();
         // Flips the 8 saved bits into device form, where inputs are 1 and outputs 0; e.g. saved
         // outputs on bits 0 and 3 (0x09) are sent as 0xF6.
         clonedPortDirection.flip(0, numBits);
         
         int portValue = (int)Utility.BitSetToNumber(clonedPortDirection);
         // Port argument 0 because the device has a single port; the returned status is kept in
         // info.
         info = daqDev().send(CMD_DTRISTATE, portValue, 0, null, 0, 1000);
      }
   }
   
   @Override
   void dConfigPort(DigitalPortType portType, DigitalDirection direction) throws ULException
   {
      ErrorInfo info = ErrorInfo.NOERROR;
      
      // Make sure the arguments passed in are valid
      check_DConfigPort_Args(portType, direction);
      
      // 255 makes all 8 lines inputs and 0 makes all of them outputs.
      int dir = (direction == DigitalDirection.OUTPUT) ? 0 : 255;
      // Send the command 
      
      info = daqDev().send(CMD_DTRISTATE, dir, 0, null, 0, 1000);
      
      if (info != ErrorInfo.NOERROR)
         throw new ULException(getAppContext(), info);
         
      // Save the direction
      setPortDirection(portType, direction);
   }
   
   @Override
   void dConfigBit(DigitalPortType portType, int bitNum, DigitalDirection direction) throws ULException
   {
      ErrorInfo info = ErrorInfo.NOERROR;
      
      // Make sure the arguments passed in are valid
      check_DConfigBit_Args(portType, bitNum, direction);

      int portNum = getPortNum(portType);
      int numBits = getPortNumBits(portNum);
      BitSet bitset = getPortDirection(portType);
      
      BitSet clonedPortDirection = (BitSet)bitset.clone();
      // Converts the current saved direction into device form first, so the lines not being
      // changed keep their setting in the mask that is sent.
      clonedPortDirection.flip(0, numBits);
      
      // In device form 0 means output; e.g. mask 0xF6 with bit 5 set to output becomes 0xD6, and
      // setting bit 0 back to input gives 0xF7.
      if (direction == DigitalDirection.OUTPUT)
         clonedPortDirection.clear(bitNum);  // clear/set is reverse
      else
         clonedPortDirection.set(bitNum);    // clear/set is reverse

      // Send the command
      int dir = (int)Utility.BitSetToNumber(clonedPortDirection);
      info = daqDev().send(CMD_DTRISTATE, dir, 0, null, 0, 1000);
        
      if (info != ErrorInfo.NOERROR)
         throw new ULException(getAppContext(), info);
      
      // Only the one bit's saved direction is updated, and only after the device accepted the new
      // mask.
      setBitDirection(portType, bitNum, direction);
   }
   
   @Override
   long dIn(DigitalPortType portType) throws ULException
   {     
      ErrorInfo info = ErrorInfo.NOERROR;

      // Make sure the arguments passed in are valid
      check_DIn_Args(portType);
      
      ByteBuffer diDataBuf = DaqDevice.createByteBuffer(1);
   
      // Reads one byte holding the levels of all 8 lines.
      info = daqDev().query(CMD_DPORT, 0, 0, diDataBuf.array(), diDataBuf.capacity(), 1000);
      if (info != ErrorInfo.NOERROR) 
         throw new ULException(getAppContext(), info);
      
      diDataBuf.rewind();  
      // The mask keeps the byte unsigned, e.g. 0x80 reads as 128 rather than -128.
      return (((long) diDataBuf.get()) & 0xffL);
   }
   
   @Override
   void dOut(DigitalPortType portType, long dataValue) throws ULException
   {
      ErrorInfo info = ErrorInfo.NOERROR;

      // Make sure the arguments passed in are valid
      check_DOut_Args(portType, dataValue);

      int portValue = (int)dataValue;
      // The whole value goes in the request's value argument, so all 8 latch bits are written at
      // once.
      info = daqDev().send(CMD_DLATCH, portValue, 0, null, 0, 1000);

      if (info != ErrorInfo.NOERROR)
         throw new ULException(getAppContext(),info);
   }
   
   @Override
   BitSet dBitSetIn(DigitalPortType portType) throws ULException
   {  
      // Make sure the arguments passed in are valid
      check_DIn_Args(portType);
     
      int portNum = getPortNum(portType);
      int  numBits = getPortNumBits(portNum);
      
      return Utility.NumberToBitSet(dIn(portType), numBits);
         
   }
   
   @Override
   void dBitSetOut(DigitalPortType portType, BitSet bitset) throws ULException
   {   
      // Make sure the arguments passed in are valid
      check_DBitSetOut_Args(portType, bitset);

      // Casting to byte and masking in the next line keeps only the low 8 bits, e.g. 0x1A5 is
      // written as 0xA5.
      byte portValue = (byte)Utility.BitSetToNumber(bitset);
     
      dOut(portType, portValue & 0xffL);
   }
   
   @Override
   boolean dBitIn(DigitalPortType portType, int bitNum) throws ULException
   {
      // Make sure the arguments passed in are valid
      check_DBitIn_Args(portType, bitNum);
      
      BitSet bitset = dBitSetIn(portType);
      
      return bitset.get(bitNum);
   }
     
   @Override
   void dBitOut(DigitalPortType portType, int bitNum, boolean data) throws ULException
   {    
      // Make sure the arguments passed in are valid
      check_DBitOut_Args(portType, bitNum);
     
      ErrorInfo info = ErrorInfo.NOERROR;
      long dataBitValue = (data) ? 1 : 0;

      /* Get current Values from the port */
      ByteBuffer doDataBuf = DaqDevice.createByteBuffer(1);
      // Reads back the 8-bit output latch, not the pins, so the other bits are rewritten with the
      // values last written.
      info = daqDev().query(CMD_DLATCH, 0, 0, doDataBuf.array(), doDataBuf.capacity(), 1000);
      if (info != ErrorInfo.NOERROR) 
         throw new ULException(getAppContext(), info);
    
      doDataBuf.rewind();
      long portValue = (((long) doDataBuf.get()) & 0xffL);  
      
      // Replaces only the target bit, e.g. latch 0x0F, bitNum 2, data false gives (0x0F & ~0x04) |
      // 0 = 0x0B.
      portValue = (portValue & ~(1 << bitNum)) | (dataBitValue << bitNum);
      info = daqDev().send(CMD_DLATCH, (int)portValue, 0, null, 0, 1000);
      if (info != ErrorInfo.NOERROR)
         throw new ULException(getAppContext(), info);
   }
}
