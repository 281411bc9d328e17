/*
 * Drives the digital I/O of a device with two 8-bit ports by sending vendor requests through the
 * owning UsbDaqDevice. Each port is configured as a whole. The constructor records the port layout
 * in the inherited properties, initialize sets the ports to input, and restore re-sends the
 * direction last saved by dConfigPort. Reads use a port-read request and writes go to the output
 * latch. Single-bit writes read the latch first so the other bits keep their values, and a failing
 * request status becomes a ULException.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.BitSet;

class Dio_Usb1208fs_Plus extends Dio_UsbModule
{
   /**
    * Request codes used by this module: CMD_DTRISTATE sets direction, CMD_DPORT reads input
    * levels, and CMD_DLATCH writes the output latch or reads it back.
    */
   private static final byte CMD_DTRISTATE = 0;
   private static final byte CMD_DPORT = 1;
   private static final byte CMD_DLATCH = 2;

   Dio_Usb1208fs_Plus(UsbDaqDevice device)
   {
      super(device);
      
      hasPacer(false);
         
      // Set properties
      setNumPorts(2);
      
      // Index 0 is FIRSTPORTA and index 1 is FIRSTPORTB. dConfigPort, dIn, dOut and dBitOut send
      // getPortNum(portType) as the request's port argument.
      setPortType(0, DigitalPortType.FIRSTPORTA);
      setPortIOType(0, DigitalPortIOType.IO);
      setPortNumBits(0, 8);

      setPortType(1, DigitalPortType.FIRSTPORTB);
      setPortIOType(1, DigitalPortIOType.IO);
      setPortNumBits(1, 8);
   }
   
   @Override
   void initialize()
   {
      // Set Digital I/O Configuration to INPUT only FIRSTPORTA and FIRSTPORTB
      try {
         for (int portNum=0; portNum < this.getNumPorts(); portNum++)
            
            dConfigPort(getPortType(portNum), DigitalDirection.INPUT);
         
      } catch (ULException e) {
         
         // The try wraps the whole loop, so a failure on one port is printed and the remaining
         // ports are skipped; nothing reaches the caller.
         e.printStackTrace();
      }
   }
   
   @Override
   void restore()
   {   
      int portNumbers = getNumPorts(); 
      for (int portNum =0; portNum < portNumbers; portNum++) {
      
         DigitalPortType portType = getPortType(portNum);
         BitSet portDirection = getPortDirection(portType);
         BitSet clonedPortDirection = (BitSet)portDirection.clone();
      
         DigitalDirection digitalPortDirection;
         // Only bit 0 of the saved direction decides the direction of the whole port, matching
         // dConfigPort, which stores one direction per port; a set bit means output.
         if (clonedPortDirection.get(0))
            digitalPortDirection = DigitalDirection.OUTPUT;
         else
            digitalPortDirection = DigitalDirection.INPUT;
            
         try {
            
            dConfigPort(portType, digitalPortDirection);
            
         } catch (ULException e) {
            
            // An error is printed and the loop goes on to the next port.
            e.printStackTrace();
         }
      }
   }
   
   @Override
   void dConfigPort(DigitalPortType portType, DigitalDirection direction) throws ULException
   {
      ErrorInfo info = ErrorInfo.NOERROR;
      
      // Make sure the arguments passed in are valid
      check_DConfigPort_Args(portType, direction);
      int portNum = getPortNum(portType);
      
      // The device takes 0 for output and 1 for input as the request value.
      int dir = (direction == DigitalDirection.OUTPUT) ? 0 : 1;
      
      info = daqDev().send(CMD_DTRISTATE, dir, portNum, null, 0, 1000);  
      
      if (info != ErrorInfo.NOERROR)
         throw new ULException(getAppContext(), info);
         
      // Save the direction
      setPortDirection(portType, direction);
   }
   
   @Override
   long dIn(DigitalPortType portType) throws ULException
   {      
      ErrorInfo info = ErrorInfo.NOERROR;
      
       // Make sure the arguments passed in are valid
      check_DIn_Args(portType);
      int portNum = getPortNum(portType);
      
      ByteBuffer diDataBuf = DaqDevice.createByteBuffer(1);
      // Reads one byte holding the input levels of the selected port.
      info = daqDev().query(CMD_DPORT, 0, portNum, diDataBuf.array(), diDataBuf.capacity(), 1000);
      if (info != ErrorInfo.NOERROR) 
         throw new ULException(getAppContext(), info);
      
      diDataBuf.rewind();
      // The mask keeps the value unsigned, e.g. a byte of 0xF0 reads as 240 rather than -16.
      long portValue = (((long) diDataBuf.get()) & 0xffL);

      return portValue;
   }
   
   @Override
   void dOut(DigitalPortType portType, long dataValue) throws ULException
   {
      ErrorInfo info = ErrorInfo.NOERROR;

      check_DOut_Args(portType, dataValue);
      int portNum= getPortNum(portType); 
     
      // The output value travels in the request's value argument; no data stage is sent.
      info = daqDev().send(CMD_DLATCH, (int)dataValue, portNum, null, 0, 1000);
        
      if (info != ErrorInfo.NOERROR)
         throw new ULException(getAppContext(), info);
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
      
      // Casting to byte and masking with 0xff keeps only the low 8 bits, e.g. 0x1A5 would be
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

      int portNum = getPortNum(portType);
      
      /* Get current Values from the port */
      ByteBuffer doDataBuf = DaqDevice.createByteBuffer(1);
      // Reads the latch, not the pins, so the other bits are rewritten with the values last
      // written rather than the levels seen on the pins.
      info = daqDev().query(CMD_DLATCH, 0, portNum, doDataBuf.array(), doDataBuf.capacity(), 1000);
      if (info != ErrorInfo.NOERROR) 
         throw new ULException(getAppContext(), info);
      
      doDataBuf.rewind();
      long portValue = (((long) doDataBuf.get()) & 0xffL);

      // Clears the target bit and then ORs in the new value, e.g. latch 0xA5, bitNum 1, data true
      // gives (0xA5 & ~0x02) | 0x02 = 0xA7.
      portValue = (portValue & ~(1 << bitNum)) | (dataBitValue << bitNum);
      
      info = daqDev().send(CMD_DLATCH, (int)portValue, portNum, null, 0, 1000);
      if (info != ErrorInfo.NOERROR)
         throw new ULException(getAppContext(), info);
   }
}
