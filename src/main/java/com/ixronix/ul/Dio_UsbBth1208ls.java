/*
 * Drives a single fixed 8-bit auxiliary port and manages an output alarm of the Bluetooth
 * connection type. The port direction cannot be changed, so both configuration methods always
 * throw PORTNOTCONFIGURABLE. Reads query the port, writes go to the output latch with the data in
 * the value field, and single-bit writes read the latch back, change one bit and write the whole
 * byte. The alarm methods share a three-byte record in the EEPROM settings region at address 0: an
 * enable flag, the normal-state output pattern and the alarm-state output pattern.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.BitSet;

/**
 * This class implements the digital I/O specific to BTH-1208LS
 */
class Dio_UsbBth1208ls extends Dio_UsbModule {
    private static final byte CMD_DPORT = 1;
    private static final byte CMD_DLATCH = 2;

    /**
     * Record layout at offset 0: byte 0 is the enable flag, byte 1 the normal-state output, byte 2
     * the alarm-state output.
     */
    private static final byte DOUT_ALARM_SETTINGS_ADDR = 0x00;
    private static final byte DOUT_ALARM_SETTINGS_SIZE = 0x03;


    Dio_UsbBth1208ls(UsbDaqDevice daqDev) {
        super(daqDev);

        hasPacer(false);

        // Only port 0 exists, so the transfers below pass 0 as the index and getAlarmSettings
        // takes its width from port 0.
        setNumPorts(1);
        // initialize first port -- the device has ONLY one digital port
        setPortType(0, DigitalPortType.AUXPORT);
        setPortIOType(0, DigitalPortIOType.IO_NONCONFIG);
        setPortNumBits(0, 8);
    }

