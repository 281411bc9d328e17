package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

/** 
 * Analog input USB device specific module.
*/
class Ai_UsbModule extends Ai_Module
{
    /** size of a calibraion coefficient in bytes */
    final static int CAL_COEF_SIZE = 8;

    /** A flag to indicate overrun occurs. */
    private int mOverrunBitMask;

    /** A flag to indicate a scan is running. */
    private int mScanRunningMask;	

    /**
     * Created by startStatusTimer, which schedules StatusTimerTask for input scans every 100 ms.
     */
    protected java.util.Timer mStatusTimer;
    protected StatusTimerTask mStatusTimerTask;

    /** for backgroud error */
    protected ErrorInfo mTransferErrInfo = ErrorInfo.NOERROR;
    
    /** Size of MCC Date in EEPROM in Bytes. */    
	protected static final int CAL_DATE_SIZE = 6;

    /**
     * Constructor.
     * @param daqDevice the daq device which this module belonged to
     */
    Ai_UsbModule(UsbDaqDevice daqDevice)
    {
        super(daqDevice);
    }

    @Override
    UsbDaqDevice daqDev()
    {
        return (UsbDaqDevice)mDaqDevice;
    }

    /**
     * Sets overrun bit mask.
     * @param bitMask the overrun bit mask
     */
    void setOverrunBitMask(int bitMask)
    {
        mOverrunBitMask = bitMask;
    }

    /**
     * Gets overrun bit mask.
     * @return the overrun bit mask
     */
    int getOverrunBitMask()
    {
        return mOverrunBitMask;
    }

    /**
     * Sets scan running bit mask.
     * @param bitMask the scan running bit mask
     */
    void setScanRunningBitMask(int bitMask)
    {
        mScanRunningMask = bitMask;
    }

    /**
     * Gets scan running bit mask.
     * @return the scan running bit mask
     */
    int getScanRunningBitMask()
    {
        return mScanRunningMask;
    }		

