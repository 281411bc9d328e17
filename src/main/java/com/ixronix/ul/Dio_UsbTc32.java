/*
 * Reads and writes the two fixed-direction digital ports of one device with single commands
 * through the owning UsbDaqDevice, turning any status other than NOERROR into a ULException. A
 * port read returns one byte and a port write sends four. The bit calls reuse these whole-port
 * transfers, so writing one bit costs a read of the output latch followed by a full port write.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;

/**
 * Digital I/O of the USB-TC-32: eight digital inputs (AUXPORT0) and 32 alarm outputs (AUXPORT1),
 * both with a fixed direction.
 */
class Dio_UsbTc32 extends Dio_UsbModule {
    private static final byte CMD_DIN = 0x00;
    private static final byte CMD_DOUT = 0x01;

    Dio_UsbTc32(UsbDaqDevice daqDev) {
        super(daqDev);

        hasPacer(false);

        setNumPorts(2);
        setPortType(0, DigitalPortType.AUXPORT0);
        setPortIOType(0, DigitalPortIOType.IN);
        setPortNumBits(0, 8);
        setPortType(1, DigitalPortType.AUXPORT1);
        setPortIOType(1, DigitalPortIOType.OUT);
        setPortNumBits(1, 32);
    }

    long dIn(DigitalPortType portType) throws ULException {
        check_DIn_Args(portType);

        byte[] buffer = new byte[1];
        // The one-byte reply holds the input port; the call waits up to 1000 ms.
        ErrorInfo errInfo = daqDev().query(CMD_DIN, 0, 0, buffer, buffer.length, 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }

        // Masking with 0xFFL keeps the byte unsigned, so a raw 0x80 reads back as 128 instead of
        // -128.
        return buffer[0] & 0xFFL;
    }

    /**
     * The 32 output bits are sent as a little-endian int.
     */
    void dOut(DigitalPortType portType, long dataValue) throws ULException {
        check_DOut_Args(portType, dataValue);

        ByteBuffer buffer = DaqDevice.createByteBuffer(4);
        // The cast keeps the low 32 bits, so 0xFFFFFFFFL goes out as four 0xFF bytes.
        buffer.putInt(0, (int) dataValue);
        ErrorInfo errInfo = daqDev().send(CMD_DOUT, 0, 0, buffer.array(), buffer.capacity(), 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
    }

    boolean dBitIn(DigitalPortType portType, int bitNum) throws ULException {
        check_DBitIn_Args(portType, bitNum);

        // Reads the whole port and shifts, e.g. port 0x05 with bitNum 2 gives (0x05 >> 2) & 1 = 1,
        // so true.
        return ((dIn(portType) >> bitNum) & 1) != 0;
    }

    /**
     * The other output bits are kept as the device's output latch reports them.
     */
    void dBitOut(DigitalPortType portType, int bitNum, boolean bitValue) throws ULException {
        check_DBitOut_Args(portType, bitNum);

        ByteBuffer buffer = DaqDevice.createByteBuffer(4);
        // Querying with the output command reads back the current latch, so the other 31 bits are
        // preserved.
        ErrorInfo errInfo = daqDev().query(CMD_DOUT, 0, 0, buffer.array(), buffer.capacity(), 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }

        // Masking with 0xFFFFFFFFL stops bit 31 from sign-extending into the long.
        long portValue = buffer.getInt(0) & 0xFFFFFFFFL;
        // Example: latch 0x0F, clearing bit 1 gives 0x0D, while setting bit 4 gives 0x1F.
        portValue = bitValue ? (portValue | (1L << bitNum)) : (portValue & ~(1L << bitNum));
        dOut(portType, portValue);
    }
}
