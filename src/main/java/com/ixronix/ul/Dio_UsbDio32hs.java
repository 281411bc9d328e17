/*
 * Drives the digital I/O of a USB device with two 16-bit ports, AUXPORT0 and AUXPORT1, by sending
 * vendor commands through daqDev(). Single-value reads and writes move both ports in one 4-byte
 * buffer, with port N at byte offset N*2, and the bit-level helpers reduce to those port
 * transfers. Hardware-paced scans in either direction send the trigger setup, clear the FIFO,
 * prepare the shared transfer object and then send a start command carrying a packed configuration
 * block. The trigger chosen by setTrigger is held in fields and sent only when a scan with
 * EXTTRIGGER starts, so setTrigger must be called before that scan. Stopping cancels status
 * polling, halts the transfers and drains pending requests before the base class finishes the
 * stop.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.EnumSet;

/**
 * Extends the generic USB digital module: the constructor records this device's limits, and the
 * overridden methods supply its command sequences for port, bit and scan operations.
 */
class Dio_UsbDio32hs extends Dio_UsbModule {
    /**
     * Log tag used by the input stop and bulk flush paths for their pending-request messages.
     */
    private static final String TAG = "UL->" + Dio_UsbDio32hs.class.getSimpleName();
    //********************************************
    // Constants
    //********************************************
    /** FIFO size on bulk endpoints for IN and OUT scans
     */
    private static final int FIFO_SIZE = 8192;

    /** Max pacer period (4294967295).
     */
    private static final long MAX_PACER_PERIOD = 0xffffffffL;

    /** Bitmask to be ANDed with status bits to test for OVERRUN.
     */
    private static final int OVERRUN_BITMASK = 0x04;
    /** Bitmask to be ANDed with status bits to test for SCANRUNNING.
     */
    private static final int SCANRUNNING_BITMASK = 0x02;
    /** Bitmask to be ANDed with status bits to test for UNDERRUN.
     */
    private static final int UNDERRUN_BITMASK = 0x10;
    /** Bitmask to be ANDed with status bits to test for OUTPUTACTIVE.
     */
    private static final int OUTPUTACTIVE_BITMASK = 0x08;
    /** Bitmask to be ANDed with status bits to test for OUTPUTDONE.
     */
    private static final int OUTPUTDONE_BITMASK = 0x40;

    //********************************************
    // Commands
    //********************************************
    /** Command for configuring the port tristate (direction).
     */
    private static final byte CMD_DTRISTATE = 0x00;
    /** Command for reading the digital port values.
     */
    private static final byte CMD_DPORT = 0x01;
    /** Command for digital latch
     */
    private static final byte CMD_DLATCH = 0x02;
    /** Command for digital input scan start.
     */
    private static final byte CMD_DIN_SCAN_START = 0x20;
    /** Command for digital input scan stop.
     */
    private static final byte CMD_DIN_SCAN_STOP = 0x21;
    /** Command for digital input FIFO clear.
     */
    private static final byte CMD_DIN_SCAN_CLEARFIFO = 0x22;
    /** Command for bulk IN endpoint flush.
     */
    private static final byte CMD_DIN_SCAN_BULK_FLUSH = 0x23;
    /** Command for digital OUT scan start.
     */
    private static final byte CMD_DOUT_SCAN_START = 0x24;
    /** Command for digital OUT scan stop.
     */
    private static final byte CMD_DOUT_SCAN_STOP = 0x25;
    /** Command for digital OUT FIFO clear.
     */
    private static final byte CMD_DOUT_SCAN_CLEARFIFO = 0x26;
    /** Command for trigger configuration.
     */
    private static final byte CMD_TRIG_CONFIG = 0x43;
    /** Command for pattern trigger configuration.
     */
    private static final byte CMD_PATTERN_TRIG_CONFIG = 0x44;


    //********************************************
    // Fields
    //********************************************
    /** Trigger configuration.
     */
    private byte mTrigCfg = 0;
    /** Pattern Trigger configuration.
     * Bytes 0-1 are pattern.
     * Bytes 2-3 are mask.
     * Byte 4 is port and type.
     */
    private ByteBuffer mPatternTrigCfg;
    /** True if pattern trigger enabled.
     */
    private boolean mPatternTrig = false;
    /** Number of samples acquired per trigger in retrigger mode.
     * Zero or less means the scan's sample count is used.
     */
    protected int mRetrigCount = 0;

