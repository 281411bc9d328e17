/*
 * Drives one 16-bit auxiliary port whose lines can be directed one by one. Direction is sent to
 * the device as a 16-bit mask in which a 1 bit makes a line an input. That is the inverse of the
 * saved direction BitSet, where a set bit means output, so dConfigBit and restore flip the saved
 * bits before sending. dConfigPort sets all lines at once, and dConfigBit changes one line while
 * keeping the rest. Every request uses port index 0, and failures in configure, read and write
 * requests become ULException.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.BitSet;

class Dio_Usb1208hs extends Dio_UsbModule
{   
   /**
    * Request codes used by this module: CMD_DTRISTATE sets direction, CMD_DPORT reads input
    * levels, and CMD_DLATCH writes the output latch or reads it back.
    */
   private static final byte CMD_DTRISTATE = 0;
   private static final byte CMD_DPORT = 1;
   private static final byte CMD_DLATCH = 2;

   Dio_Usb1208hs(UsbDaqDevice device)
   {
      super(device);
      
      hasPacer(false);

      // Set properties
      setNumPorts(1);
      
      // A single BITIO port, so dConfigBit can direct individual lines; all 16 lines share one
      // direction mask and one latch.
      setPortType(0, DigitalPortType.AUXPORT);
      setPortIOType(0, DigitalPortIOType.BITIO);
      setPortNumBits(0, 16);
   }
   
   @Override
   void initialize()
   {
       // Set Digital I/O Configuration to be INPUT only  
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
      
      int portNumbers = getNumPorts(); 
      for (int portNum=0; portNum < portNumbers; portNum++) {
      
         int  numBits = getPortNumBits(portNum);
         
         DigitalPortType portType = getPortType(portNum);
         BitSet bitset = getPortDirection(portType);
         BitSet clonedPortDirection = (BitSet)bitset.clone();
         // Flips the 16 saved bits into device form, where inputs are 1 and outputs 0; e.g. saved
         // outputs on bits 0 and 1 (0x0003) are sent as 0xFFFC.
         clonedPortDirection.flip(0, numBits);
         int portValue = (int)Utility.BitSetToNumber(clonedPortDirection);
            
         // Port argument 0 because the device has a single port.
         info = daqDev().send(CMD_DTRISTATE, portValue, 0, null, 0, 1000);
      }
   }
   
   @Override
   void dConfigPort(DigitalPortType portType, DigitalDirection direction) throws ULException
   {
      ErrorInfo info = ErrorInfo.NOERROR;
   
      // Make sure the arguments passed in are valid
      check_DConfigPort_Args(portType, direction);
     
      // 0xFFFF makes all 16 lines inputs and 0 makes all of them outputs.
      int dir = (direction == DigitalDirection.OUTPUT) ? 0 : 0xFFFF;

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
      
      // Output clears the bit and input sets it, because 0 means output in device form; e.g. mask
      // 0xFFFC with bit 4 set to output becomes 0xFFEC.
      if (direction == DigitalDirection.OUTPUT)
         clonedPortDirection.clear(bitNum);
      else
         clonedPortDirection.set(bitNum);

      // Send the command
      int portValue = (int)Utility.BitSetToNumber(clonedPortDirection);
      info = daqDev().send(CMD_DTRISTATE, portValue, 0, null, 0, 1000);
        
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

      // Send the command
      ByteBuffer diDataBuf = DaqDevice.createByteBuffer(2);
      // Reads two bytes holding the levels of all 16 lines.
      info = daqDev().query(CMD_DPORT, 0, 0, diDataBuf.array(), diDataBuf.capacity(), 1000);
      if (info != ErrorInfo.NOERROR)
         throw new ULException(getAppContext(), info);

      diDataBuf.rewind();  
      // The mask keeps the 16-bit value unsigned, e.g. a short of 0x8001 becomes 32769 instead of
      // a negative number.
      return ((((long) diDataBuf.getShort()) & 0xffffL));
   }
   
   @Override
   void dOut(DigitalPortType portType, long dataValue) throws ULException
   {
      ErrorInfo info = ErrorInfo.NOERROR;

      check_DOut_Args(portType, dataValue);

      // The whole value goes in the request's value argument, so all 16 latch bits are written at
      // once.
      int portValue = (int)dataValue;
      
      info = daqDev().send(CMD_DLATCH, portValue, 0, null, 0, 1000);

      if (info != ErrorInfo.NOERROR)
         throw new ULException(getAppContext(),info);
   }
   
   @Override
   BitSet dBitSetIn(DigitalPortType portType) throws ULException
   {  
      check_DIn_Args(portType);

      int portNum = getPortNum(portType);
      int numBits = getPortNumBits(portNum);

      return Utility.NumberToBitSet(dIn(portType), numBits);   
      
   }
   
   @Override
   void dBitSetOut(DigitalPortType portType, BitSet bitset) throws ULException
   {   
      check_DBitSetOut_Args(portType, bitset);

      // The BitSet becomes one number, bit i giving value bit i, and is written through dOut as a
      // whole latch value.
      long portValue = Utility.BitSetToNumber(bitset);
     
      dOut(portType, portValue);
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
      ByteBuffer doDataBuf = DaqDevice.createByteBuffer(2);
      // Reads back the 16-bit output latch so the other bits are rewritten unchanged.
      info = daqDev().query(CMD_DLATCH, 0, 0, doDataBuf.array(), doDataBuf.capacity(), 1000);
      if (info != ErrorInfo.NOERROR) 
         throw new ULException(getAppContext(), info);
      
      doDataBuf.rewind();
      long portValue = (((long) doDataBuf.getShort()) & 0xffffL);

      // Replaces only the target bit, e.g. latch 0x00FF, bitNum 12, data true gives 0x10FF.
      portValue = (portValue & ~(1 << bitNum)) | (dataBitValue << bitNum);
      
      info = daqDev().send(CMD_DLATCH, (int)portValue, 0, null, 0, 1000);
      if (info != ErrorInfo.NOERROR)
         throw new ULException(getAppContext(),info);
   }

};
