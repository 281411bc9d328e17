/*
 * Reads thermocouple and cold-junction temperatures from an eight-channel networked device and
 * manages its per-channel thermocouple types and measurement settings. Each operation sends a
 * single-byte command through daqDev().tcpQuery and decodes the reply buffer, raising a
 * ULException on any error code. tInScan validates the channel range, builds a request from a
 * channel bit mask, a unit selector and a wait flag, and turns each 4-byte float reply into a
 * value or an error. Calibration-table choice and open-thermocouple detection share one
 * measure-config byte, so each setter reads that byte first and writes it back whole. getCalDate
 * uses the same byte to decide which calibration date to fetch.
 */
package com.ixronix.ul;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.EnumSet;

/**
 * Analog input subsystem
 */
class Ai_ETc extends Ai_NetModule {
    
    // cmds
    static final byte CMD_TIN = (byte) 0x10;
    /**
     * Command bytes passed to tcpQuery; the _R and _W pairs read and write the same device
     * setting.
     */
    static final byte CMD_CJC = (byte) 0x11;
    static final byte CMD_TIN_CONFIG_R = (byte) 0x12;
    static final byte CMD_TIN_CONFIG_W = (byte) 0x13;
    static final byte CMD_MEASURE_CONFIG_R = (byte) 0x16;
    static final byte CMD_MEASURE_CONFIG_W = (byte) 0x17;
    static final byte CMD_FAC_CAL_DATE_R = (byte) 0x1e;
    static final byte CMD_FIELD_CAL_DATE_R = (byte) 0x20;

    // masks    
    static final byte OTD_BITMASK = (byte) 0x1;
    /**
     * Bits within the measure-config byte: OTD set means open-thermocouple detection is off, and
     * CAL_TABLE set selects the field calibration table.
     */
    static final byte CAL_TABLE_BITMASK = (byte) 0x2;

    /**
     * Channel numbers 128 and 129 address the two cold-junction sensors; tInScan subtracts this
     * base before indexing the reply.
     */
    static final int CJC0 = 128;