    //********************************************
    // Constructor
    //********************************************
    /** Constructor for Dio_UsbDio32Hs.
     *
     * @param daqDev  The DaqDevice that contains this DioModule
     */
    Dio_UsbDio32hs(UsbDaqDevice daqDev) {
        // Capabilities are recorded through base-class setters, and the scan and trigger code
        // below reads several of them back, such as sample size, transfer mode and trigger types.
        super(daqDev);

        hasPacer(true);
        // Port numbers 0 and 1 become byte offsets 0 and 2 in the 4-byte data buffers used by the
        // single-value methods below.
        setNumPorts(2);                 //2 16-bit ports
        setPortType(0, DigitalPortType.AUXPORT0);
        setPortIOType(0, DigitalPortIOType.BITIO);
        setPortNumBits(0, 16);
        setPortType(1, DigitalPortType.AUXPORT1);
        setPortIOType(1, DigitalPortIOType.BITIO);
        setPortNumBits(1, 16);

        // The slowest pacer rate is one sample per longest 32-bit period count, so the clock
        // frequency divided by that maximum becomes the minimum rate for both directions.
        double minRate = daqDev().getClockFreq() / MAX_PACER_PERIOD;

        EnumSet<DioScanOption> dioScanOptions = EnumSet.of(
                DioScanOption.DEFAULTIO,
                DioScanOption.CONTINUOUS,
                DioScanOption.EXTTRIGGER,
                DioScanOption.EXTCLOCK,
                DioScanOption.BLOCKIO,
                DioScanOption.SINGLEIO,
                DioScanOption.RETRIGGER
        );
        // Input and output share one option set; which options a scan passes decides the trigger,
        // clock, transfer-mode and retrigger fields of its configuration block.
        setScanOptions(ScanDirection.INPUT, dioScanOptions);
        setScanOptions(ScanDirection.OUTPUT, dioScanOptions);

        setMinScanRate(ScanDirection.INPUT, minRate);
        setMinScanRate(ScanDirection.OUTPUT, minRate);
        // Scan rate and throughput are capped at 8e6 in both directions.
        setMaxScanRate(ScanDirection.INPUT, 8e6);
        setMaxScanRate(ScanDirection.OUTPUT, 8e6);
        setMaxThroughput(ScanDirection.INPUT, 8e6);
        setMaxThroughput(ScanDirection.OUTPUT, 8e6);
        setMaxBurstRate(0);
        setMaxBurstThroughput(0);
        // Each direction gets the FIFO_SIZE depth of 8192.
        setFifoSize(ScanDirection.INPUT, FIFO_SIZE);
        setFifoSize(ScanDirection.OUTPUT, FIFO_SIZE);
        // Edge and level types end up as a one-byte code in mTrigCfg, while the four pattern types
        // produce a 5-byte pattern block instead.
        EnumSet<TriggerType> dioTrigTypes = EnumSet.of(
                TriggerType.TRIG_HIGH,
                TriggerType.TRIG_LOW,
                TriggerType.TRIG_POS_EDGE,
                TriggerType.TRIG_NEG_EDGE,
                TriggerType.TRIG_PATTERN_EQ,
                TriggerType.TRIG_PATTERN_NE,
                TriggerType.TRIG_PATTERN_ABOVE,
                TriggerType.TRIG_PATTERN_BELOW
        );
        // setTrigger validates against the INPUT list only, and the same set is registered for
        // OUTPUT, so both directions accept the same types.
        setTriggerTypes(ScanDirection.INPUT, dioTrigTypes);
        setTriggerTypes(ScanDirection.OUTPUT, dioTrigTypes);

        // Each sample is 2 bytes because each port is 16 bits wide; this size is handed to the
        // transfer objects when a scan starts.
        setSampleSize(2);                       //16 bit ports;
        // The five status masks are passed to the base class here and are not tested anywhere else
        // in this file.
        setOverrunBitMask(OVERRUN_BITMASK);
        setScanRunningBitMask(SCANRUNNING_BITMASK);
        setUnderrunBitMask(UNDERRUN_BITMASK);
        setOutputActiveBitMask(OUTPUTACTIVE_BITMASK);
        setOutputDoneBitMask(OUTPUTDONE_BITMASK);

        // Pre-allocates the 5-byte pattern trigger block; getPatternTrigConfig replaces it with a
        // filled buffer whenever a pattern trigger type is chosen.
        mPatternTrigCfg = DaqDevice.createByteBuffer(5);

    }

