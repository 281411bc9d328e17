/*
 * Drives a single 8-bit auxiliary port, sending port data and bit settings in a short data stage
 * while the value and index fields stay zero. Direction can be set for the whole port or per bit,
 * and each accepted change is stored in the base class so restore can replay it as one port mask.
 * Single bits are read by reading the whole port, but written with a dedicated bit command, so no
 * read-modify-write is needed.
 */
package com.ixronix.ul;

import java.util.BitSet;

/**
 * This class implements the digital I/O specific to USB-7202
 */
class Dio_Usb7202 extends Dio_UsbModule {
    /**
     * Request codes; the data for each travels in the buffer, and only CMD_DPORT is both queried
     * (dIn) and sent (dOut).
     */
    private static final byte CMD_DCONFIGPORT = 0;
    private static final byte CMD_DCONFIGBIT = 1;
    private static final byte CMD_DPORT = 2;
    private static final byte CMD_DBIT = 3;

    Dio_Usb7202(UsbDaqDevice daqDev) {
        super(daqDev);

        hasPacer(false);

        // Exactly one port, number 0, which is why the transfers below never pass a port number.
        setNumPorts(1);
        setPortType(0, DigitalPortType.AUXPORT);
        setPortIOType(0, DigitalPortIOType.BITIO);
        setPortNumBits(0, 8);
    }

    void initialize() {
        try {
            dConfigPort(DigitalPortType.AUXPORT, DigitalDirection.INPUT);
        } catch (ULException e) {
            e.printStackTrace();
        }
    }

    /**
     * reapply the stored direction of all ports
     */
    void restore() {
        for (int portNum = 0, numPorts = getNumPorts(); portNum < numPorts; portNum++) {
            int numBits = getPortNumBits(portNum);
            DigitalPortType portType = getPortType(portNum);
            BitSet portDir = (BitSet) getPortDirection(portType).clone();
            // Flipping the stored directions over the port width gives the same mask form
            // dConfigPort sends, where a set stored bit becomes 0; e.g. a stored set of {0, 1}
            // becomes 0xFC.
            portDir.flip(0, numBits);
            int dir = (int) Utility.BitSetToNumber(portDir);
            byte[] buffer = new byte[]{(byte) dir};
            daqDev().send(CMD_DCONFIGPORT, 0, 0, buffer, buffer.length, 1000);
        }
    }

    void dConfigPort(DigitalPortType portType, DigitalDirection direction)
            throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DConfigPort_Args(portType, direction);

        // One byte covers all eight bits: 0x00 makes them outputs, 0xFF inputs.
        byte dir = direction == DigitalDirection.OUTPUT ? (byte) 0x00 : (byte) 0xFF;
        byte buffer[] = new byte[]{dir};
        errInfo = daqDev().send(CMD_DCONFIGPORT, 0, 0, buffer, buffer.length, 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }

        setPortDirection(portType, direction);
    }

    void dConfigBit(DigitalPortType portType, int bitNum, DigitalDirection direction)
            throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DConfigBit_Args(portType, bitNum, direction);

        // The per-bit encoding differs from the port mask: the buffer holds the bit number, then 0
        // for output or 1 for input.
        byte dir = direction == DigitalDirection.OUTPUT ? (byte) 0x00 : (byte) 0x01;
        byte buffer[] = new byte[]{(byte) bitNum, dir};
        errInfo = daqDev().send(CMD_DCONFIGBIT, 0, 0, buffer, buffer.length, 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }

        // Only this bit's stored direction is updated, and only after the device accepted it.
        setBitDirection(portType, bitNum, direction);
    }

    long dIn(DigitalPortType portType) throws ULException {

        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DIn_Args(portType);

        byte[] buffer = new byte[1];
        errInfo = daqDev().query(CMD_DPORT, 0, 0, buffer, buffer.length, 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }

        // Masking with 0xFF returns bytes at or above 0x80 as 128 to 255 instead of negative
        // values.
        return buffer[0] & 0xFFL;
    }

    void dOut(DigitalPortType portType, long dataValue) throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DOut_Args(portType, dataValue);

        // Only the low 8 bits of dataValue are sent.
        byte[] buffer = new byte[]{(byte) dataValue};
        errInfo = daqDev().send(CMD_DPORT, 0, 0, buffer, buffer.length, 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
    }

    BitSet dBitSetIn(DigitalPortType portType) throws ULException {
        check_DIn_Args(portType);

        int portNum = getPortNum(portType);
        int bitCount = getPortNumBits(portNum);
        return Utility.NumberToBitSet(dIn(portType), bitCount);
    }

    void dBitSetOut(DigitalPortType portType, BitSet bitSet) throws ULException {
        check_DBitSetOut_Args(portType, bitSet);

        byte portVal = (byte) Utility.BitSetToNumber(bitSet);
        // The byte cast drops bits above 7 and the 0xFF mask undoes sign extension, e.g. only bit
        // 7 set gives 128, not -128.
        dOut(portType, portVal & 0xFFL);
    }

    boolean dBitIn(DigitalPortType portType, int bitNum) throws ULException {
        boolean dataValue;

        check_DBitIn_Args(portType, bitNum);

        BitSet bitset = dBitSetIn(portType);
        dataValue = bitset.get(bitNum);

        return dataValue;
    }

    void dBitOut(DigitalPortType portType, int bitNum, boolean bitValue)
            throws ULException {

        check_DBitOut_Args(portType, bitNum);

        ErrorInfo errInfo = ErrorInfo.NOERROR;

        byte bitVal = (byte) (bitValue ? 0x01 : 0x00);
        // The device sets the one bit from the bit number and value, so the other outputs are
        // never read or rewritten here.
        byte buffer[] = new byte[]{(byte) bitNum, bitVal};
        errInfo = daqDev().send(CMD_DBIT, 0, 0, buffer, buffer.length, 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
    }
}
