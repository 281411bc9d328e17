/*
 * Drives three 8-bit digital ports through control transfers in which the port number travels in
 * the index field and the data or direction mask in the value field. Direction is set with a
 * tristate mask where a 1 bit marks an input, and each accepted change is stored in the base class
 * so that restore can replay it. Ports are read with CMD_DPORT; writes and single-bit updates go
 * through the output latch with CMD_DLATCH. The BitSet and single-bit methods are built on dIn and
 * dOut, so they share the same argument checks and transfer paths.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.BitSet;

/**
 * This class implements the digital I/O specific to USB-2600 series
 */
class Dio_Usb26xx extends Dio_UsbModule {
    /**
     * Request codes: CMD_DTRISTATE is only sent, CMD_DPORT is only queried (in dIn), and
     * CMD_DLATCH is sent by dOut and dBitOut and also queried by dBitOut.
     */
    private static final byte CMD_DTRISTATE = 0;
    private static final byte CMD_DPORT = 1;
    private static final byte CMD_DLATCH = 2;

    Dio_Usb26xx(UsbDaqDevice daqDev) {
        super(daqDev);

        hasPacer(false);

        // Every port is bit-configurable and 8 bits wide, so port numbers 0 to 2 index these
        // settings.
        setNumPorts(3);
        // initialize first port
        setPortType(0, DigitalPortType.FIRSTPORTA);
        setPortIOType(0, DigitalPortIOType.BITIO);
        setPortNumBits(0, 8);
        // initialize second port
        setPortType(1, DigitalPortType.FIRSTPORTB);
        setPortIOType(1, DigitalPortIOType.BITIO);
        setPortNumBits(1, 8);
        // initialize third port
        setPortType(2, DigitalPortType.FIRSTPORTC);
        setPortIOType(2, DigitalPortIOType.BITIO);
        setPortNumBits(2, 8);
    }

    void initialize() {
        // The try wraps the whole loop, so an error on one port prints its trace and leaves the
        // ports after it unconfigured.
        try {
            // set the ports direction to input
            for (int i = 0; i < getNumPorts(); i++) {
                dConfigPort(getPortType(i), DigitalDirection.INPUT);
            }
        } catch (ULException e) {
            e.printStackTrace();
        }
    }

    void restore() {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        for (int portNum = 0, numPorts = getNumPorts(); portNum < numPorts; portNum++) {
            // reapply the stored port direction
            DigitalPortType portType = getPortType(portNum);
            // The stored directions are inverted into the tristate mask bit by bit, so a port whose
            // bits were set one by one gets each bit's direction back.
            BitSet portDir = (BitSet) getPortDirection(portType).clone();
            portDir.flip(0, getPortNumBits(portNum));
            // A send error is printed rather than thrown, so the loop still reprograms the
            // remaining ports.
            errInfo = daqDev().send(CMD_DTRISTATE, (int) Utility.BitSetToNumber(portDir), portNum, null, 0, 1000);
            if (errInfo != ErrorInfo.NOERROR) {
                new ULException(getAppContext(), errInfo).printStackTrace();
            }
        }
    }

    void dConfigPort(DigitalPortType portType, DigitalDirection direction)
            throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DConfigPort_Args(portType, direction);

        int portNum = getPortNum(portType);
        // Whole-port tristate mask: 0x00 makes all eight bits outputs and 0xFF makes them all
        // inputs.
        int dir = direction == DigitalDirection.OUTPUT ? 0x00 : 0xFF;

        errInfo = daqDev().send(CMD_DTRISTATE, dir, portNum, null, 0, 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }

        // The stored direction changes only after the device accepts the mask, so a failed send
        // leaves it as it was.
        setPortDirection(portType, direction);
    }

    void dConfigBit(DigitalPortType portType, int bitNum, DigitalDirection direction)
            throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DConfigBit_Args(portType, bitNum, direction);

        int portNum = getPortNum(portType);
        int numBits = getPortNumBits(portNum);

        // The full mask is rebuilt from the stored state so the other bits keep their directions;
        // e.g. all inputs gives 0xFF, and making bit 2 an output clears it to 0xFB.
        BitSet portDir = (BitSet) getPortDirection(portType).clone();
        portDir.flip(0, numBits);
        if (direction == DigitalDirection.OUTPUT) {
            portDir.clear(bitNum);
        } else {
            portDir.set(bitNum);
        }
        int dir = (int) Utility.BitSetToNumber(portDir);

        errInfo = daqDev().send(CMD_DTRISTATE, dir, portNum, null, 0, 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }

        setBitDirection(portType, bitNum, direction);
    }

    long dIn(DigitalPortType portType) throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DIn_Args(portType);

        int portNum = getPortNum(portType);

        ByteBuffer diDataBuf = DaqDevice.createByteBuffer(1);
        // One reply byte for the selected port; masking with 0xFF turns the signed byte into an
        // unsigned value from 0 to 255.
        errInfo = daqDev().query(CMD_DPORT, 0, portNum, diDataBuf.array(), diDataBuf.capacity(), 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
        diDataBuf.rewind();

        long dataValue = diDataBuf.get() & 0xFFL;

        return dataValue;
    }

    void dOut(DigitalPortType portType, long dataValue) throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DOut_Args(portType, dataValue);

        int portNum = getPortNum(portType);

        // The data goes in the value field with no data stage, and the index selects the port.
        errInfo = daqDev().send(CMD_DLATCH, (int) dataValue, portNum, null, 0, 1000);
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

        // The byte cast drops bits above 7 and the 0xFF mask undoes sign extension, so dOut
        // receives 0 to 255; e.g. only bit 7 set gives 128, not -128.
        byte portVal = (byte) Utility.BitSetToNumber(bitSet);
        dOut(portType, portVal & 0xFFL);
    }

    boolean dBitIn(DigitalPortType portType, int bitNum) throws ULException {
        boolean dataValue;

        check_DBitIn_Args(portType, bitNum);

        // The whole port is read and the requested bit is taken from it.
        BitSet bitset = dBitSetIn(portType);
        dataValue = bitset.get(bitNum);

        return dataValue;
    }

    void dBitOut(DigitalPortType portType, int bitNum, boolean bitValue)
            throws ULException {
        long portValue;
        long bitVal;

        check_DBitOut_Args(portType, bitNum);

        ErrorInfo errInfo = ErrorInfo.NOERROR;

        int portNum = getPortNum(portType);

        bitVal = bitValue ? 0x01 : 0x00;

        ByteBuffer doDataBuf = DaqDevice.createByteBuffer(1);
        // The latch is queried rather than the port, so the other bits are written back with the
        // values last output to them.
        errInfo = daqDev().query(CMD_DLATCH, 0, portNum, doDataBuf.array(), doDataBuf.capacity(), 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
        doDataBuf.rewind();

        // Example: a latch of 0x0F with bit 5 set true becomes 0x2F; with bit 1 set false it
        // becomes 0x0D.
        portValue = doDataBuf.get() & 0xFFL;

        // set new value for specified bit without modifying other bits
        portValue = (portValue & ~(0x01 << bitNum)) | (bitVal << bitNum);

        // write to port
        errInfo = daqDev().send(CMD_DLATCH, (int) portValue, portNum, null, 0, 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
    }
}