    //********************************************
    // Methods
    //********************************************
    @Override
    void initialize() {
        //1. Set ports to input
        try {
            // Both ports start as all inputs (tristate word 0xffff), and the stored directions are
            // updated to match.
            dConfigPort(DigitalPortType.AUXPORT0, DigitalDirection.INPUT);
            dConfigPort(DigitalPortType.AUXPORT1, DigitalDirection.INPUT);
            //2. Set trigger edge to POS EDGE
            setTrigger(TriggerType.TRIG_POS_EDGE, null, null, null, 0);

        } catch (ULException e) {
            // Failures are printed and swallowed, so initialize never throws; a failure in one
            // step skips the steps after it inside the try block.
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds each port's tristate word from the directions last recorded by dConfigPort and
     * dConfigBit and resends it to the device.
     */
    @Override
    void restore() {
        ErrorInfo info = ErrorInfo.NOERROR;

        //Re-apply the stored direction of each port
        int numPorts = getNumPorts();
        for(int portNum = 0; portNum < numPorts; portNum++) {
            int bitCount = getPortNumBits(portNum);
            DigitalPortType portType = getPortType(portNum);
            BitSet portDir = (BitSet) getPortDirection(portType).clone();
            // Flipping the low 16 bits turns the stored direction set into the tristate form in
            // which a set bit means input, the same conversion dConfigBit uses.
            portDir.flip(0, bitCount);
            int dir = (int)Utility.BitSetToNumber(portDir);
            // Each send result replaces the previous one and none is checked, so restore always
            // goes on to the next port.
            info = daqDev().send(CMD_DTRISTATE, dir, portNum, null, 0, 1000);
        }
    }

    @Override
    void dConfigPort(DigitalPortType portType,
                     DigitalDirection direction)
            throws ULException {

        ErrorInfo info = ErrorInfo.NOERROR;

        check_DConfigPort_Args(portType, direction);

        int portNum = getPortNum(portType);
        // The whole port changes at once: 0 makes all 16 bits outputs and 0xffff makes all 16 bits
        // inputs.
        int dir = (direction == DigitalDirection.OUTPUT) ? 0 : 0xffff;
        info = daqDev().send(CMD_DTRISTATE,
                dir,
                portNum,
                null,
                0,
                1000);
        if(info != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), info);

        // The stored direction is updated only after the device accepts the command, so a failed
        // send leaves it unchanged.
        setPortDirection(portType, direction);
    }

    @Override
    void dConfigBit(DigitalPortType portType,
                    int bitNum, 
                    DigitalDirection direction)
        throws ULException {

        ErrorInfo info = ErrorInfo.NOERROR;

        check_DConfigBit_Args(portType, bitNum, direction);

        int portNum = getPortNum(portType);
        int bitCount = getPortNumBits(portNum);
        //Tristate bits: set = input, clear = output
        BitSet portDir = (BitSet) getPortDirection(portType).clone();
        // Example: with every bit stored as input the flip gives 0xffff; making bit 3 an output
        // then clears it and sends 0xfff7, while the other 15 bits keep their stored directions.
        portDir.flip(0, bitCount);
        if(direction == DigitalDirection.OUTPUT)
            portDir.clear(bitNum);
        else
            portDir.set(bitNum);
        int dir = (int)Utility.BitSetToNumber(portDir);
        info = daqDev().send(CMD_DTRISTATE,
                dir,
                portNum,
                null,
                0,
                1000);

        if(info != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), info);

        // As in dConfigPort, the stored bit direction changes only after a successful send.
        setBitDirection(portType, bitNum, direction);

    }

    @Override
    long dIn(DigitalPortType portType)
            throws ULException {

        ErrorInfo info = ErrorInfo.NOERROR;

        check_DIn_Args(portType);

        // portNum picks the 2-byte slot read at the end; masking with 0xffff undoes sign
        // extension, so a port reading 0x8001 returns 32769 rather than a negative number.
        int portNum = getPortNum(portType);

        // One 4-byte buffer covers both ports: bytes 0-1 hold port 0 and bytes 2-3 hold port 1.
        ByteBuffer diDataBuf = DaqDevice.createByteBuffer(4);

        // The query always reads both ports with value and index 0, and the requested port is
        // picked out of the reply afterwards.
        info = daqDev().query(CMD_DPORT,
                0,
                0,
                diDataBuf.array(),
                diDataBuf.capacity(), 1000);
        if(info != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), info);