    void dConfigPort(DigitalPortType portType, DigitalDirection direction)
            throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.PORTNOTCONFIGURABLE);
    }

    void dConfigBit(DigitalPortType portType, int bitNum, DigitalDirection direction)
            throws ULException {
        throw new ULException(getAppContext(), ErrorInfo.PORTNOTCONFIGURABLE);
    }

    long dIn(DigitalPortType portType) throws ULException {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        check_DIn_Args(portType);

        // One reply byte; masking with 0xFF turns values at or above 0x80 into 128 to 255 instead
        // of negatives.
        ByteBuffer diDataBuf = DaqDevice.createByteBuffer(1);
        errInfo = daqDev().query(CMD_DPORT, 0, 0, diDataBuf.array(), diDataBuf.capacity(), 1000);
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

        // The data travels in the value field with no data stage, and the index is 0 for the only
        // port.
        errInfo = daqDev().send(CMD_DLATCH, (int) dataValue, 0, null, 0, 1000);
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

        check_DBitOut_Args(portType, bitNum);

        ErrorInfo errInfo = ErrorInfo.NOERROR;

        // The latch is read back rather than the port pins, so the other outputs are written back
        // as they were last set.
        ByteBuffer doDataBuf = DaqDevice.createByteBuffer(1);
        errInfo = daqDev().query(CMD_DLATCH, 0, 0, doDataBuf.array(), doDataBuf.capacity(), 1000);
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
        doDataBuf.rewind();

        portValue = doDataBuf.get() & 0xFFL;

        int portNum = getPortNum(portType);
        int numBits = getPortNumBits(portNum);
        // Example: a latch of 0x0C with bit 0 set true gives {0, 2, 3}, which dBitSetOut writes as
        // 0x0D.
        BitSet bitSet = Utility.NumberToBitSet(portValue, numBits);
        bitSet.set(bitNum, bitValue);
        // dBitSetOut repeats the argument checks and writes through dOut, so the same latch
        // command is used as for a port write.
        dBitSetOut(portType, bitSet);
    }

    // enableAlarm/disableAlarm/getAlarmSettings/isAlarmEnabled functions are used for Bluetooth connection alarm
    void enableAlarm(DigitalPortType alarmPort, AlarmType alarmType,
                     DoAlarmSettings alarmSettings) throws ULException {
        daqDev().checkConnection();
        check_EnableAlarm_Args(alarmPort, alarmType, alarmSettings);

        // Only the Bluetooth connection alarm is supported; any other type is rejected with
        // BADALARMTYPE after the connection and argument checks.
        if (alarmType != AlarmType.BLUETOOTH_CONNECTION) {
            throw new ULException(getAppContext(), ErrorInfo.BADALARMTYPE);
        }

        // Each pattern is cut to one byte, so only bits 0 to 7 of the settings are stored.
        byte connectedOutput = (byte) Utility.BitSetToNumber(alarmSettings.normalStateOutput);
        byte disconnectedOutput = (byte) Utility.BitSetToNumber(alarmSettings.alarmStateOutput);

        ByteBuffer buffer = DaqDevice.createByteBuffer(DOUT_ALARM_SETTINGS_SIZE);
        // Writing 1 to the flag enables the alarm in the same write that stores both patterns;
        // after three puts the position is 3, the length passed to memWrite.
        buffer.put((byte) 1);
        buffer.put(connectedOutput);
        buffer.put(disconnectedOutput);

        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS,
                DOUT_ALARM_SETTINGS_ADDR, buffer, buffer.position());
    }

    void disableAlarm(DigitalPortType alarmPort, AlarmType alarmType) throws ULException {
        daqDev().checkConnection();
        // There is no settings argument here, so the get-settings check is used.
        check_GetAlarmSettings_Args(alarmPort, alarmType);

        if (alarmType != AlarmType.BLUETOOTH_CONNECTION) {
            throw new ULException(getAppContext(), ErrorInfo.BADALARMTYPE);
        }

        ByteBuffer buffer = DaqDevice.createByteBuffer(1);
        // Only the flag byte is written, with a length of 1, so the pattern bytes are not part of
        // this write and getAlarmSettings still reads them.
        buffer.put((byte) 0);
        daqDev().memWrite(MemoryType.EEPROM, MemoryRegion.SETTINGS,
                DOUT_ALARM_SETTINGS_ADDR, buffer, buffer.position());
    }

    DoAlarmSettings getAlarmSettings(DigitalPortType alarmPort, AlarmType alarmType)
            throws ULException {
        daqDev().checkConnection();
        check_GetAlarmSettings_Args(alarmPort, alarmType);

        if (alarmType != AlarmType.BLUETOOTH_CONNECTION) {
            throw new ULException(getAppContext(), ErrorInfo.BADALARMTYPE);
        }

        ByteBuffer buffer = DaqDevice.createByteBuffer(DOUT_ALARM_SETTINGS_SIZE);
        // The whole record is read, but only bytes 1 and 2 are used; the enable flag is not
        // checked, so patterns are returned even when the alarm is disabled.
        daqDev().memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS,
                DOUT_ALARM_SETTINGS_ADDR, buffer, buffer.capacity());
        buffer.rewind();

        int numBits = getPortNumBits(0);

        DoAlarmSettings alarmSettings = new DoAlarmSettings();
        // Absolute gets at index 1 and 2 read the patterns regardless of the buffer position.
        BitSet connectedOutput = Utility.NumberToBitSet(buffer.get(1), numBits);
        BitSet disconnectedOutput = Utility.NumberToBitSet(buffer.get(2), numBits);
        alarmSettings.normalStateOutput = connectedOutput;
        alarmSettings.alarmStateOutput = disconnectedOutput;
        return alarmSettings;
    }

    boolean isAlarmEnabled(DigitalPortType alarmPort, AlarmType alarmType)
            throws ULException {
        daqDev().checkConnection();
        check_GetAlarmSettings_Args(alarmPort, alarmType);
        if (alarmType != AlarmType.BLUETOOTH_CONNECTION) {
            throw new ULException(getAppContext(), ErrorInfo.BADALARMTYPE);
        }
        ByteBuffer buffer = DaqDevice.createByteBuffer(DOUT_ALARM_SETTINGS_SIZE);
        daqDev().memRead(MemoryType.EEPROM, MemoryRegion.SETTINGS,
                DOUT_ALARM_SETTINGS_ADDR, buffer, buffer.capacity());
        // The absolute get reads the flag without a rewind; any nonzero byte counts as enabled,
        // covering the 1 that enableAlarm writes, while the 0 from disableAlarm reads as disabled.
        int enabled = buffer.get(0);
        return enabled != 0;
    }
}
