/*
 * Drives two 8-bit ports whose direction is set only per whole port, with the port number sent as
 * the first byte of each data stage. Ports start as inputs and their directions are stored in the
 * base class; restore reads the stored direction from bit 0 and reapplies it through dConfigPort.
 * Port reads are refused while an analog output scan is active, and single-bit writes are built
 * from a port read followed by a full-port write, so they fall under the same restriction.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.BitSet;

/**
 * This class implements the digital I/O specific to USB-7204 series
 */
class Dio_Usb7204 extends Dio_UsbModule {
    /**
     * Only two request codes: CMD_DPORT is queried for reads and sent for writes.
     */
    private static final byte CMD_DCONFIGPORT = 0;
    private static final byte CMD_DPORT = 2;

    Dio_Usb7204(UsbDaqDevice daqDev) {
        super(daqDev);

        hasPacer(false);

        // Two ports, numbered 0 and 1, each set up with the whole-port IO type.
        setNumPorts(2);
        // initialize first port
        setPortType(0, DigitalPortType.FIRSTPORTA);
        setPortIOType(0, DigitalPortIOType.IO);
        setPortNumBits(0, 8);
        // initialize second port
        setPortType(1, DigitalPortType.FIRSTPORTB);
        setPortIOType(1, DigitalPortIOType.IO);
        setPortNumBits(1, 8);
    }

    void initialize() {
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
        for (int portNum = 0, numPorts = getNumPorts(); portNum < numPorts; portNum++) {
            // reapply the stored port direction
            DigitalPortType portType = getPortType(portNum);
            // Bit 0 of the stored state stands for the port's single direction: set means output,
            // clear means input.
            DigitalDirection dir = ((BitSet) getPortDirection(portType).clone()).get(0) ? DigitalDirection.OUTPUT : DigitalDirection.INPUT;
            try {
                // Errors are printed per port, so the loop still reaches the other port.
                dConfigPort(portType, dir);
            } catch (ULException e) {
                e.printStackTrace();
            }
        }
    }

    void dConfigPort(DigitalPortType portType, DigitalDirection direction)
            throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DConfigPort_Args(portType, direction);

        byte portNum = (byte) getPortNum(portType);
        // A single flag for the whole port rather than a mask: 0 for output, 1 for input.
        byte dir = direction == DigitalDirection.OUTPUT ? (byte) 0x00 : (byte) 0x01;

        byte buffer[] = new byte[]{portNum, dir};
        errInfo = daqDev().send(CMD_DCONFIGPORT, 0, 0, buffer, buffer.length, 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }

        setPortDirection(portType, direction);
    }

    long dIn(DigitalPortType portType) throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DIn_Args(portType);

        // the port can't be read while an analog output scan is active
        if (daqDev().getAoModule() != null && daqDev().getAoModule().getScanState() == 1) {
            throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);
        }

        int portNum = getPortNum(portType);
        ByteBuffer diDataBuf = DaqDevice.createByteBuffer(2);
        // Here the port number goes in the value field, and a two-byte reply is read, which holds
        // one byte per port.
        errInfo = daqDev().query(CMD_DPORT, portNum, 0, diDataBuf.array(), diDataBuf.capacity(), 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
        diDataBuf.rewind();

        // The absolute get picks the byte at the port's index, e.g. port 1 takes the second reply
        // byte, and the 0xFF mask makes it unsigned.
        long dataValue = diDataBuf.get(portNum) & 0xFFL;

        return dataValue;
    }

    void dOut(DigitalPortType portType, long dataValue) throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DOut_Args(portType, dataValue);

        byte portNum = (byte) getPortNum(portType);

        // The data stage is the port number followed by the low 8 bits of dataValue.
        byte[] buffer = new byte[]{portNum, (byte) dataValue};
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
        long portValue;
        long bitVal;

        check_DBitOut_Args(portType, bitNum);

        bitVal = bitValue ? 0x01 : 0x00;

        // The port is read through dIn, so this throws ALREADYACTIVE during an analog output scan,
        // and the levels read on all other bits become part of the value written; e.g. a read of
        // 0x81 with bit 3 set true writes 0x89.
        portValue = dIn(portType);

        // set new value for specified bit without modifying other bits
        portValue = (portValue & ~(0x01 << bitNum)) | (bitVal << bitNum);

        // write to port
        dOut(portType, portValue);
    }
}