    /**
     * Loads analog input calibration coefficients from the device.
     * @throws ULException
     */	
    @Override    
    void loadAdcCoefficients() throws ULException
    {	
        // Coefficients are reloaded only while no scan is running; during a scan the existing list
        // is left untouched.
        if (getScanState() == 0)
        {
            if (mCalCoefs == null)
                mCalCoefs = new ArrayList<CalCoef>();
            else
                mCalCoefs.clear();

            // Each coefficient is a slope float followed by an offset float, 8 bytes in all; for
            // example, 4 coefficients read a 32-byte block.
            int calBlockSize = getCalCoefCount() * CAL_COEF_SIZE;
            ByteBuffer buffer = DaqDevice.createByteBuffer(calBlockSize);
            daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, getCalCoefsStartAddr(), buffer, calBlockSize);

            buffer.position();
            // memRead may leave the position at the end of the data, so rewind before the
            // sequential getFloat calls or they would start past the block.
            buffer.rewind();		// Reset the pointer so we read from the beginning.
            for (int i = 0; i < getCalCoefCount(); ++i)
            {
                CalCoef calCoef = new CalCoef();
                calCoef.slope = buffer.getFloat();
                calCoef.offset = buffer.getFloat();
                mCalCoefs.add(calCoef);	
            }			
        }
    }

    /**
     * Gets status of the case of input scan. 
     * @return the device status and data count.
     * @throws ULException if an error occurred
     */	
    @Override
    public Status getStatus() throws ULException
    {
        // Same lock that checkScanStatus holds while it stops the scan and stores
        // mTransferErrInfo, so the stop and the recorded error are seen together.
        synchronized(this)
        {
            Status status = new Status();

            if (daqDev().mTransferIn != null)
            {
                status = daqDev().mTransferIn.getStatus();
                // The error recorded by the background status check replaces whatever error the
                // transfer reports.
                status.errorInfo = mTransferErrInfo;
            }
            else
            {
                // With no transfer, an idle status is returned; an index of -1 means no sample is
                // available.
                status = new Status();
                status.currentStatus = 0;
                status.currentCount = 0;
                status.currentIndex = -1;
                status.errorInfo = ErrorInfo.NOERROR;
            }		

            return status;
        }
    }

    /**
     * Stops background analog input operation.
     * @throws ULException
     */		
    @Override
    void stopBackground() throws ULException
    {
        // Does nothing when no transfer exists; the scan state is reset only after Stop returns
        // without throwing.
        if (daqDev().mTransferIn != null)
        {
            daqDev().mTransferIn.Stop();
            setScanState(0);
        }

    }

    /**
     * Sets whether the input transfer mode.
     * @param scanOptions scan options
     * @param rate input scan rate
     */
    public void setTransferMode(EnumSet<AiScanOption> scanOptions, double rate)
    {
        // BLOCKIO is the default. Explicit options are checked in the order BURSTIO, SINGLEIO,
        // BLOCKIO; only SINGLEIO changes the mode. With none of them, a rate of 1000 or less
        // selects SINGLEIO.
        mTransferMode = TransferMode.BLOCKIO;

        if (scanOptions.contains(AiScanOption.BURSTIO))
        {
            ; // do nothing
        }
        else if  (scanOptions.contains(AiScanOption.SINGLEIO))       
        {
            mTransferMode = TransferMode.SINGLEIO;  	
        }
        else if  (scanOptions.contains(AiScanOption.BLOCKIO))
 	    {
            ; // do nothing
 	    }
	    else        
        {
            // The default is SINGLEIO if the rate is under 1 kS/s
            if (rate <= 1000)
            {
                mTransferMode = TransferMode.SINGLEIO;
            }
        }
    }	

    /**
     * Calculates stage size and return it.
     * @param rate - channel sampling rate
     * @param chanCount - number of channels involved in the scan
     * @param sampleCount - total number of samples to collect
     * @return the stage size
     */	
    public int calcStageSize(double rate, int chanCount, int sampleCount)
    {
        int stageSize;

        // In SINGLEIO one stage holds exactly one sample per channel.
        if (getTransferMode() == TransferMode.SINGLEIO)
            return chanCount * getSampleSize();

        final int minStageSize = daqDev().getBulkInEndpoint().getMaxPacketSize();
        // About 10 ms of data per stage; the float literal makes this slightly different from
        // exactly 0.01.
        final double TOTAL_STAGING_TIME = 0.01f;

        // Bytes per second across all channels. For example, 2 channels at 10000 S/s with 2-byte
        // samples give 40000, so 400 bytes per stage, rounded up to 448 for a 64-byte packet.
        double aggRate = chanCount * rate * getSampleSize();
        long bufferBytesCount = getSampleSize() * sampleCount;

        // Determine stage size based on rate.
        stageSize = (int)(aggRate * TOTAL_STAGING_TIME);

        // Round up to the next wMaxPacketSize mulitple 
        if (stageSize % minStageSize != 0)
            stageSize = stageSize + minStageSize - (stageSize % minStageSize);

        // Don't use a transfer size that is bigger than the entire buffer.
        if (stageSize > bufferBytesCount)
            stageSize = (int)(bufferBytesCount - (bufferBytesCount % minStageSize));

        // Check for rounded down 0. Must be at least wMaxPacketSize.
        if (stageSize < minStageSize)
            stageSize = minStageSize;			

        // Don't use a stage size larger than the maximum.
        if (stageSize > McUsbRequest.MAX_STAGE_SIZE)
            stageSize = McUsbRequest.MAX_STAGE_SIZE;

        return stageSize;
    }	

    @Override
    ErrorInfo checkScanStatus(ScanDirection scanDirection)
    {
        ErrorInfo errInfo = ErrorInfo.NOERROR;

        // When retrieveScanStatus() is false, this call only invokes retrieveScanStatus(true) and
        // makes no device query.
        if (daqDev().mTransferIn.retrieveScanStatus() == true)
        {
            ByteBuffer buf = DaqDevice.createByteBuffer(2);
            errInfo = daqDev().query(daqDev().GetCmd_Status(), 0, 0, buf.array(), buf.limit(), 1000);
            int overrun_bitmask = getOverrunBitMask();
            if (errInfo == ErrorInfo.NOERROR)
            {							
                // Overrun is reported only when every bit of the mask is set. A zero mask makes
                // every successful query report OVERRUN.
                if ((buf.getShort(0) & overrun_bitmask) == overrun_bitmask)	
                    errInfo = ErrorInfo.OVERRUN;		
            }

            if (errInfo != ErrorInfo.NOERROR)
            {
                Event_Module event = daqDev().getEventModule();
                if (event.getEnabledEvents().contains(DaqEventType.ON_INPUT_SCAN_ERROR))
                {
                    // Masked to 31 bits so the count passed with the event is never negative.
                    event.setCurrentEventAndData(DaqEventType.ON_INPUT_SCAN_ERROR, daqDev().mTransferIn.getTotalSamplePerChanTransfered() & 0x7FFFFFFF, errInfo);
                }

                // A failure to stop is ignored so that the error is still recorded for getStatus.
                synchronized(this)
                {
                    try
                    {
                        stopBackground();
                    }
                    catch (ULException e)
                    {
                    }

                    mTransferErrInfo = errInfo;
                }
            }
        }
        else
           daqDev().mTransferIn.retrieveScanStatus(true);

        return errInfo;
    }
    
    /**
     * Starts the background task if need 
     */
    void startStatusTimer()
    {
        mStatusTimer = new java.util.Timer();
        mStatusTimerTask = new StatusTimerTask(this, ScanDirection.INPUT);
        // First run after 100 ms, then every 100 ms. Each call creates a new Timer and its thread.
        mStatusTimer.scheduleAtFixedRate(mStatusTimerTask, 100, 100);
    }	
    
    /**
     * Performs error check for the input scan parameters.
     * @param lowChan the first channel of the scan; the value ranges between 0 and HighChan for differential and pseudodifferential modes; 
     * @param highChan the last channel of the scan; it ranges between LowChan and (numberOfChannels-1) for differential and pseudodifferential modes.
     * @param chanMode channel mode
     * @param range the range for the board
     * @param samplesPerChan - number of samples to collect per channel, 
     * @param rate per channel sampling rate in samples per second per channel 
     * @param options scan options
     * @param data an array for data values  	
     * @throws ULException - if error encountered
     */	    
    @Override
    void check_AInScan_Args(int lowChan, int highChan, AiChanMode chanMode, Range range, int samplesPerChan, 
                            double rate, EnumSet<AiScanOption> options, double[][] data) throws ULException
    {	
        super.check_AInScan_Args(lowChan, highChan, chanMode, range, samplesPerChan, rate, options, data);

        // Base argument checks run first, so argument errors take precedence over a missing
        // transfer thread.
        if ((daqDev().mTransferThread == null) || (daqDev().mTransferThread.isAlive() == false))
            throw new ULException(getAppContext(), ErrorInfo.USBTRANSFERTHREADNOTALIVE);				
    }	

    /**
     * Gets device's calibration date. 
     * @return the device's calibration date
     * @throws ULException
     */	
    @Override
    Date getCalDate() throws ULException
    {
        Date calDate;

        int calDateAddr = getCalDateAddr();

        // A cal date address of -1 means this device stores no calibration date.
        if (calDateAddr == -1)
            throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

        ByteBuffer calDateBuffer = ByteBuffer.allocate(CAL_DATE_SIZE);
        daqDev().memRead(MemoryType.EEPROM, MemoryRegion.CAL, calDateAddr, calDateBuffer, calDateBuffer.capacity());
        calDateBuffer.rewind();		

        // Creating "Date" object: Hex Month: January is 0;  December is 11
        // Year: Since 1900

        int year = calDateBuffer.get() & 0xFF;
        int month = calDateBuffer.get();
        int day = calDateBuffer.get();
        int hours = calDateBuffer.get();
        int minutes = calDateBuffer.get();
        int seconds = calDateBuffer.get();

        if (!Utility.isCalDateValid(year+2000, month, day, hours, minutes, seconds))
            throw new ULException(getAppContext(), ErrorInfo.BADCALDATE);

        calDate = new Date(year+100, month-1, day, hours, minutes, seconds);

        return calDate;
    }	            

}