    /**
     * Declares eight differential thermocouple channels at 24-bit resolution with no queue types;
     * getTotalNumChans, used by every channel check below, comes from this setup.
     */
    Ai_ETc(NetDaqDevice daqDev) {
        super(daqDev);
        hasTempChan(true);

        setTotalNumChans(8);
        
        setNumChans(AiChanMode.DIFFERENTIAL, 8);
        addChanType(0, 7, AiChanType.TC);
        addSupportedTcTypes();

        setResolution(24);

        setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL));
        setQueueTypes(EnumSet.noneOf(AiQueueType.class));
    }

    @Override
    void initialize() {
        // nothing to do
    }

    @Override
    void reconfigure() {
        // nothing to do
    }
    
    @Override
    public double tIn(int channel, TempScale units) throws ULException {
        EnumSet<TempOption> opts = EnumSet.of(TempOption.DEFAULT);
        return tIn(channel, units, opts);
    }

    /**
     * Reads one channel through tInScan with a one-element array, so it gets the same validation
     * and sentinel handling as a scan.
     */
    @Override
    public double tIn(int channel, TempScale units, EnumSet<TempOption> opts) throws ULException {
        double[] data = new double[1];

        tInScan(channel, channel, units, opts, data);

        return data[0];
    }

    @Override
    public void tInScan(int lowChan, int highChan, TempScale units, double[] data) throws ULException {
        EnumSet<TempOption> opts = EnumSet.of(TempOption.DEFAULT);
        tInScan(lowChan, highChan, units, opts, data);
    }

    @Override
    public void tInScan(int lowChan, int highChan, TempScale units, EnumSet<TempOption> opts, double[] data) throws ULException {
        // verify channel args
        boolean cjc = false;
        
        // A low channel of 128 or 129 switches the whole scan to cold-junction mode; a mixed range
        // such as 7..128 fails the checks below.
        if (lowChan >= CJC0 && lowChan < CJC0 + 2) {
            cjc = true;
        }

        if (cjc) {
            if (highChan < CJC0 || highChan >= CJC0 + 2 || highChan < lowChan) {
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
            }
            
            // Cold-junction reads reject WAITFORNEWDATA.
            if (opts.contains(TempOption.WAITFORNEWDATA)) {
                throw new ULException(getAppContext(), ErrorInfo.BADOPTION);
            }
        } else {
            if (lowChan < 0 || lowChan >= getTotalNumChans() || highChan < 0 || highChan >= getTotalNumChans() || highChan < lowChan) {
                throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
            }
        }

        // Example: channels 2..5 give nChans 4, so data needs at least 4 slots and rBuf 16 bytes.
        int nChans = highChan - lowChan + 1;

        if (data == null) {
            throw new ULException(getAppContext(), ErrorInfo.BADDATARRAY);
        }

        if (data.length < nChans) {
            throw new ULException(getAppContext(), ErrorInfo.BADDATARRAYSIZE);
        }
        
        byte cmd = CMD_TIN;
        int units_sel = 0, get_new_data = 0;
        ByteBuffer rBuf = DaqDevice.createByteBuffer(nChans * 4);
        ByteBuffer cjcBuf = null;

        ErrorInfo errInfo;

        if (cjc) {
            cmd = CMD_CJC;

            lowChan = lowChan - CJC0;
            highChan = highChan - CJC0;

            // The cold-junction command returns both sensors as two floats, and only the requested
            // slice is copied. For 129..129 the range is rebased to 1..1, so only the float at
            // byte offset 4 is kept.
            cjcBuf = DaqDevice.createByteBuffer(8);

            errInfo = daqDev().tcpQuery(cmd, null, cjcBuf, null);

            // each cjc value is a 4-byte float
            for (int chan_index = 0; chan_index < nChans; chan_index++) {
                rBuf.putFloat(cjcBuf.getFloat((chan_index + lowChan) * 4));
            }
            
        } else {

            // Bit i selects channel i, so channels 2..5 give mask 0x3C; eight channels fit the
            // single byte sent below.
            int chan_mask = 0;
            for (int i = lowChan; i <= highChan; i++) {
                chan_mask |= (1 << i);

            }
            // Unit selector for the device: 1 for VOLTS, 2 for NOSCALE, 0 for every other scale;
            // the reply still passes through convertTemp with the same units.
            if (units == TempScale.VOLTS) {
                units_sel = 1;
            } else if (units == TempScale.NOSCALE) {
                units_sel = 2;
            }

            if (opts.contains(TempOption.WAITFORNEWDATA)) {
                get_new_data = 1;
            }

            // Request payload is three bytes in this order: channel mask, unit selector, wait
            // flag.
            ByteBuffer info = DaqDevice.createByteBuffer(3);

            info.put((byte) chan_mask);
            info.put((byte) units_sel);
            info.put((byte) get_new_data);

            // info, contains chan_mask, units_sel and get_new_data
            // rbuf, buffer to read temp data into
            // no second buffer
            errInfo = daqDev().tcpQuery(cmd, info, rBuf, null);

        }

        // response from DaqDevice.tcpQuery
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
        // Resets the position so reading starts at the first channel's float; in the cold-junction
        // path the relative puts above left it at the end.
        rBuf.rewind();

        // response protocol detail
        for (int chan = lowChan; chan <= highChan; chan++) {
            double fVal = rBuf.getFloat();
            // Each float is truncated to int to detect sentinels. -6666 stays -6666.0, -9999
            // becomes -11111.0, -8888 raises OPENCONNECTION and -9000 raises NOTREADY, while other
            // values go through convertTemp. Because of truncation, -6666.4 also matches the first
            // case, and an exception can leave earlier slots already filled.
            switch ((int) fVal) {
                case -6666:
                    fVal = -6666.0;
                    break;

                case -8888:
                    throw new ULException(getAppContext(), ErrorInfo.OPENCONNECTION);

                case -9000:
                    throw new ULException(getAppContext(), ErrorInfo.NOTREADY);

                case -9999:
                    fVal = -11111.0;
                    break;

                default:
                    fVal = convertTemp(fVal, units);
                    break;
            }
            // Results fill data from index 0 whatever the starting channel.
            data[chan - lowChan] = fVal;
        }
    }
    
    /**
     * Every channel from 0 to 7 accepts each listed type, including Disabled.
     */
    void addSupportedTcTypes() {
        addTcType(0, 7, TcType.Disabled);
        addTcType(0, 7, TcType.J);
        addTcType(0, 7, TcType.K);
        addTcType(0, 7, TcType.T);
        addTcType(0, 7, TcType.E);
        addTcType(0, 7, TcType.R);
        addTcType(0, 7, TcType.S);
        addTcType(0, 7, TcType.B);
        addTcType(0, 7, TcType.N);
    }
    
    /**
     * Codes 0 to 8 are the byte values stored in the device's per-channel type array;
     * convertTcCodeToTcType is the exact inverse.
     */
    int convertTcTypeToTcCode(TcType tcType) throws ULException {
        
        int tcCode;
        
        switch (tcType) {
            case Disabled:  tcCode = 0x0; break;
            case J:         tcCode = 0x1; break;
            case K:         tcCode = 0x2; break;
            case T:         tcCode = 0x3; break;
            case E:         tcCode = 0x4; break;
            case R:         tcCode = 0x5; break;
            case S:         tcCode = 0x6; break;
            case B:         tcCode = 0x7; break;
            case N:         tcCode = 0x8; break;
            default:
                throw new ULException(getAppContext(), ErrorInfo.BADTCTYPE);
        }

        return tcCode;
    }
    
    /**
     * Any code outside 0 to 8, including negative values from a sign-extended byte, raises
     * BADTCTYPE.
     */
    TcType convertTcCodeToTcType(int tcCode) throws ULException {
        
        TcType tcType;

        switch (tcCode) {
            case 0x0:   tcType = TcType.Disabled; break;
            case 0x1:   tcType = TcType.J; break;
            case 0x2:   tcType = TcType.K; break;
            case 0x3:   tcType = TcType.T; break;
            case 0x4:   tcType = TcType.E; break;
            case 0x5:   tcType = TcType.R; break;
            case 0x6:   tcType = TcType.S; break;
            case 0x7:   tcType = TcType.B; break;
            case 0x8:   tcType = TcType.N; break;
            default:
                throw new ULException(getAppContext(), ErrorInfo.BADTCTYPE);
        }

        return tcType;
    }
    
    @Override
    AiChanType getChanType(int chan) throws ULException {
        if (chan < 0 || chan >= getTotalNumChans()) {
            throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
        }
        
        ChanInfo chanInfo = getInfo().getChanInfo(chan);
        EnumSet<AiChanType> allSupportedChanTypes = chanInfo.getChanTypes();
        
        // Returns the first element of the channel's supported-type set; the constructor gives
        // every channel only TC.
        return (AiChanType) allSupportedChanTypes.toArray()[0];
    }

    @Override
    void setChanTcType(int channel, TcType tcType) throws ULException {
        
        if (channel < 0 || channel >= getTotalNumChans()) {
            throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
        }
        
        // Converting first makes an unsupported type fail before any device traffic.
        byte tcCode = (byte) convertTcTypeToTcCode(tcType);
        
        // Query current TC array
        ByteBuffer buf = DaqDevice.createByteBuffer(8);
        // Read-modify-write: the whole eight-byte type array is read, one entry is replaced by
        // absolute index, and the full array is sent back, so the other channels keep their types.
        ErrorInfo errInfo = daqDev().tcpQuery(CMD_TIN_CONFIG_R, null, buf, null);

        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
        
        // put new tcCode in array
        buf.put(channel, tcCode);
        
        // send new tc array back
        errInfo = daqDev().tcpQuery(CMD_TIN_CONFIG_W, buf, null, null);

        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
    }

    @Override
    TcType getChanTcType(int channel) throws ULException {
        if (channel < 0 || channel >= getTotalNumChans()) {
            throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
        }
        
        ByteBuffer buf = DaqDevice.createByteBuffer(8);
        
        ErrorInfo errInfo = daqDev().tcpQuery(CMD_TIN_CONFIG_R, null, buf, null);
        
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
        
        // The byte at the channel's index is the type code; it is sign-extended, so raw values
        // above 127 reach the BADTCTYPE default.
        int tcCode = buf.get(channel);
        return convertTcCodeToTcType(tcCode);
    }
    
    @Override
    CalCoef getRawCalCoef(int channel, AiChanMode chanMode, Range range, AiUnit unit) throws ULException {

        // This subsystem offers no raw calibration coefficients, so the call always fails with
        // BADDEVICETYPE.
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    @Override
    CalTableType getCalTableType() throws ULException {
        CalTableType calTableType = CalTableType.FACTORY;
        byte measureType = readMeasureType();
        
        // Bit clear gives FACTORY and bit set gives FIELD.
        if (( measureType & CAL_TABLE_BITMASK) == CAL_TABLE_BITMASK) {
            calTableType = CalTableType.FIELD;
        }
        
        return calTableType;
    }

    @Override
    void setCalTableType(CalTableType calTableType) throws ULException {
        byte bitVal = 0;
        byte measureType = readMeasureType();
        
        if (calTableType == CalTableType.FIELD) {
            bitVal = CAL_TABLE_BITMASK;
        }
        
        // Clearing and then OR-ing changes only this bit and keeps the open-detection bit as read;
        // for example, 0x01 with FIELD becomes 0x03.
        measureType &= (byte) ~CAL_TABLE_BITMASK;
        measureType |= bitVal;
        
        writeMeasureType(measureType);
    }

    @Override
    void enableOpenTcDetection(boolean detectOpenTc) throws ULException {
        byte bitVal = 0;
        byte measureType = readMeasureType();
        
        // The bit is inverted: set means detection is disabled, so passing false writes a 1.
        if (!detectOpenTc) {
            bitVal = OTD_BITMASK;
        }
        
        measureType &= (byte) ~OTD_BITMASK;
        measureType |= bitVal;
        
        writeMeasureType(measureType);
    }

    @Override
    boolean isOpenTcDetectionEnabled() throws ULException {
        // Mirrors the inverted bit, so a clear bit reports detection as enabled.
        boolean detectOpenTc = true;
        byte measureType = readMeasureType();
        
        if ((measureType & OTD_BITMASK) == OTD_BITMASK) {
            detectOpenTc = false;
        }
        
        return detectOpenTc;
    }
    
    byte readMeasureType() throws ULException {
        
        ByteBuffer buf = DaqDevice.createByteBuffer(1);
        
        ErrorInfo errInfo = daqDev().tcpQuery(CMD_MEASURE_CONFIG_R, null, buf, null);
        
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
        
        // Rewinds so get reads byte 0 whatever position the query left.
        buf.rewind();
        
        return buf.get();
    }
    
    /**
     * Writes the whole byte, so callers pass a value derived from readMeasureType to preserve the
     * bit they are not changing.
     */
    void writeMeasureType(byte type) throws ULException {
        
        ByteBuffer buf = DaqDevice.createByteBuffer(1);

        buf.put(type);
        
        ErrorInfo errInfo = daqDev().tcpQuery(CMD_MEASURE_CONFIG_W, buf, null, null);
        
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
    }

    @Override
    Date getCalDate() throws ULException {
        // The date belongs to whichever table the measure-config byte currently selects, which
        // costs an extra query before the date request.
        CalTableType calTable = getCalTableType();
        ByteBuffer calDateBuffer = ByteBuffer.allocate(6);
        byte cmd = CMD_FAC_CAL_DATE_R;

        if (calTable == CalTableType.FIELD) {
            cmd = CMD_FIELD_CAL_DATE_R;
        }

        // send cmd to get cal date
        ErrorInfo errInfo = daqDev().tcpQuery(cmd, null, calDateBuffer, null);
        calDateBuffer.rewind();
        
        if (errInfo != ErrorInfo.NOERROR) {
            throw new ULException(getAppContext(), errInfo);
        }
        
        // add 100 to get years since 1900, for java.util.Date
        int year = calDateBuffer.get() & 0xff;  // mask sign extended value
        
        int month = calDateBuffer.get();
        int day = calDateBuffer.get();
        int hours = calDateBuffer.get();
        int minutes = calDateBuffer.get();
        int seconds = calDateBuffer.get();
        
        // The year byte is an offset from 2000 and is masked to 0..255 before validation; month
        // and day arrive 1-based from the device.
        if (!Utility.isCalDateValid(year + 2000, month, day, hours, minutes, seconds)) {
            throw new ULException(getAppContext(), ErrorInfo.BADCALDATE);
        }
        
        // Date counts years from 1900 and months from 0, so the year byte gets 100 added and the
        // month loses 1; for example, month byte 1 becomes Date month 0, January.
        return new Date(year + 100, month - 1, day, hours, minutes, seconds);
    }
}
