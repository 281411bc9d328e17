package com.ixronix.ul;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

/**
 * This class represents an analog output module.
 */
class Ao_Module extends IO_Module
{
    /**
     * The base implementations of the device operations throw BADDEVICETYPE; modules override only
     * what their device supports.
     */
    protected static final int INVALID_CAL_DATE_ADDR = -1;

    private int m_sampleSize = 0;
    private int m_calCoefsCount = 0;
    private int m_calCoefsStartAddr = 0;
    private int m_calDateAddr = 0;

    /**
     * Filled by loadDacCoefficients and indexed through getCalCoefIndex. It stays null until the
     * first load.
     */
    protected ArrayList<CalCoef> mCalCoefs = null;

    protected TransferMode mTransferMode;

    private int m_retrigCount = 0;                                      // retrigger count

    private AoInfo mInfo = new AoInfo(this);
    private AoConfig m_config = new AoConfig(this);
    private AoDevice m_dev = new AoDevice(this);

    /**
     * When true, calData converts without the stored calibration coefficients.
     */
    private boolean m_disableAOutCal = false;

    //-----------------------------------------------------------------------
    /** 
     * Constructor.
     */
    Ao_Module(DaqDevice daqDevice)
    {
        super(daqDevice);
    }


    //-----------------------------------------------------------------------
    /**
     * Gets m_dev member
     */
    AoDevice getDev()
    {
        return m_dev;
    }

    //-----------------------------------------------------------------------
    /**
     * Gets mInfo member
     */
    AoInfo getInfo()
    {
        return mInfo;
    }

    //-----------------------------------------------------------------------
    /**
     * Gets m_config member
     */
    AoConfig getConfig()
    {
        return m_config;
    }

    //=======================================================================
    /**
     * Disables or enables analog output calibration.
     *
     * @param disable true to disable calibration; false to enable.
     */
    void disableAOutCal(boolean disable)
    {
        m_disableAOutCal = disable;
    }

    //-----------------------------------------------------------------------
    /**
     * Returns true if calibration is disabled, false otherwise.
     *
     * @return true if calibration disabled; false otherwise.
     */
    boolean isAOutCalDisabled()
    {
        return m_disableAOutCal;
    }

    //=======================================================================
    /**
     * Device specific operations; the base implementations report an
     * unsupported device.
     */
    
    //-----------------------------------------------------------------------
    /**
     * Writes a single value to an analog output channel.
     */
    void aOut(int channel, Range range, AoUnit unit, double dataValue) throws ULException
    {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }
	
