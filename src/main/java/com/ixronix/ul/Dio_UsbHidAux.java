/*
 * Drives one 8-bit auxiliary digital port, with no pacer, whose bits can also be configured one at
 * a time. Each operation checks its arguments and builds a short packet: a command code first,
 * then its arguments. The packet goes out as an interrupt write, or as a write then read when a
 * value comes back. A result other than NOERROR becomes a ULException. The configure methods
 * record the new direction only after the device has accepted the command. The BitSet methods work
 * through dIn and dOut, so they send the same packets.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.BitSet;

class Dio_UsbHidAux extends Dio_UsbModule
{
    /**
     * Command codes go in the first byte of each packet; in the replies to CMD_DIN and CMD_DBITIN,
     * the value sits at index 1.
     */
    private static final byte CMD_DCFGPORT = 0x01;
    private static final byte CMD_DCFGBIT = 0x02;
    private static final byte CMD_DIN = 0x03;
    private static final byte CMD_DOUT = 0x04;
    private static final byte CMD_DBITIN = 0x05;
    private static final byte CMD_DBITOUT = 0x06;

    Dio_UsbHidAux(UsbDaqDevice daqDev){
        super(daqDev);

        hasPacer(false);
        setNumPorts(1);

        setPortType(0,DigitalPortType.AUXPORT);
        setPortIOType(0,DigitalPortIOType.BITIO);
        setPortNumBits(0,8);
    }

    @Override
    void dConfigPort(DigitalPortType portType, DigitalDirection direction)
        throws ULException
    {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DConfigPort_Args(portType,direction);

        // OUTPUT is sent as 0 and any other direction as 1; dConfigBit uses the same encoding for
        // a single bit.
        byte dir = (byte)((direction == DigitalDirection.OUTPUT)? 0 : 1);
        ByteBuffer outBuf = DaqDevice.createByteBuffer(2);
        outBuf.put(CMD_DCFGPORT);
        outBuf.put(dir);

        errInfo = daqDev().intrWrite(outBuf);

        if(errInfo != ErrorInfo.NOERROR )
             throw new ULException(getAppContext(),errInfo);

        setPortDirection(portType,direction);
    }

    @Override
    void dConfigBit(DigitalPortType portType, int bitNum, DigitalDirection direction)
        throws ULException
    {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DConfigBit_Args(portType,bitNum,direction);

        byte dir = (byte)((direction == DigitalDirection.OUTPUT)? 0 : 1);
        ByteBuffer outBuf = DaqDevice.createByteBuffer(3);
        outBuf.put(CMD_DCFGBIT);
        // The relative puts build the packet [CMD_DCFGBIT, bitNum, dir], with the bit number
        // narrowed to one byte.
        outBuf.put((byte)bitNum);
        outBuf.put(dir);

        errInfo = daqDev().intrWrite(outBuf);

        if(errInfo != ErrorInfo.NOERROR )
            throw new ULException(getAppContext(), errInfo);

        setBitDirection(portType,bitNum,direction);
    }

    @Override
    long dIn(DigitalPortType portType)
        throws ULException
    {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DIn_Args(portType);

        ByteBuffer outBuf = DaqDevice.createByteBuffer(1);
        outBuf.put(0,CMD_DIN);

        ByteBuffer inpBuf = DaqDevice.createByteBuffer(2);
        errInfo = daqDev().intrWriteAndRead(outBuf,inpBuf);

        if(errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(),errInfo);
        else
            return (long)(inpBuf.get(1) & 0x000000FF);
    }

    @Override
    void dOut(DigitalPortType portType, long data)
        throws ULException
    {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DOut_Args(portType,data);

        ByteBuffer outBuf = DaqDevice.createByteBuffer(2);
        outBuf.put(CMD_DOUT);
        // Only the low 8 bits are sent; for example, data 0x1A5 goes out as 0xA5.
        outBuf.put((byte)(data & 0x000000FF));

        errInfo = daqDev().intrWrite(outBuf);

        if(errInfo != ErrorInfo.NOERROR )
            throw new ULException(getAppContext(), errInfo);
    }

    @Override
    BitSet dBitSetIn(DigitalPortType portType)
        throws  ULException
    {
        check_DIn_Args(portType);

        int portNum = getPortNum(portType);
        // The bit count comes from the port table set in the constructor, which is 8 for port 0,
        // so the byte read by dIn becomes a BitSet over 8 bits.
        int numBits = getPortNumBits(portNum);

        return Utility.NumberToBitSet(dIn(portType), numBits);
    }

    @Override
    void dBitSetOut(DigitalPortType portType, BitSet bitSet)
        throws ULException
    {
        check_DBitSetOut_Args(portType,bitSet);

        // Only the low 8 bits of the BitSet's number are kept. The byte is signed, so the & 0xFF
        // below turns it back into the range 0 to 255; for example, 0xA5 is stored as -91 and
        // reaches dOut as 165.
        byte portVal = (byte)(Utility.BitSetToNumber(bitSet) & 0x000000FF);

        dOut(portType, portVal & 0xFF);
    }

    @Override
    boolean dBitIn(DigitalPortType portType, int bitNum)
        throws ULException
    {
        boolean bitVal = false;
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DBitIn_Args(portType,bitNum);

        ByteBuffer outBuf = DaqDevice.createByteBuffer(2);
        outBuf.put(0,CMD_DBITIN);
        outBuf.put(1,(byte)bitNum);

        ByteBuffer inBuf = DaqDevice.createByteBuffer(2);
        errInfo = daqDev().intrWriteAndRead(outBuf,inBuf);

        if(errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(),errInfo);

        // Any non-zero reply byte at index 1 counts as a set bit.
        bitVal = (inBuf.get(1) != 0);

        return bitVal;
    }

    @Override
    void dBitOut(DigitalPortType portType, int bitNum, boolean bitValue)
        throws ULException
    {
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        // true is sent as 1 and false as 0 in the last byte of the packet.
        byte bitVal = (byte)((bitValue)? 1 : 0);

        check_DBitOut_Args(portType,bitNum);

        ByteBuffer outBuf = DaqDevice.createByteBuffer(3);
        outBuf.put(0,CMD_DBITOUT);
        outBuf.put(1,(byte)bitNum);
        outBuf.put(2,bitVal);

        errInfo = daqDev().intrWrite(outBuf);

        if(errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(),errInfo);
    }

}
