package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Usb1608fs_Plus_orig extends Ai_UsbModule
{

	
	//Unique Commands
    private static final int CMD_AIN = 0x10;	//Reads AIN single data input.
    private static final int CMD_AINCONFIG = 0x14;	//Configure the gains for AIN scan.
    private static final int CMD_AINSCAN_START = 0x11;	//Start the AIN scan command.
    private static final int CMD_AINSCAN_CLEARFIFO = 0x15;	//Clears the scan FIFO on the device.

    private static final int CMD_STATUS = 0x44;	//Get Status command

    //Various constants
    private static final int FIFO_SIZE = 12*1024;
    

    private static final int OVERRUN_BITMASK = 0x0004;
    
    Ai_Usb1608fs_Plus_orig(UsbDaqDevice daqDevice)
    {
        super(daqDevice);

        this.hasPacer(true);

        this.setTotalNumChans(8);
        this.setNumChans(AiChanMode.SINGLE_ENDED, 8);
        this.setResolution(16);
        this.setMaxScanRate(100000.0);
        this.setMaxThroughput(400000.0);
        this.setMaxBurstRate(100000.0);
        this.setMaxBurstThroughput(800000.0);
        this.setFifoSize(FIFO_SIZE);
        this.setSampleSize(2);
        // Holds 8 channels times 8 gain slots. The highest index getCalCoefIndex can produce is 8
        // * 5 + 7 = 47.
        this.setCalCoefCount(64);
        this.setCalCoefsStartAddr(0x000);
        this.setOverrunBitMask(OVERRUN_BITMASK);
    }

    void initialize()
    {
        try
        {
            // A load failure is only printed, so initialization continues without rethrowing.
            loadAdcCoefficients();
        }
        catch(ULException e)
        {
            e.printStackTrace();
        }
    }

    public synchronized double aIn(int channel,
                                   AiChanMode chanMode,
                                   Range range,
                                   AiUnit unit) throws ULException
    {
        ErrorInfo errInfo = ErrorInfo.NOERROR;
        double data = 0.0;

        // The channel is checked against the count for the mode before any request is sent.
        if(channel < 0 || channel >= this.getNumChans(chanMode))
        {
            throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
        }

        int rangeCode = mapRangeCode(range);

        if(errInfo == ErrorInfo.NOERROR)
        {
            ByteBuffer buf = DaqDevice.createByteBuffer(2);
            errInfo = daqDev().query(CMD_AIN, channel, rangeCode, buf.array(), buf.limit(), 1000);
            if(errInfo == ErrorInfo.NOERROR)
            {
                // The 16-bit sample is masked to read as unsigned, 0 to 65535.
                long rawData = ((long)buf.getShort() & 0xFFFF);

                // convert to the specified unit and return the converted data
                data = calData(channel, chanMode, range, rawData, unit);
            }
            else
            {
                throw new ULException(getAppContext(), errInfo);
            }
        }

        return data;
    }

    public synchronized double aInScan(int lowChan, int highChan,
    					AiChanMode chanMode,
                                        Range range,
                                        int samplesPerChan,
                                        double rate,
                                        EnumSet<AiScanOption> options,
                                        AiUnit unit,
                                        double[][] data) throws ULException
    {
        setScanState(1);

        setTransferMode(options, rate);

        int chanCount = highChan - lowChan + 1;

        // Sized for every channel in the mode. Entries outside lowChan..highChan stay 0, which is
        // the BIP10VOLTS code.
        byte[] gainArray = new byte[getNumChans(chanMode)];

        // build the gain array
        for(int chan = lowChan; chan <= highChan; chan++)
        {
            int rangeCode = mapRangeCode(range);
            gainArray[chan] = (byte)rangeCode;
        }

        // send the gain array
        ErrorInfo errInfo = daqDev().send(CMD_AINCONFIG, 0, 0, gainArray, gainArray.length, 1000);
        if(errInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), errInfo);
        }

        // build the scan packet
        ByteBuffer scanCfg = DaqDevice.createByteBuffer(10);

        // build the channel mask
        byte chanMask = (byte)0;
        for(int chan = lowChan; chan <= highChan; chan++)
        {
            chanMask |= (byte)(1 << chan);
        }

        if(errInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), errInfo);
        }

        int stageSize = calcStageSize(rate, chanCount, samplesPerChan);

        // calculate the period
        long period = 0;
        if(!options.contains(AiScanOption.EXTCLOCK))
        {
            double clockFreq = daqDev().getClockFreq();

            // The pacer divides the clock by period + 1, so one is subtracted. For a 1,000,000 Hz
            // clock and a rate of 1000, period is 999.
            period = (long)(clockFreq / rate);
            if(period > 0)
            {
                period -= 1;
            }

            // set period to highest allowable value if too large
            if(period > 0xFFFFFFFFL)
            {
                period = 0xFFFFFFFFL;
            }

            // set actual scan rate
            double actualrate = clockFreq / (1 + period);
            setActualScanRate(actualrate);
        }
        else
        {
            // set actual scan rate before scan is started
            setActualScanRate(rate);
        }

        // BLOCKIO maps to 0 and every other transfer mode to 1.
        byte transferMode = (byte)((getTransferMode() == TransferMode.BLOCKIO) ? 0 : 1);
        byte syncMode = (byte)0;
        byte trigMode = (byte)0;

        byte optionCode = (byte)(transferMode | syncMode | trigMode);

        // Packet layout: bytes 0-3 hold the samples per channel, 4-7 the period, 8 the channel
        // mask and 9 the option code.
        scanCfg.putInt(0, samplesPerChan);
        scanCfg.putInt(4, (int)period);
        scanCfg.put(8, chanMask);
        scanCfg.put(9, optionCode);

        LongRef pipeStatus = new LongRef();
        daqDev().getPipeStatus(daqDev().getBulkInEndpoint(), pipeStatus);
        
        // clear the FIFO
        daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);

    	// get a reference to the calCoef array for the specified gain
    	
        CalCoef[] tempCalCoef = new CalCoef[chanCount];
    	// One coefficient per scanned channel at the scan range is handed to the transfer, with the
    	// channel count.
        for(int chan = lowChan; chan <= highChan; chan++)
        {
            tempCalCoef[chan - lowChan] = mCalCoefs.get(getCalCoefIndex(chan, chanMode, range));
        }

        daqDev().mTransferIn.setScanInfo(chanCount, samplesPerChan, getSampleSize(), getResolution(),
                options, getTransferMode(), tempCalCoef, unit, data);

        // allocate transfer buffers
        daqDev().mTransferIn.initializeTransfers(stageSize);

        // send the scan start packet
        errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);
        if(errInfo != ErrorInfo.NOERROR)
        {
            stopBackground();
            throw new ULException(getAppContext(), errInfo);
        }

        return actualScanRate();
    }

    int dummyScan(int numPoints)
    {
    	ULLog.d("########", "dummyScan <----");
    	// detach the AQueue while the dummy scan runs
    	ArrayList<AQueueElement> tempAQueue = mAQueue;
    	mAQueue = null;

    	// build the scan packet
        ByteBuffer scanCfg = DaqDevice.createByteBuffer(10);

        // build the channel mask
        byte chanMask = 0x0001;

        double clockFreq = daqDev().getClockFreq();
        double maxRate = 50000;	//(Hz) set maxRate
        // The dummy scan always runs on channel 0 at a fixed 50 kHz.
        long period = (long)(clockFreq / maxRate);
        if(period > 0)
        {
            period -= 1;
        }

        // set period to highest allowable value if too large
        if(period > 0xFFFFFFFFL)
        {
            period = 0xFFFFFFFFL;
        }

        // The dummy scan always uses bulk transfer, whatever mode the stopped scan used.
        byte transferMode = (byte)1;	//0:BLOCKIO 1:BULKIO

        byte optionCode = transferMode;

        scanCfg.putInt(0, numPoints);
        scanCfg.putInt(4, (int)period);
        scanCfg.put(8, chanMask);
        scanCfg.put(9, optionCode);

        ULLog.d("before", "NumOfRequestPending = " + daqDev().mTransferIn.getNumberOfRequestsPending());

        // clear the FIFO
        daqDev().send(CMD_AINSCAN_CLEARFIFO, 0, 0, null, 0, 1000);

        // The dummy scan is sized to the pending IN request count, so each outstanding request
        // gets data and can complete.
        if(numPoints != daqDev().mTransferIn.getNumberOfRequestsPending())
        {
        	numPoints = daqDev().mTransferIn.getNumberOfRequestsPending();
	        scanCfg.putInt(0, numPoints);
	        ULLog.d("!!!!!", "numPoints = " + numPoints);
	        ULLog.d("!!!!!", "NumOfRequestPending = " + daqDev().mTransferIn.getNumberOfRequestsPending());
        }

        // Completed requests must not be requeued, or the pending count would never reach zero
        // below.
        daqDev().mTransferIn.stopResubmission();
        
        // send the dummy scan start packet
    	ErrorInfo errInfo = daqDev().send(CMD_AINSCAN_START, 0, 0, scanCfg.array(), scanCfg.limit(), 1000);

    	if(errInfo == ErrorInfo.NOERROR)
    	{
    		ULLog.d("-----", "numPoints = " + numPoints);
    		//Check if dummy conversion is finished 
            while(daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
            {
            	Thread.yield();
            }
    		// send the scan stop packet
    		daqDev().send(18, 0, 0, null, 0, 1000);
    		mAQueue = tempAQueue;
    		ULLog.d("########", "dummyScan --->");

    		return 0;	//return 0 for success
    	}

    	mAQueue = tempAQueue;
    	return 1;
    }

    private int mapRangeCode(Range range) throws ULException
    {
        int rangeCode;

        switch(range)
        {
            case BIP10VOLTS:
                rangeCode = 0;
                break;
            case BIP5VOLTS:
                rangeCode = 1;
                break;
            case BIP2VOLTS:
                rangeCode = 3;
                break;
            case BIP1VOLTS:
                rangeCode = 5;
                break;
            default:
                throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
        }

        return rangeCode;
    }

    int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException
    {
        int gainIndex;

        switch(range)
        {
            case BIP10VOLTS:
                gainIndex = 0;
                break;
            case BIP5VOLTS:
                gainIndex = 1;
                break;
            case BIP2VOLTS:
                gainIndex = 3;
                break;
            case BIP1VOLTS:
                gainIndex = 5;
                break;
            default:
                throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
        }

        // One coefficient per channel per gain slot. With 8 channels, BIP2VOLTS (gain index 3) on
        // channel 2 gives 8 * 3 + 2 = 26.
        return getNumChans(chanMode) * gainIndex + channel;
    }

    void stopBackground() throws ULException
    {
        ErrorInfo errorInfo = ErrorInfo.NOERROR;
        daqDev().mTransferIn.stopTransfer();

        // send the scan stop packet
        daqDev().send(18, 0, 0, null, 0, 1000);

        ULLog.d("-----", "NumOfRequestPending = " + daqDev().mTransferIn.getNumberOfRequestsPending());

        // Requests still pending after the stop packet were not filled by the device and must be
        // drained before the base cleanup.
        if(daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
        {
            try
            {
                Thread.sleep(50);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }

            //Check status

            ByteBuffer buf = DaqDevice.createByteBuffer(2);
            daqDev().query(CMD_STATUS, 0, 0, buf.array(), buf.limit(), 1000);
            short status =  buf.getShort();
            buf.rewind();

            ULLog.d("$$$$$ -> 1 ", "status = " + status);

            short scanRunning = 0x0002;

            // The scan counts as running while bit 0x0002 is set, whatever the other bits hold.
            if((status & scanRunning) != 0)
            {
                //block until scan is done.
                while((status & scanRunning) != 0)
                {
                    daqDev().query(CMD_STATUS, 0, 0, buf.array(), buf.limit(), 1000);
                    status =  buf.getShort();
                    buf.rewind();
                    Thread.yield();
                }
                try
                {
                    // A short pause after the scan ends, before the pending count is checked
                    // again.
                    Thread.sleep(2);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            // Check the number of requests pending again
            if(daqDev().mTransferIn.getNumberOfRequestsPending() > 0)
            {
                ULLog.d("2-----", "NumOfRequestPending = " + daqDev().mTransferIn.getNumberOfRequestsPending());

                // start dummyScan and wait for pending IN requests to complete
                int dummyScanResult = dummyScan(daqDev().mTransferIn.getNumberOfRequestsPending());
                if(dummyScanResult != 0)
                {
                    errorInfo = ErrorInfo.DEADDEV;
                }
            }
        }

 	   // Base cleanup runs only after the pending requests have been waited on or drained; a
 	   // failed drain is thrown afterwards.
 	   super.stopBackground();
        if(errorInfo != ErrorInfo.NOERROR)
        {
            throw new ULException(getAppContext(), errorInfo);
        }
    }
}