    //-----------------------------------------------------------------------
    /**
     * Outputs a scan of values to a range of analog output channels.
     */
    double aOutScan(int lowChan, int highChan, Range range, int samplesPerChan, double rate,
                    EnumSet<AoScanOption> options, AoUnit unit, double [][] data) throws ULException
    {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    //-----------------------------------------------------------------------
    /**
     * Sets the trigger type, the trigger channel and the threshold level.
     */
    synchronized void setTrigger(final int trigChan, final TriggerType type,
                                 double lowThreshold, double highThreshold,
                                 ThresholdUnit unit, long retriggerCount) throws ULException
    {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    //=======================================================================
    /**
     * Converts a data value to a calibrated D/A count. The result is clipped
     * to the valid count range.
     *
     * @param channel the channel associated with the calibration coefficients
     * @param data    the data value to convert
     * @param range   the range at which to scale the data for conversion
     * @param unit    the AoUnit of the data value
     * @return the calibrated D/A count
     */
    long calData(int channel, Range range, double data, AoUnit unit) throws ULException
    {
        // Used for single-value output. The returned count is always within the DAC's count range.
        EnumSet<AoScanOption> options;
        CalCoef calCoef;
        long maxVal;
        long calData;

        options = null;

        // When calibration is disabled, NOCALIBRATEDATA is passed so the stored coefficients are
        // bypassed. Otherwise options stay null and calibration applies.
        if(isAOutCalDisabled())
            options = EnumSet.of(AoScanOption.NOCALIBRATEDATA);

        calCoef = getCalCoef(channel, range, options, unit);
        // Adding 0.5 before the cast rounds to the nearest count for non-negative results.
        // Negative results truncate toward zero but are clamped to 0 below anyway.
        calData = (long)(calCoef.slope * data + calCoef.offset + 0.5);
        maxVal = (long)getMaxOutputValue(AoUnit.COUNTS, range);

        // The result is clipped to 0..2^resolution-1. With the 16-bit example, 10 V gives 65536,
        // which is clipped to 65535.
        if(calData > maxVal)
            calData = maxVal;
        else if(calData < 0)
            calData = 0;

        return calData;
    }
    
    //=======================================================================
    /**
     *  Gets the calibration coefficients for the given channel and range.
     *  Devices without stored coefficients use the default ones; otherwise
     *  the coefficients read from the device's memory are used.
     * <p>
     * @param channel the channel associated with the calibration relevant to this data
     * @param range   the range at which to scale the data for conversion
     * @param options the AoScanOption to which to scale the data for conversion
     * @param unit    the AoUnit at which to scale the data for conversion. 
     */
    CalCoef getCalCoef(int channel, Range range, EnumSet<AoScanOption> options, AoUnit unit) throws ULException
    {
        EUScale euScale;
        CalCoef calCoef = new CalCoef();
        int calCoefIdx;
        long fmax;
        double lsb;

        // A count of zero or less means the device stores no coefficients, so the ideal ones from
        // the EU scaling are used.
        if (getCalCoefCount() <= 0)
        {
            calCoef = getDefualtCalCoef(channel, range, options, unit);
        }
        else
        {
            // Coefficients are read lazily on first use. A subclass load that reads nothing leaves
            // the list empty, and that is reported as DEADDEV below.
            if (mCalCoefs == null || mCalCoefs.size() == 0)
            {
                loadDacCoefficients();  // fills mCalCoefs
            }

            if (mCalCoefs == null || mCalCoefs.size() == 0)
                throw new ULException(getAppContext(), ErrorInfo.DEADDEV);

            euScale = daqDev().getEUScaling(range);
            calCoefIdx = getCalCoefIndex(channel, range);
            // This is an int shift, so it holds only for resolutions up to 30. For 16 bits fmax is
            // 65536.
            fmax = 1 << getResolution();
            lsb = euScale.scale / Math.pow(2.0, getResolution());

            if (unit != AoUnit.COUNTS)
            {
                if (options != null && options.contains(AoScanOption.NOCALIBRATEDATA))
                    // bypass cal coefficients
                {
                    calCoef.slope = 1.0/lsb;                                    // cal = 1, offset = 0
                    // Ideal conversion with no stored calibration. For a 16-bit range with EU
                    // scale 20 and offset -10, lsb is 20/65536, giving slope 3276.8 and offset
                    // 32768. So 0 V maps to count 32768.
                    calCoef.offset = -(euScale.offset/euScale.scale) * fmax;
                }
                else
                {
                    // Applies the stored coefficients in the count domain: counts = calSlope *
                    // idealCounts + calOffset. Dividing by lsb turns the EU input into ideal
                    // counts.
                    calCoef.slope = mCalCoefs.get(calCoefIdx).slope / lsb;
                    calCoef.offset = mCalCoefs.get(calCoefIdx).offset +
                                            (mCalCoefs.get(calCoefIdx).slope * -(euScale.offset/euScale.scale)
                                              * fmax);
                }
            }
            else
            {
                if (options != null && options.contains(AoScanOption.NOCALIBRATEDATA))
                    // bypass cal coefficients
                {
                    calCoef.slope = 1.;                                         // cal = 1, offset = 0
                    calCoef.offset = 0.;
                }
                else
                {
                    calCoef.slope = mCalCoefs.get(calCoefIdx).slope;  // raw to counts
                    calCoef.offset = mCalCoefs.get(calCoefIdx).offset;
                }
            }
        }
        return calCoef;
    }

    //=======================================================================
    /**
     *  Gets calibration coefficients for devices that have no stored
     *  coefficients, calculated from the range's EU scaling with a slope of 1
     *  and an offset of 0.
     */
    CalCoef getDefualtCalCoef(int channel, Range range, EnumSet<AoScanOption> options, AoUnit unit) throws ULException
    {
        // Uses an ideal slope of 1 and offset of 0 in counts, so the result matches the
        // NOCALIBRATEDATA case except in the COUNTS path, where both are already 1 and 0.
        CalCoef calCoef = new CalCoef();
        EUScale euScale;
        long fmax;
        double slope = 1, offset = 0;
        double lsb;

        euScale = daqDev().getEUScaling(range);

        fmax = 1 << getResolution();
        lsb = euScale.scale / Math.pow(2.0, getResolution());

        if (unit != AoUnit.COUNTS)
        {
            if (options != null && options.contains(AoScanOption.NOCALIBRATEDATA))  // bypass cal
            {
                calCoef.slope = 1.0/lsb;                                    // cal = 1, offset = 0
                calCoef.offset = -(euScale.offset/euScale.scale) * fmax;
            }
            else
            {
                calCoef.slope = slope / lsb;
                calCoef.offset = offset + (slope * -(euScale.offset/euScale.scale)
                                                 * fmax);
            }
        }
        else
        {
            if (options != null && options.contains(AoScanOption.NOCALIBRATEDATA))  // bypass cal
            {
                calCoef.slope = 1.;                                 // cal = 1, offset = 0
                calCoef.offset = 0.;
            }
            else
            {
                calCoef.slope = slope;                // return raw counts
                calCoef.offset = offset;
            }
        }

        return calCoef;
    }

    //=======================================================================
    /**
     * Gets an array of CalCoef
     * Instantiates an array of CalCoefs and fills it with calibration values
     * for the given scan options and given channels.
     */
    CalCoef [] getScanCalCoefs(int lowChan, int highChan, Range range, 
                                EnumSet<AoScanOption> options, AoUnit unit) throws ULException
    {
        int idx = 0;
        // Element 0 holds the coefficients for lowChan. With lowChan == highChan the array has one
        // element; highChan < lowChan gives a negative array size.
        CalCoef calCoefs[] = new CalCoef[highChan-lowChan+1];

        for (int chan=lowChan; chan<=highChan; chan++)
        {
            calCoefs[idx] = getCalCoef(chan, range, options, unit);
            idx++;
        }
        return calCoefs;
    }

    //=======================================================================
    /**
     *  Returns the raw calibration coefficients.
     */
    CalCoef getRawCalCoef(int channel, Range range, AoUnit unit) throws ULException
    {
        CalCoef calCoef = new CalCoef();
        EUScale euScale;
        int calCoefIdx;

        // Same lazy load as getCalCoef. This method does not check the coefficient count first and
        // always uses the stored coefficients.
        if(mCalCoefs == null || mCalCoefs.size() == 0)
            loadDacCoefficients();  // fills mCalCoefs

        if (mCalCoefs == null || mCalCoefs.size() == 0)
            throw new ULException(getAppContext(), ErrorInfo.DEADDEV);

        euScale = daqDev().getEUScaling(range);
        calCoefIdx = getCalCoefIndex(channel, range);

        double lsb = euScale.scale / Math.pow(2.0, getResolution());

        if (unit != AoUnit.COUNTS)
        {
            calCoef.slope = mCalCoefs.get(calCoefIdx).slope;               // raw to voltage
            // The stored offset is in counts. Multiplying by lsb expresses it in volts, while the
            // slope is unitless and is kept as is.
            calCoef.offset =  mCalCoefs.get(calCoefIdx).offset * lsb;      // raw to volts
        }
        else
        {
            calCoef.slope = mCalCoefs.get(calCoefIdx).slope;               // raw to counts
            calCoef.offset = mCalCoefs.get(calCoefIdx).offset;
        }

        return calCoef;
    }

    //=======================================================================
    /**
     *  Loads the calibration coefficients from the device's memory; overridden
     *  by modules whose devices store them.
     */
    void loadDacCoefficients() throws ULException
    {
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the index of the calibration coefficients for the given channel
     * and range; the base implementation has none.
     */
    int getCalCoefIndex(int i_Ch, Range i_Range) throws ULException
    {
        return -1;
    }

    /**
     * Only the channel is checked; the range argument is not used.
     */
    void check_GetCalCoefIndex_Args(int i_Ch, Range i_Range) throws ULException
    {
        if (i_Ch < 0 || i_Ch > getTotalNumChans())
            throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

        // the range is not checked
    }

    //-----------------------------------------------------------------------
    /**
     * Sets the number of cal coefficients for this device.
     */
    void setCalCoefCount(int count)
    {
        m_calCoefsCount = count;
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the number of cal coefficients for this device.
     */
    int getCalCoefCount()
    {
        return m_calCoefsCount;
    }

    //-----------------------------------------------------------------------
    /**
     * Sets the start address for cal coefficients in mem.
     */
    void setCalCoefsStartAddr(int addr)
    {
        m_calCoefsStartAddr = addr;
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the start address for cal coefficients in mem.
     */
    int getCalCoefsStartAddr()
    {
        return m_calCoefsStartAddr;
    }

    //-----------------------------------------------------------------------
    /**
     * Sets the start address for last calibration date in mem.
     */
    void setCalDateAddr(int addr)
    {
        m_calDateAddr = addr;
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the start address for last calibration date in mem.
     */
    int getCalDateAddr()
    {
        return m_calDateAddr;
    }

    //=======================================================================
    /**
     * Returns the date that the device was last calibrated.
     * @return the date of last calibration
     */
    Date getCalDate() throws ULException
    {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the maximum output value; depends on the resolution and range.
     */
    double getMaxOutputValue(AoUnit unit, Range range)
    {
        // Full-scale count, for example 65535 for 16 bits. Only VOLTS is converted; every other
        // unit gets the count value.
        long maxCount = (1 << getResolution()) -1;

        double maxOutputVal;

        if(unit == AoUnit.VOLTS)
            maxOutputVal = toEngUnits(maxCount, range);
        else
            maxOutputVal = maxCount;

        return maxOutputVal;
    }

    //-----------------------------------------------------------------------
    /**
     * Sets the sample size.
     */
    void setSampleSize(int sampSize)
    {
        m_sampleSize = sampSize;
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the sample size.
     */
    int getSampleSize()
    {
        return m_sampleSize;
    }

    //-----------------------------------------------------------------------
    /**
     * Get the transfer mode.
     */
    TransferMode getTransferMode()
    {
        return mTransferMode;
    }

    //-----------------------------------------------------------------------
    /**
     * Sets the retrigger count.
     */
    void setRetrigCount(int retrigCount)
    {
        m_retrigCount = retrigCount;
    }

    //-----------------------------------------------------------------------
    /**
     * Gets the retrigger count.
     */
    int getRetrigCount()
    {
        return m_retrigCount;
    }

    //-----------------------------------------------------------------------
    /**
     *Gets the current analog output status.
     */
    Status getStatus() throws ULException
    {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    //-----------------------------------------------------------------------
    /**
     *Stops a running analog output scan.
     */
    void stopBackground() throws ULException
    {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    //-----------------------------------------------------------------------
    /**
     * Converts an engineering unit value to a D/A count, rounded to the
     * nearest count.
     */
    long fromEngUnits(double engUnits, Range range)
    {
        EUScale euScale = daqDev().getEUScaling(range);
        long maxVal = (long)getMaxOutputValue(AoUnit.COUNTS, range);
        long counts;
        double offset = euScale.offset;

        // Inputs at or below the EU offset map to count 0.
        if (engUnits <= euScale.offset)
            counts = 0;

        else if (engUnits >= euScale.scale * (1 - (1 / maxVal)) + offset)
            counts = (long)(maxVal - 1 + 0.5);

        else
            counts = (long)(((engUnits - offset) / euScale.scale) * maxVal + 0.5);

        return counts;
    }

    //-----------------------------------------------------------------------
    /**
     * Converts a D/A count to an engineering unit value for the given range.
     * Does not apply cal coefficients.
     */
    double toEngUnits(long counts, Range range)
    {
        EUScale euScale = daqDev().getEUScaling(range);
        long maxVal = (long)getMaxOutputValue(AoUnit.COUNTS, range);
        double engUnits;

        // Counts above full scale give the top of the range. A count of maxVal also gives scale +
        // offset, so the top count maps exactly to the range maximum.
        if (counts > maxVal)
            engUnits = euScale.scale + euScale.offset;
        else
            engUnits = (((double) counts / maxVal) * euScale.scale + euScale.offset);

        return engUnits;
    }

    //=======================================================================
    /**
     * Checks the arguments of aOut().
     */
    void check_AOut_Args(int channel, Range range, AoUnit unit, double dataValue) throws ULException
    {
        double maxDataValue;

        // Computed in the caller's unit, so the upper bound is in counts or volts to match
        // dataValue.
        maxDataValue = getMaxOutputValue(unit, range);

        if (channel < 0 || channel >= getTotalNumChans())
            throw new ULException(getAppContext(), ErrorInfo.BADDACHAN);

        if (range == null || !getRanges().contains(range))
            throw new ULException(getAppContext(), ErrorInfo.BADRANGE);

        if (unit == null)
            throw new ULException(getAppContext(), ErrorInfo.BADUNIT);

        if (dataValue > maxDataValue)
            throw new ULException(getAppContext(), ErrorInfo.BADDAVAL);

        // Only VOLTS gets a lower bound here. In counts, values below zero are clamped to 0 by
        // calData.
        if (unit == AoUnit.VOLTS)
        {
            if (dataValue < range.getMinValue())
                throw new ULException(getAppContext(), ErrorInfo.BADDAVAL);
        }

        // A single-value write is refused while a scan is running.
        if (getScanState() == 1)     // scan already running
            throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);

    }

    //-----------------------------------------------------------------------
    /**
     * Checks the arguments of aOutScan().
     */
    void check_AOutScan_Args(int lowChan, int highChan, Range range, int samplesPerChan,
                          double rate, EnumSet<AoScanOption> options, double [][] data) throws ULException
    {
        int numOfScanChan;
        double throughput;

        if(!hasPacer())
            throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);

        if (getScanState() == 1)     // scan already running
            throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);

        // SINGLEIO and BLOCKIO cannot both be specified
        if(options.contains(AoScanOption.SINGLEIO) && options.contains(AoScanOption.BLOCKIO))
            throw new ULException(getAppContext(), ErrorInfo.BADOPTION);

        if (lowChan < 0 || highChan < 0
            || lowChan >= getTotalNumChans() || highChan >= getTotalNumChans()
            || lowChan > highChan)
            throw new ULException(getAppContext(), ErrorInfo.BADDACHAN);

        if (range == null || !getRanges().contains(range))
            throw new ULException(getAppContext(), ErrorInfo.BADRANGE);

        numOfScanChan = highChan - lowChan + 1;        
        // The aggregate rate across all scanned channels. For example, 1000 S/s on 4 channels is
        // 4000.
        throughput = rate * numOfScanChan;

        // With an external clock the rate is set by the clock source, so neither rate limit is
        // checked.
        if (!options.contains(AoScanOption.EXTCLOCK))
        {
            if (rate > getMaxScanRate() || (throughput > mInfo.getMaxThroughput()))
                throw new ULException(getAppContext(), ErrorInfo.BADRATE);
        }

        if (data == null)
            throw new ULException(getAppContext(), ErrorInfo.BADDATARRAY);

        // data holds one row per channel. The sample count is checked against the first row.
        if (data.length < numOfScanChan || data[0].length < samplesPerChan)
            throw new ULException(getAppContext(), ErrorInfo.BADDATARRAYSIZE);

        // Each requested option must be one the device reports supporting.
        if (!getScanOptions().containsAll(options))
            throw new ULException(getAppContext(), ErrorInfo.BADOPTION);
    }

    //=======================================================================
    /**
     * Gets and sets mInfo members
     */
    void setTotalNumChans(int totalNumChans)
    {
        mInfo.setTotalNumChans(totalNumChans);
    }
    public int getTotalNumChans()
    {
        return mInfo.getTotalNumChans();
    }

    void addChanType(int firstChan, int lastChan, AoChanType chanType)
    {
        mInfo.addChanType(firstChan, lastChan, chanType);
    }

    void setMaxScanRate(double maxScanRate)
    {
        mInfo.setMaxScanRate(maxScanRate);
    }
    public double getMaxScanRate()
    {
        return mInfo.getMaxScanRate();
    }
    
    void setMinScanRate(double min)
    {
        mInfo.setMinScanRate(min);
    }
    double getMinScanRate()
    {
        return mInfo.getMinScanRate();
    }

    void setMaxThroughput(double maxThroughput)
    {
        mInfo.setMaxThroughput(maxThroughput);
    }
    double getMaxThroughput()
    {
        return mInfo.getMaxThroughput();
    }

    void setFifoSize(int fifoSize)
    {
        mInfo.setFifoSize(fifoSize);
    }
    int getFifoSize()
    {
        return mInfo.getFifoSize();
    }
    
    boolean hasPacer()
    {
        return mInfo.hasPacer();
    }

    void hasPacer(boolean hasPacer)
    {
        mInfo.hasPacer(hasPacer);
    }

    void setResolution(int resolution)
    {
        mInfo.setResolution(resolution);
    }
    int getResolution()
    {
        return mInfo.getResolution();
    }

    void setScanOptions(EnumSet<AoScanOption> scanOptions)
    {
        mInfo.setScanOptions(scanOptions);
    }
    public EnumSet<AoScanOption> getScanOptions()
    {
        return mInfo.getScanOptions();
    }

    void addRange(Range range)
    {
        mInfo.addRange(range);
    }
    public EnumSet<Range> getRanges()
    {
        return mInfo.getRanges();
    }

    void setUnits(EnumSet<AoUnit> units)
    {
        mInfo.setUnits(units);
    }
    EnumSet<AoUnit> getUnits()
    {
        return mInfo.getUnits();
    }

    void setTriggerTypes(EnumSet<TriggerType> types)
    {
        mInfo.setTriggerTypes(types);
    }
    EnumSet<TriggerType> getTriggerTypes()
    {
        return mInfo.getTriggerTypes();
    }
    EnumSet<TriggerType> getTriggerTypes(TriggerSourceType sourceType)
    {
        return mInfo.getTriggerTypes(sourceType);
    }
    //=======================================================================
    /**
     * Calibrates the analog output channels.
     */
    void calibrate() throws ULException
    {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    //=======================================================================
    /**
     * Enable the given alarm on the given DAC channel.
     * @param alarmChannel Channel on which to enable alarm
     * @param alarmType Type of alarm to enable
     * @param alarmSettings alarm parameters
     */
    void enableAlarm(int alarmChannel, AlarmType alarmType, AoAlarmSettings alarmSettings) throws ULException
    {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    //=======================================================================
	/**
	 * Disable the given alarm on the given DAC channel.
     * @param alarmChannel Channel on which to disable alarm.
     * @param alarmType Type of alarm to disable.
	 */
	void disableAlarm(int alarmChannel, AlarmType alarmType) throws ULException
    {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

    //=======================================================================
    /**
     * Return AlarmSettings for the given alarm on the given DAC channel.
     * @param alarmChannel Channel on which to get alarm settings
     * @param alarmType Type of alarm to get settings for
     */
    AoAlarmSettings getAlarmSettings(int alarmChannel, AlarmType alarmType) throws ULException
    {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }
 
    //=======================================================================
    /**
     * Determine if a given alarm on a given DAC channel has been enabled.
     */
    boolean isAlarmEnabled(int alarmChannel, AlarmType alarmType) throws ULException
    {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }
   
    //=======================================================================
    /**
     * Error checking for enableAlarm().
     */
    void check_EnableAlarm_Args(int alarmChannel, AlarmType alarmType, AoAlarmSettings alarmSettings, Range range) throws ULException
    {
        if(alarmChannel < 0 || alarmChannel >= getTotalNumChans())
            throw new ULException(getAppContext(), ErrorInfo.BADDACHAN);

        if(alarmType == null)
            throw new ULException(getAppContext(), ErrorInfo.BADALARMTYPE);

        // null settings mean the alarm is being disabled, so there are no output values to check.
        // Only the upper bound in volts is checked.
        if(alarmSettings != null)           // if not disabling, check alarm settings
        {
            double normalStateOutput = alarmSettings.normalStateOutput;
            double alarmStateOutput = alarmSettings.alarmStateOutput;
            double maxAlarmValue = getMaxOutputValue(AoUnit.VOLTS, range);

            if(normalStateOutput > maxAlarmValue || alarmStateOutput > maxAlarmValue)
                throw new ULException(getAppContext(), ErrorInfo.BADDAVAL);
        }
    }

    //=======================================================================
    /**
     * Error checking for GetAlarmSettings().
     */
    void check_GetAlarmSettings_Args(int alarmChannel, AlarmType alarmType) throws ULException
    {
        if(alarmChannel < 0 || alarmChannel >= getTotalNumChans())
            throw new ULException(getAppContext(), ErrorInfo.BADDACHAN);

        if(alarmType == null)
            throw new ULException(getAppContext(), ErrorInfo.BADALARMTYPE);
    }

   //=======================================================================
    /**
     * Sets the maximum number of requests.
     */
    void setMaxNumRequests(int maxNumRequests) throws ULException
    {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }

   //=======================================================================
    /**
     * Gets the maximum number of requests.
     */
    int getMaxNumRequests() throws ULException
    {
        throw new ULException(getAppContext(), ErrorInfo.BADDEVICETYPE);
    }
}