        ((Buffer) diDataBuf).rewind();
        //Get the next 16-bits
        return diDataBuf.getShort(portNum*2) & 0xffff;

    }

    @Override
    void dOut(DigitalPortType portType,
              long dataValue)
            throws ULException {

        ErrorInfo info = ErrorInfo.NOERROR;

        check_DOut_Args(portType, dataValue);

        int portNum = getPortNum(portType);

        ByteBuffer doDataBuf = DaqDevice.createByteBuffer(4);
        ((Buffer) doDataBuf).rewind();
        // Only this port's slot is filled; the other slot is left as allocated, and portNum goes
        // out as the index argument together with the whole 4-byte buffer.
        doDataBuf.putShort(portNum*2, (short)(dataValue & 0xffff));

        info = daqDev().send(CMD_DLATCH,
                0,
                portNum,
                doDataBuf.array(),
                doDataBuf.capacity(),
                1000);

        if(info != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), info);

    }

    @Override
    long[] dInArray(DigitalPortType lowPortType,
                    DigitalPortType highPortType)
            throws ULException {

        ErrorInfo info = ErrorInfo.NOERROR;

        check_DInArray_Args(lowPortType, highPortType);

        int lowPortNum = getPortNum(lowPortType);
        int highPortNum = getPortNum(highPortType);
        // Counts ports inclusively: AUXPORT0 through AUXPORT1 gives 2, and one port alone gives 1.
        int portCount = highPortNum - lowPortNum + 1;

        long[] portValue = new long[portCount];
        ByteBuffer diDataBuf = DaqDevice.createByteBuffer(4);

        //Read from lowPort to highPort
        info = daqDev().query(CMD_DPORT,
                0,
                0,
                diDataBuf.array(),
                diDataBuf.capacity(), 1000);

        if(info != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), info);

        ((Buffer) diDataBuf).rewind();
        //Get all the 16-bit values lowPort to highport
        for(int i = 0; i < portCount; i++) {
            // Values come from consecutive 2-byte slots starting at the low port, each masked to
            // 0-65535, and all of them come from the same query reply.
            portValue[i] = diDataBuf.getShort((lowPortNum+i)*2) & 0xffff;
        }

        return portValue;

    }

    @Override
    void dOutArray(DigitalPortType lowPortType,
                   DigitalPortType highPortType,
                   long[] data)
            throws ULException {

        ErrorInfo info = ErrorInfo.NOERROR;

        check_DOutArray_Args(lowPortType, highPortType, data);
        int lowPortNum = getPortNum(lowPortType);
        int highPortNum = getPortNum(highPortType);
        int portCount = highPortNum - lowPortNum + 1;
        int portSelect = lowPortNum;
        // The index is the port number when one port is written and 2 when both are: AUXPORT1
        // alone sends index 1, while AUXPORT0 through AUXPORT1 sends index 2.
        if(portCount == 2) portSelect = 2;
        ByteBuffer doDataBuf = DaqDevice.createByteBuffer(4);
        ((Buffer) doDataBuf).rewind();
        //Put all 16-bit values from lowPort to highPort
        for(int i = 0; i < portCount; i++) {
            // data[i] lands in the slot of port lowPortNum+i, so data[0] always belongs to the low
            // port; only the low 16 bits of each value are kept.
            doDataBuf.putShort((lowPortNum+i)*2,
                    (short)(data[i] & 0xffff));
        }

        //Write from lowPort to highPort
        info = daqDev().send(CMD_DLATCH,
                0,
                portSelect,
                doDataBuf.array(),
                doDataBuf.capacity(), 1000);

        if(info != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), info);

    }

    @Override
    BitSet dBitSetIn(DigitalPortType portType) 
            throws ULException {
        
        check_DIn_Args(portType);
        
        int portNum = getPortNum(portType);
        int bitCount = getPortNumBits(portNum);
        
        // The port value from dIn is expanded into a BitSet spanning the port's 16 bits.
        return Utility.NumberToBitSet(dIn(portType), bitCount);

    }

    @Override
    void dBitSetOut(DigitalPortType portType, BitSet bitSet)
            throws ULException {
        
        check_DBitSetOut_Args(portType, bitSet);
        
        // The BitSet replaces the whole port, so every bit not set in it is written as 0.
        long portVal = Utility.BitSetToNumber(bitSet);
        
        dOut(portType, portVal);
    }

    @Override
    boolean dBitIn(DigitalPortType portType, int bitNum)
            throws ULException {
        
        check_DBitIn_Args(portType, bitNum);
        
        // A single bit is read by reading the whole port through dBitSetIn and testing one index.
        BitSet bitset = dBitSetIn(portType);

        return bitset.get(bitNum);

    }

    @Override
    void dBitOut(DigitalPortType portType, int bitNum, boolean bitValue) throws ULException {
        check_DBitOut_Args(portType, bitNum);

        ErrorInfo info = ErrorInfo.NOERROR;

        int portNum = getPortNum(portType);
        long bitVal = (bitValue) ? 1 : 0;

        ByteBuffer doDataBuf = DaqDevice.createByteBuffer(4);

        //Read the current output latch values
        info = daqDev().query(CMD_DLATCH,
                0,
                0,
                doDataBuf.array(),
                doDataBuf.capacity(), 1000);

        if(info != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), info);

        ((Buffer) doDataBuf).rewind();
        // Reading the output latch first makes this a read-modify-write, so the other 15 bits of
        // the port keep their current output values.
        long portValue = doDataBuf.getShort(portNum*2) & 0xffff;
        //AndMask and Or the bits to get the new bit value
        portValue =  portValue & ~(1 << bitNum) | bitVal << bitNum;

        ((Buffer) doDataBuf).rewind();
        // Example: latch 0x00F0, bitNum 2, bitValue true; clearing bit 2 leaves 0x00F0, OR-ing
        // 1<<2 gives 0x00F4, and that value is written back into this port's slot.
        doDataBuf.putShort(portNum*2, (short)(portValue & 0xffff));

        info = daqDev().send(CMD_DLATCH,
                0,
                portNum,
                doDataBuf.array(),
                doDataBuf.capacity(), 1000);

        if(info != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), info);

    }

    @Override
    double dInScan(DigitalPortType lowPort,
                   DigitalPortType highPort,
                   int samplesPerPort,
                   double rate,
                   EnumSet<DioScanOption> options,
                   long[][] data)
            throws ULException {

        ErrorInfo info = ErrorInfo.NOERROR;
        ScanDirection scanDirection = ScanDirection.INPUT;

        int lowPortNum = getPortNum(lowPort);
        int highPortNum = getPortNum(highPort);
        //Set transfer mode (block or single)
        setTransferMode(scanDirection, options, rate);
        //Number of ports to scan
        int portCount = (highPortNum - lowPortNum) + 1;
        // The transfer mode is set before this point because scanInConfigArray reads it to choose
        // the packet size.
        int stageSize = calcStageSize(scanDirection, rate, portCount, samplesPerPort);
        // Building the configuration block also runs calcPacerPeriod, which records the actual
        // scan rate returned at the end.
        ByteBuffer scanCfg = scanInConfigArray(lowPortNum, highPortNum, samplesPerPort, rate, options);

        LongRef pipeStatus = new LongRef();
        daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);

        // The trigger block is sent only for EXTTRIGGER scans, and it uses whatever setTrigger
        // last stored.
        if(options.contains(DioScanOption.EXTTRIGGER))
            info = setupTrigger();
        if(info != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), info);

        //Clear the input FIFO
        info = daqDev().send(CMD_DIN_SCAN_CLEARFIFO, 0, 0, null, 0, 1000);
        //Setup TransferStages, Submit them and then initiate a scan

        if(info == ErrorInfo.NOERROR) {
            // Resets the stored input error before the new transfers are set up.
            mTransferInErrInfo = ErrorInfo.NOERROR;
            // CONTINUOUS scans recycle the data buffer, which matches the scan count of zero
            // written into the configuration block.
            boolean recycle = options.contains(DioScanOption.CONTINUOUS);
            daqDev().mTransferIn.setScanInfo(portCount, samplesPerPort, getSampleSize(), recycle,
                    getTransferMode(scanDirection), data);

            // Transfers are initialized before the start command, and the start command carries
            // the whole configuration block up to its limit.
            daqDev().mTransferIn.initializeTransfers(stageSize);

            info = daqDev().send(CMD_DIN_SCAN_START,
                    0,
                    0,
                    scanCfg.array(),
                    scanCfg.limit(),
                    1000);
        }

        // Any failure after the trigger step tears the scan down with stopBackground before
        // throwing; if that stop throws, its exception reaches the caller instead of this one.
        if(info != ErrorInfo.NOERROR) {
            //Stop, clear FIFO and throw exception
            stopBackground(scanDirection);
            throw new ULException(getAppContext(),info);
        }
        else {
            // The scan state is set to 1 and the status timer is started only after the start
            // command succeeds.
            setScanState(scanDirection, 1);
            startStatusTimer(scanDirection);
            return actualScanRate(scanDirection);
        }

    }

    /**
     * Packs the 15-byte input scan block: byte 0 port map, bytes 1-4 scan count, bytes 5-8
     * retrigger count, bytes 9-12 pacer period, byte 13 packet size and byte 14 option code.
     */
    ByteBuffer scanInConfigArray(int lowPortNum, int highPortNum, int numPoints, double rate, EnumSet<DioScanOption> options) {

        //Create ByteBuffer of sufficient size to hold input values
        ByteBuffer scanCfg = DaqDevice.createByteBuffer(15);

        //Convert lowPort and highPort to a port bit mask
        int portCount = (highPortNum - lowPortNum) + 1;
        // The port map sets bit 0 for port 0 and bit 1 for port 1: port 0 alone gives 1, port 1
        // alone gives 2, and ports 0 through 1 give 1|2 = 3.
        byte channel_map = (byte)((lowPortNum+1) | (highPortNum+1));

        //Set transfer direction
        ScanDirection scanDirection = ScanDirection.INPUT;
        int scanCount = numPoints;
        // In BLOCKIO mode this is the number of 2-byte samples per bulk packet minus one, so a
        // 512-byte packet gives 255; otherwise it is the port count minus one, 0 or 1. The byte
        // cast keeps the low 8 bits, so 255 is stored as 0xFF.
        byte packetSize = (byte)((getTransferMode(scanDirection) == TransferMode.BLOCKIO) ? ((daqDev().getBulkInEndpoint().getMaxPacketSize() / 2) - 1) : portCount - 1);

        long period = calcPacerPeriod(scanDirection, rate, options);

        byte optionCode = getOptionsCode(options);
        // The retrigger count is 0 without RETRIGGER and the sample count when none is set; a
        // finite scan caps it at the sample count (5000 with 1000 samples gives 1000), while a
        // continuous scan uses mRetrigCount unchanged.
        int retrigCount = 0;
        if((options.contains(DioScanOption.RETRIGGER))) {
            //Check if retriggerCount specified
            if(mRetrigCount <= 0)
                retrigCount = numPoints;
            else if(!options.contains(DioScanOption.CONTINUOUS))
                retrigCount = ((mRetrigCount) > numPoints) ? numPoints : mRetrigCount;
            else
                retrigCount = mRetrigCount;
        }

        //Continuous scans use a scan count of zero
        if(options.contains(DioScanOption.CONTINUOUS)) scanCount = 0;

        // This relative put writes byte 0; the other fields use absolute offsets, so the position
        // moving to 1 does not affect them.
        scanCfg.put(channel_map);
        scanCfg.putInt(1, scanCount);
        scanCfg.putInt(5, retrigCount);
        // The period fits in 32 bits; the int cast keeps all 32 bits, so 0xFFFFFFFF is written as
        // -1 with the same bit pattern.
        scanCfg.putInt(9, (int)period);
        scanCfg.put(13, packetSize);
        scanCfg.put(14, optionCode);

        return scanCfg;

    }

    /**
     * Option code bits: 1 for an edge or level trigger, 2 for a pattern trigger, plus 4 for
     * retrigger. EXTTRIGGER with a pattern and RETRIGGER gives 6, and no trigger option gives 0.
     */
    byte getOptionsCode(EnumSet<DioScanOption> options) {
        byte optcode = 0;
        if (options.contains(DioScanOption.RETRIGGER) || options.contains
                (DioScanOption.EXTTRIGGER)) {
            if (mPatternTrig) optcode = 2;
            else optcode = 1;
            if (options.contains(DioScanOption.RETRIGGER)) {
                optcode |= 4;   //Bit 2 flags retrigger mode
            }
        }
        return optcode;
    }

    long calcPacerPeriod(ScanDirection scanDirection, double rate, EnumSet<DioScanOption> options) {

        long period;

        if (!options.contains(DioScanOption.EXTCLOCK)) {
            double clockFreq = daqDev().getClockFreq();

            // The period is clock/rate rounded to nearest, minus one, since the actual rate below
            // is clock/(1+period). Example: a rate of clock/4 gives 4.5, truncated to 4, so the
            // period is 3 and the actual rate is clock/4; a rate above the clock rounds to 1 or 0
            // and ends at period 0.
            period = (long) (clockFreq / rate + 0.5);
            period = (period - 1 < 0) ? 0 : period - 1;

            //Clamp period to the maximum
            if (period > MAX_PACER_PERIOD) period = MAX_PACER_PERIOD;

            // The rate the device will really run at is recorded here, and the scan methods return
            // it.
            double actualrate = clockFreq / (1 + period);
            //Set the actual scan rate
            setActualScanRate(scanDirection, actualrate);
        } else {
            // With an external clock no period is used, and the requested rate is recorded as the
            // actual rate.
            period = 0;
            setActualScanRate(scanDirection, rate);
        }

        return period;
    }

    @Override
    void setTrigger(TriggerType type, DigitalPortType trigPortType, BitSet pattern, BitSet mask,
                    long retriggerCount) throws ULException {

        // Trigger types are checked against the INPUT list, even when the trigger is later used by
        // an output scan.
        if(!getTriggerTypes(ScanDirection.INPUT).contains(type))
            throw new ULException(getAppContext(), ErrorInfo.BADOPTION);

        // Cleared first so that choosing an edge or level type after a pattern type switches
        // setupTrigger back to the one-byte command.
        mPatternTrig = false;
        // Codes: TRIG_LOW 0, TRIG_NEG_EDGE 1, TRIG_HIGH 2, TRIG_POS_EDGE 3.
        if(type == TriggerType.TRIG_HIGH) mTrigCfg = 2;
        else if(type == TriggerType.TRIG_LOW) mTrigCfg = 0;
        else if(type == TriggerType.TRIG_POS_EDGE) mTrigCfg = 3;
        else if(type == TriggerType.TRIG_NEG_EDGE) mTrigCfg = 1;
        else {
            // If pattern validation throws, mPatternTrig stays false and the earlier mTrigCfg is
            // kept.
            mPatternTrigCfg = getPatternTrigConfig(type, trigPortType, pattern, mask);
            mPatternTrig = true;
        }

        //Setup retrigger count
        if(retriggerCount > Integer.MAX_VALUE) {
            // This check comes after the trigger fields are written, so an oversized count throws
            // with the new trigger already stored.
            throw new ULException(getAppContext(), ErrorInfo.BADCOUNT);
        }

        // Zero and negative counts are accepted and make the scan use its own sample count as the
        // retrigger count.
        mRetrigCount = (int) retriggerCount;
    }

    /**
     * Builds the 5-byte pattern block: pattern in bytes 0-1, mask in bytes 2-3 and the option byte
     * in byte 4.
     */
    ByteBuffer getPatternTrigConfig(
            TriggerType type, DigitalPortType trigPortType, BitSet pattern, BitSet mask)
            throws ULException {
        if(!isPortSupported(trigPortType))
            throw new ULException(getAppContext(), ErrorInfo.BADPORTTYPE);
        int portNum = getPortNum(trigPortType);
        int bitCount = getPortNumBits(portNum);

        // BitSet.length() is the highest set bit plus one, so a set bit at index 16 or above is
        // rejected, while an empty pattern passes.
        if(pattern == null || pattern.length() > bitCount)
            throw new ULException(getAppContext(), ErrorInfo.BADPATTERN);

        if(mask == null || mask.length() > bitCount)
            throw new ULException(getAppContext(), ErrorInfo.BADMASK);

        //Get trigger configuration byte from port number and pattern type
        byte patternTrigPort = (byte)portNum;
        byte patternTrigType;

        switch (type) {
            case TRIG_PATTERN_EQ:
                patternTrigType = 0;
                break;
            case TRIG_PATTERN_NE:
                patternTrigType = 1;
                break;
            case TRIG_PATTERN_ABOVE:
                patternTrigType = 2;
                break;
            case TRIG_PATTERN_BELOW:
                patternTrigType = 3;
                break;
            default:
                throw new ULException(getAppContext(), ErrorInfo.BADTRIGTYPE);
        }

        // The port number fills bit 0 and the pattern type fills bits 1-2: AUXPORT1 with
        // TRIG_PATTERN_ABOVE gives 1 | (2<<1) = 5.
        byte options = (byte)(patternTrigPort | (patternTrigType << 1));

        //Convert pattern and mask bitsets to 16 bit values and write to ByteBuffer
        ByteBuffer trigCfg = DaqDevice.createByteBuffer(5);
        short p = (short)Utility.BitSetToNumber(pattern);
        short m = (short)Utility.BitSetToNumber(mask);

        // Relative puts fill bytes 0 through 4 in order, each value truncated to 16 bits first.
        trigCfg.putShort(p);
        trigCfg.putShort(m);
        trigCfg.put(options);

        return trigCfg;
    }

    /**
     * Sends the trigger last chosen by setTrigger, either the 5-byte pattern block or the one-byte
     * mTrigCfg code, and returns the device result for the scan method to check.
     */
    ErrorInfo setupTrigger() {
        ErrorInfo info = ErrorInfo.NOERROR;

        if(mPatternTrig) {
            info = daqDev().send(CMD_PATTERN_TRIG_CONFIG, 0, 0, mPatternTrigCfg.array(),
                    mPatternTrigCfg.limit(), 1000);
        }
        else {
            byte[] cfg = {mTrigCfg};
            info = daqDev().send(CMD_TRIG_CONFIG, 0, 0, cfg, cfg.length, 1000);
        }
        return  info;
    }


    @Override
    void stopBackground(ScanDirection scanDirection) throws ULException {
        // Any direction other than INPUT is treated as output.
        if(scanDirection == ScanDirection.INPUT) stopDInScanBackground();
        else stopDOutScanBackground();
    }

    void stopDInScanBackground() throws ULException {

        //Stop polling the device for status
        if (mStatusTimerIn != null) mStatusTimerIn.cancel();

        // IN transfers are stopped before the device stop command is sent.
        daqDev().mTransferIn.stopTransfer();

        ErrorInfo info = ErrorInfo.NOERROR;
        //Tell device to stop the scan
        info = daqDev().send(CMD_DIN_SCAN_STOP, 0, 0, null, 0, 1000);

        try {
            // The 50 ms pause comes before the pending count is read, so requests that complete in
            // the meantime are not flushed; an interruption is only printed, and the stop goes on.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //If requests are still pending then flush bulk endpoint
        int numOFRequestsPending = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "NumOfRequestPending = " + numOFRequestsPending);
        // A bulk flush is sent only when requests remain, and its result replaces the stop
        // command's result.
        if(numOFRequestsPending > 0)
            info = dInBulkFlush();

        //Finish stopping in the base class
        super.stopBackground(ScanDirection.INPUT);

        // The base-class stop has already run, so cleanup completes even when a device command
        // failed.
        if(info != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), info);

    }

    void stopDOutScanBackground() throws ULException {

        ErrorInfo info = ErrorInfo.NOERROR;

        //Stop polling the device for status
        if (mStatusTimerOut != null) mStatusTimerOut.cancel();

        //Disable resubmission in any case
        //Call this before sending command in case one of the requests times out
        //and ends up being resubmitted
        daqDev().mTransferOut.stopResubmitingRequests();

        // Status polling and resubmission are already stopped when the stop command goes out.
        info = daqDev().send(CMD_DOUT_SCAN_STOP, 0, 0, null, 0, 1000);

        ULLog.d("-----", "NumOfOutRequestPending = " + daqDev().mTransferOut.getNumberOfRequestsPending());
        if(daqDev().mTransferOut.getNumberOfRequestsPending() > 0) {
            // While OUT requests are pending, the FIFO is cleared again every 1 ms; the loop ends
            // when none remain or when a command fails, and it is skipped entirely if the stop
            // command failed.
            while (daqDev().mTransferOut.getNumberOfRequestsPending() > 0 && info == ErrorInfo.NOERROR) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ULLog.d("#-----", "NumOfOutRequestPending = " + daqDev().mTransferOut.getNumberOfRequestsPending());
                //Clear FIFO
                //(We can call this with requests pending)
                info = daqDev().send(CMD_DOUT_SCAN_CLEARFIFO, 0, 0, null, 0, 1000);
            }
        }

        // Base cleanup always runs, and the last failing command's error is thrown after it.
        super.stopBackground(ScanDirection.OUTPUT);

        if(info != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), info);
    }

    ErrorInfo dInBulkFlush() {
        ULLog.d(TAG, "dInBulkFlush<-----");
        //Disable resubmission in any case
        //Call this before sending command in case one of the requests times out
        //and ends up being resubmitted
        daqDev().mTransferIn.stopResubmission();

        ErrorInfo info = ErrorInfo.NOERROR;
        int numRequests = daqDev().mTransferIn.getNumberOfRequestsPending();
        ULLog.d(TAG, "Num Requests pending:" + numRequests);
        // The number of pending requests goes out as the command's value argument.
        info = daqDev().send(CMD_DIN_SCAN_BULK_FLUSH, numRequests, 0, null, 0, 1000);

        // The loop yields the thread until every pending request has completed, even if the flush
        // command failed; it has no other exit.
        while(daqDev().mTransferIn.getNumberOfRequestsPending() > 0) {
            Thread.yield();
        }

        ULLog.d(TAG, "dInBulkFlush----->");
        return info;
    }

    @Override
    public double dOutScan(DigitalPortType lowPort,
                           DigitalPortType highPort,
                           int samplesPerPort,
                           double rate,
                           EnumSet<DioScanOption> options,
                           long[][] data)
            throws ULException {
        ErrorInfo info = ErrorInfo.NOERROR;
        ScanDirection scanDirection = ScanDirection.OUTPUT;

        int lowPortNum = getPortNum(lowPort);
        int highPortNum = getPortNum(highPort);
        //Set transfer mode (block or single)
        setTransferMode(scanDirection, options, rate);
        //Number of ports to scan
        int portCount = (highPortNum - lowPortNum) + 1;
        // The transfer mode is set before the stage size and configuration block are computed, as
        // in dInScan.
        int stageSize = calcStageSize(scanDirection, rate, portCount, samplesPerPort);
        ByteBuffer scanCfg = scanOutConfigArray(lowPortNum, highPortNum, samplesPerPort, rate, options);

        // As for input, the trigger is sent only for EXTTRIGGER scans, using the stored setTrigger
        // choice.
        if(options.contains(DioScanOption.EXTTRIGGER))
            info = setupTrigger();
        if(info != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), info);

        //Clear the output FIFO
        info = daqDev().send(CMD_DOUT_SCAN_CLEARFIFO, 0, 0, null, 0, 1000);
        //Setup TransferStages, Submit them and then initiate a scan
        if(info == ErrorInfo.NOERROR) {
            mTransferOutErrInfo = ErrorInfo.NOERROR;
            boolean recycle = options.contains(DioScanOption.CONTINUOUS);
            // Unlike the input side, the output transfer gets no transfer mode, and data supplies
            // the samples to be sent.
            daqDev().mTransferOut.setScanInfo(portCount, samplesPerPort, getSampleSize(), recycle, data);
            daqDev().mTransferOut.initializeTransfers(stageSize);

            info = daqDev().send(CMD_DOUT_SCAN_START,
                    0,
                    0,
                    scanCfg.array(),
                    scanCfg.limit(),
                    1000);
        }

        // Same failure teardown as dInScan: stop first, then throw the start error.
        if(info != ErrorInfo.NOERROR) {
            //Stop, clear FIFO and throw exception
            stopBackground(scanDirection);
            throw new ULException(getAppContext(),info);
        }
        else {
            setScanState(scanDirection, 1);
            startStatusTimer(scanDirection);
            return actualScanRate(scanDirection);
        }
    }

    /**
     * Packs the 14-byte output block: byte 0 port map, bytes 1-4 scan count, bytes 5-8 retrigger
     * count, bytes 9-12 pacer period and byte 13 option code, with no packet-size byte.
     */
    ByteBuffer scanOutConfigArray(int lowPortNum, int highPortNum, int numPoints, double rate, EnumSet<DioScanOption> options) {

        //Create ByteBuffer of sufficient size to hold output values
        ByteBuffer scanCfg = DaqDevice.createByteBuffer(14);

        //Convert lowPort and highPort to a port bit mask
        byte channel_map = (byte)((lowPortNum+1) | (highPortNum+1));

        //Set transfer direction
        ScanDirection scanDirection = ScanDirection.OUTPUT;
        int scanCount = numPoints;

        long period = calcPacerPeriod(scanDirection, rate, options);

        byte optionCode = getOptionsCode(options);

        int retrigCount = 0;
        // Same retrigger rules as the input block: capped at the sample count for finite scans and
        // passed through for continuous ones.
        if((options.contains(DioScanOption.RETRIGGER))) {
            //Check if retriggerCount specified
            if(mRetrigCount <= 0)
                retrigCount = numPoints;
            else if(!options.contains(DioScanOption.CONTINUOUS))
                retrigCount = ((mRetrigCount) > numPoints) ? numPoints : mRetrigCount;
            else
                retrigCount = mRetrigCount;
        }

        //Continuous scans use a scan count of zero
        if(options.contains(DioScanOption.CONTINUOUS)) scanCount = 0;

        // The port map is 1 for port 0, 2 for port 1 and 3 for both, as in scanInConfigArray.
        scanCfg.put(channel_map);
        scanCfg.putInt(1, scanCount);
        scanCfg.putInt(5, retrigCount);
        scanCfg.putInt(9, (int)period);
        scanCfg.put(13, optionCode);

        return scanCfg;

    }

}
