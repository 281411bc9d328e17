/*
 * Describes a 12-bit, 8-input analog-input subsystem and turns scan and queue requests into device
 * commands. The constructor registers the channel counts, ranges, rates, queue limits and
 * calibration layout on the base class. scanConfigArray builds the 10-byte scan setup and takes
 * its last byte from getOptionsCode. loadQueue sends channel/range byte pairs encoded by
 * getChanCode and mapRangeCode, reading either a contiguous channel span or the list that
 * aLoadQueue validated into mAQueue. setSync sends the clock-source byte. Single-ended inputs
 * accept only ±10 V, while differential inputs accept eight bipolar ranges.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

class Ai_Usb7204 extends Ai_Usb7000
{
	/**
	 * 32 * 1024 = 32768, passed to setFifoSize.
	 */
	private static final int FIFO_SIZE = 32 * 1024;
	
    /**
     * Command codes sent through daqDev().send by loadQueue and setSync.
     */
    private static final int CMD_LOAD_QUEUE = 0x13;
    private static final int CMD_SETSYNC = 0x43;
	
    Ai_Usb7204(UsbDaqDevice daqDevice)
    {
		super(daqDevice);
        EnumSet<AiScanOption> scanOptions = EnumSet.of(AiScanOption.DEFAULTIO, AiScanOption.CONTINUOUS,
				AiScanOption.EXTTRIGGER, AiScanOption.EXTCLOCK, AiScanOption.BLOCKIO, AiScanOption.SINGLEIO,
				AiScanOption.BLOCKIO, AiScanOption.NOCALIBRATEDATA, AiScanOption.RETRIGGER);
        setScanOptions(scanOptions);
        hasPacer(true);

        setTotalNumChans(8);
        // Differential inputs pair up the 8 physical inputs, so only 4 differential channels
        // exist; getCalCoefIndex relies on this count of 4.
        setNumChans(AiChanMode.DIFFERENTIAL, 4);
        setNumChans(AiChanMode.SINGLE_ENDED, 8);
        // Set ChanType from 0-7
        addChanType(0, 7, AiChanType.VOLTAGE);
        setResolution(12);
        setMaxScanRate(50000.0);
        setMaxThroughput(50000.0);
        setMaxBurstRate(0.0);
        setMaxBurstThroughput(0.0);
        setFifoSize(FIFO_SIZE);

        setChanModes(EnumSet.of(AiChanMode.DIFFERENTIAL, AiChanMode.SINGLE_ENDED));
        addSupportedRanges();

        setUnits(EnumSet.of(AiUnit.VOLTS, AiUnit.COUNTS));
        setTriggerTypes(EnumSet.of(TriggerType.TRIG_POS_EDGE, TriggerType.TRIG_NEG_EDGE));
		
        // max queue length for differential and single ended modes
        setMaxQueueLength(AiChanMode.DIFFERENTIAL, 16);
        setMaxQueueLength(AiChanMode.SINGLE_ENDED, 16);

        setQueueTypes(EnumSet.of(AiQueueType.CHANNEL, AiQueueType.GAIN));
        setChanQueueLimitations(EnumSet.noneOf(AiChanQueueLimitation.class));
		// For channels 0-7, getCalCoefIndex yields indices up to 8*4+7 = 39, which stays within
		// the 2*20 = 40 coefficients set here.
		setCalCoefsStartAddr(0xB0);
        setCalDateAddr(0x50);
		setCalCoefCount(2*20);
        // Each sample occupies 2 bytes, enough for the 12-bit resolution.
        setSampleSize(2);
    }
	
    /**
     * Builds the 10-byte scan setup: bytes 0-1 zero, bytes 2-5 the int sample count, byte 6 the
     * pacer prescale index, bytes 7-8 the pacer period as a short, and byte 9 the option flags.
     */
    @Override
    ByteBuffer scanConfigArray(int lowChan, int highChan, int samplesPerChan, 
                double frequency, EnumSet<AiScanOption> options)
    {
		int sampleCount = samplesPerChan;
		int numChans = highChan - lowChan + 1;
        // set totalCount for finite scans, no retrigger mode
        // specify numberScans for finite scans in retrigger mode
        // for continuous scans with or without retrigger mode,
        // totalCount should be set to zero

		ByteBuffer byteBuf = DaqDevice.createByteBuffer(10);
		
        // When a queue is loaded, its length sets the channel count and lowChan/highChan no longer
        // matter for pacing.
        if (queueEnabled())
            numChans = mAQueue.size();

        if (options.contains(AiScanOption.CONTINUOUS))
		{
			sampleCount = 0;
		}
        // With retrigger, the count is the number of samples per trigger. Finite example with
        // samplesPerChan 1000: mRetrigCount 500 gives 500, and 2000 is clamped to 1000. In a
        // continuous scan mRetrigCount is used as is. A value of 0 or below falls back to
        // samplesPerChan, even in a continuous scan.
        if (options.contains(AiScanOption.RETRIGGER))
        {
            if (mRetrigCount <= 0)
                    sampleCount = samplesPerChan;
            else if (!options.contains(AiScanOption.CONTINUOUS))
            {
                if (mRetrigCount > samplesPerChan)
                    sampleCount = samplesPerChan;
                else
                    sampleCount = mRetrigCount;
            }
            else
                sampleCount = mRetrigCount;
        }

		//Frequency is the frequency that a single scan is conducted.
		//The pacer's frequency is nChans * frequency
		frequency *= numChans;
        // The pacer runs at the per-sample rate, e.g. 1000 scans/s over 4 channels gives 4000 Hz.
        PacerParams pacerParams = calcPacerPeriod(frequency, options);
		
		// Converts the achieved per-sample rate back to a per-scan rate, e.g. 4000 / 4 = 1000.
		setActualScanRate(actualScanRate() / numChans);

        byte optionFlags = getOptionsCode(options);

		byteBuf.put(0, (byte)0x00);
		byteBuf.put(1, (byte)0x00);
		byteBuf.putInt(2, sampleCount);
		byteBuf.put(6, (byte)pacerParams.prescale_index);
		byteBuf.putShort(7, (short)pacerParams.period);
		byteBuf.put(9, optionFlags);
		
		return byteBuf;
    }
    
    /**
     * Bit 0x01 marks a finite scan without retrigger, 0x02 single-sample transfer, 0x04 an
     * external trigger (also set by retrigger), 0x20 retrigger, and 0x10 is always set. Example:
     * finite, block transfer, EXTTRIGGER gives 0x01|0x04|0x10 = 0x15; continuous retrigger with
     * SINGLEIO gives 0x02|0x24|0x10 = 0x36.
     */
    @Override
    protected byte getOptionsCode(EnumSet<AiScanOption> options)
    {
        byte optionsCode = 0x00;

        if (!options.contains(AiScanOption.RETRIGGER) && !options.contains(AiScanOption.CONTINUOUS))
            optionsCode = 0x01;
        
        if (mTransferMode == TransferMode.SINGLEIO)
            optionsCode |= 0x02;

        if (options.contains(AiScanOption.RETRIGGER))
            optionsCode |= (0x20 | 0x04);
        else if (options.contains(AiScanOption.EXTTRIGGER))
            optionsCode |= 0x04;
        
        optionsCode |= 0x10;
        
        return optionsCode;
    }

    /**
     * Range codes overlap between modes (both single-ended ±10 V and differential ±20 V are 0);
     * the mode itself travels in the channel byte built by getChanCode.
     */
    @Override
    protected int mapRangeCode(AiChanMode chanMode, Range range) throws ULException
    {
		int rangeCode;
        if (chanMode == AiChanMode.SINGLE_ENDED)  /* auto-range */
        {
            switch (range)
            {
                case BIP10VOLTS:
                    rangeCode = 0;
                    break;
                default:
                    throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
            }
        }
        else
        {
            switch (range)
            {
                case BIP20VOLTS:
                    rangeCode = 0;
                    break;
                case BIP10VOLTS:
                    rangeCode = 1;
                    break;
                case BIP5VOLTS:
                    rangeCode = 2;
                    break;
                case BIP4VOLTS:
                    rangeCode = 3;
                    break;
                case BIP2PT5VOLTS:
                    rangeCode = 4;
                    break;
                case BIP2VOLTS:
                    rangeCode = 5;
                    break;
                case BIP1PT25VOLTS:
                    rangeCode = 6;
                    break;
                case BIP1VOLTS:
                    rangeCode = 7;
                    break;
                default:
                    throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
            }
        }
		return rangeCode;
    }

    /**
     * The coefficient table is gain-major, with one row of getNumChans(DIFFERENTIAL) = 4 entries
     * per gain. Examples: differential ±5 V on channel 3 gives 2*4+3 = 11, and single-ended
     * channel 5 gives 8*4+5 = 37.
     */
    @Override
    int getCalCoefIndex(int channel, AiChanMode chanMode, Range range) throws ULException
    {
		int gainIndex;
		
		check_GetCalCoefIndex_Args(channel, chanMode, range);

        if (chanMode == AiChanMode.SINGLE_ENDED)  /* auto-range */
        {
            switch (range)
            {
                case BIP10VOLTS:
                    gainIndex = 8;
                    break;
                default:
                    throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
            }
        }
        else
        {
            switch (range)
            {
                case BIP20VOLTS:
                    gainIndex = 0;
                    break;
                case BIP10VOLTS:
                    gainIndex = 1;
                    break;
                case BIP5VOLTS:
                    gainIndex = 2;
                    break;
                case BIP4VOLTS:
                    gainIndex = 3;
                    break;
                case BIP2PT5VOLTS:
                    gainIndex = 4;
                    break;
                case BIP2VOLTS:
                    gainIndex = 5;
                    break;
                case BIP1PT25VOLTS:
                    gainIndex = 6;
                    break;
                case BIP1VOLTS:
                    gainIndex = 7;
                    break;
                default:
                    throw new ULException(getAppContext(), ErrorInfo.BADRANGE);
            }
        }
        return gainIndex * getNumChans(AiChanMode.DIFFERENTIAL) + channel;
    }

    /**
     * Registers the same mode/range pairs that mapRangeCode and getCalCoefIndex accept.
     */
    void addSupportedRanges()
    {
        addRange(AiChanMode.SINGLE_ENDED, Range.BIP10VOLTS);

        addRange(AiChanMode.DIFFERENTIAL, Range.BIP20VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP10VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP5VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP4VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP2PT5VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP2VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP1PT25VOLTS);
        addRange(AiChanMode.DIFFERENTIAL, Range.BIP1VOLTS);
    }
    
    /**
     * A null or empty array clears the queue. Otherwise every element must be non-null, use a
     * supported mode shared with the first element, fit that mode's queue length and channel
     * count, and have a range mapRangeCode accepts. The list is built in a temporary and assigned
     * only after all checks pass, so a rejected queue leaves mAQueue unchanged.
     */
    @Override
    synchronized void aLoadQueue(AQueueElement[] queue) throws ULException
    {
        ArrayList<AQueueElement> tempAQueue;
		AiChanMode chanMode;
		
		if ((queue == null) || (queue.length == 0))
        {
            mAQueue = null;
        }
        else
        {
            tempAQueue = new ArrayList<AQueueElement>();

            // A null first element leaves chanMode null, but the loop rejects that element at
            // index 0 before the mode is compared.
            chanMode = queue[0] == null ? null : queue[0].mode;
			
			EnumSet<AiChanMode> supportedChanModes = getChanModes();
			
            for (int i = 0; i < queue.length; i++)
            {
                if (queue[i] == null)
                    throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
                if (queue[i].mode == null || !supportedChanModes.contains(queue[i].mode))
                    throw new ULException(getAppContext(), ErrorInfo.BADCHANMODE);
                if (queue.length > getMaxQueueLength(queue[i].mode))
                    throw new ULException(getAppContext(), ErrorInfo.BADQUEUESIZE);
                if (chanMode != queue[i].mode)
                    throw new ULException(getAppContext(), ErrorInfo.MIXEDCHANMODE);
                if (queue[i].channel >= getNumChans(chanMode))
                    throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
                mapRangeCode(queue[i].mode, queue[i].range);  // throws ULException
                tempAQueue.add(queue[i]);                
            }
            mAQueue = tempAQueue;
        }

    }
	
    /**
     * Single-ended channels carry bit 0x08, so single-ended channel 5 becomes 0x0D, while
     * differential channels 0-3 pass through unchanged.
     */
    int getChanCode(AiChanMode mode, int chan)
    {
		int chanCode = chan;
		if (mode == AiChanMode.SINGLE_ENDED)
			chanCode |= 0x08;  /* autorange code */
		return chanCode;
    }
    
    /**
     * Builds channel/range pairs from either lowChan..highChan with one mode and range, or from
     * the loaded queue. It tells the input transfer which channel mode to decode and sends the
     * pairs with CMD_LOAD_QUEUE.
     */
    @Override
    protected void loadQueue(int lowChan, int highChan, AiChanMode mode,
                    Range range) throws ULException
    {
        int[] chanArray, rangeArray;
        int chanCount;
        int idx = 0, i, pairCount = 0;
		ErrorInfo errInfo;

        chanCount = highChan - lowChan + 1;

        // Sized to the 16-entry queue maximum, which bounds both a contiguous span and a loaded
        // queue.
        chanArray = new int[getMaxQueueLength(AiChanMode.SINGLE_ENDED)];  //Max possible number of bytes to output
        rangeArray = new int[getMaxQueueLength(AiChanMode.SINGLE_ENDED)];

        if (!queueEnabled())
        {
            for (idx = 0; idx < chanCount; idx++)
            {
                chanArray[idx] = getChanCode(mode, lowChan + idx);
                rangeArray[idx] = mapRangeCode(mode, range);  //throws ULException
                pairCount++;
            }
			
            daqDev().mTransferIn.setChanMode(mode);
        }
        else
        {
            for (i = 0; i < mAQueue.size(); i++)
            {
                chanArray[i] = getChanCode(mAQueue.get(i).mode, mAQueue.get(i).channel);
                rangeArray[i] = mapRangeCode(mAQueue.get(i).mode, mAQueue.get(i).range);
                pairCount++;
            }

            // Every queue element shares the first element's mode, as enforced by aLoadQueue, so
            // that mode stands for the whole queue.
            daqDev().mTransferIn.setChanMode(mAQueue.get(0).mode);
        }
		
		//Each channel tag and range code occupy one byte, and there is a byte for pairCount
		int buf_len = pairCount * 2 + 1;
		// Example: 3 pairs give 7 bytes laid out as [3, ch0, r0, ch1, r1, ch2, r2].
		byte[] buffer = new byte[buf_len];

		buffer[0] = (byte)pairCount;		
		int pairNum;
		int bufIdx;
		for (pairNum=0;pairNum<pairCount;pairNum++)
		{
			bufIdx=(pairNum * 2) + 1;
			buffer[bufIdx] = (byte)chanArray[pairNum];
			buffer[bufIdx+1] = (byte)rangeArray[pairNum];
		}

		errInfo = daqDev().send(CMD_LOAD_QUEUE, 0, 0, buffer, buffer.length, 
					1000);
        // Any device error reported by send is raised as a ULException carrying that error.
        if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
    }

	/**
	 * Sends a single mode byte: 2 selects the external clock and 0 the internal one.
	 */
	@Override
	void setSync(boolean extClk) throws ULException
	{
		byte [] mode = new byte[1];
        ErrorInfo errInfo;
		
		if (extClk)
			mode[0] = 2;
		else
			mode[0] = 0;

		errInfo = daqDev().send(CMD_SETSYNC, 0, 0, mode, 1, 1000);
        if (errInfo != ErrorInfo.NOERROR)
			throw new ULException(getAppContext(), errInfo);
	}	
}
