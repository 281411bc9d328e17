/*
 * Drives an eight-channel thermocouple USB device by sending short command buffers whose first
 * byte is a command code, using daqDev().intrWrite or intrWriteAndRead. tIn and tInScan decode
 * IEEE-754 floats from the reply, turn the device's sentinel values into errors, and pass every
 * other value through convertTemp. The thermocouple type of a channel is written or read as a
 * sub-item addressed by an ADC index and a channel within that ADC. Codes 0 to 7 map to the eight
 * supported types in both directions. calibrate starts calibration, then polls the status command
 * until a busy bit clears or a poll limit is reached.
 */
package com.ixronix.ul;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/** 
 * Analog input USB TC series device specific module.
 */
class Ai_UsbTc extends Ai_UsbModule
{
    /**
     * Each command code is written at offset 0 of the outgoing buffer.
     */
    final static byte CMD_TIN = 0x18;
    final static byte CMD_TINSCAN = 0x19;
    final static byte CMD_SETITEM = 0x49;
    final static byte CMD_GETITEM = 0x4A;
    final static byte CMD_CALIBRATE = 0x4B;
    final static byte CMD_GETSTATUS = 0x44;		
    /**
     * Added to the channel within an ADC (0 or 1) to form the item byte, so channel 5 gives ADC 2
     * and item 0x11.
     */
    final static byte SUB_ITEM_TC_TYPE = 0x10;	
    /**
     * The GETITEM reply buffer is one byte longer than this.
     */
    final static byte MAX_SUBITEM_SIZE = 4; 

    // Pseudo channel address for CJC device.
    final static int CJC0 = 128;
    /**
     * Only tIn accepts these pseudo channels; tInScan limits channels to 0 through 7.
     */
    final static int CJC1 = 129;

    /**
     * Declares 8 differential thermocouple channels at 24-bit resolution, each accepting all eight
     * types, with no queue types.
     */
    Ai_UsbTc(UsbDaqDevice daqDevice)
    {
        super(daqDevice);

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
    public  double tIn(int channel, TempScale tempScale) throws ULException
    {
        double temp = 0.0;

        // Channel 8 is rejected, while 128 and 129 pass even though they lie above the channel
        // count.
        if ((channel < 0) || (channel >= getTotalNumChans() && channel != CJC0 && channel != CJC1))
            throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

        // The flag byte is 1 when NOSCALE or VOLTS is requested and 0 for any other scale.
        byte nonScaled = ((tempScale == TempScale.NOSCALE) || (tempScale == TempScale.VOLTS)) ? (byte)1 : 0;

        ByteBuffer outBuf = DaqDevice.createByteBuffer(3);
        outBuf.put(0, CMD_TIN);
        outBuf.put(1, (byte)channel);
        outBuf.put(2, nonScaled);

        // The float is read at offset 1; byte 0 of the reply is not examined.
        ByteBuffer inputBuf = DaqDevice.createByteBuffer(5);
        ErrorInfo errInfo = daqDev().intrWriteAndRead(outBuf, inputBuf);
        if (errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errInfo);

        // Device sends a floating point value in IEEE-754 format
        // and includes error code if any
        double tempC = inputBuf.getFloat(1);

        // Sentinels are matched after truncating to int, so -8888.4 also counts as -8888. A value
        // of -9999 makes the method return 0.0 whatever the scale.
        switch((int)tempC)
        {
        case -8888:
            throw new ULException(getAppContext(), ErrorInfo.OPENCONNECTION);
        case -9000:
            throw new ULException(getAppContext(), ErrorInfo.NOTREADY);
        case -9999:
        {
            // leave value to be zero as default
            break;
        }
        default:
        {
            temp = convertTemp(tempC, tempScale);
            break;
        }
        }

        return temp;
    }

    @Override
    public void tInScan(int lowChan, int highChan, TempScale tempScale, double[] data) 
            throws ULException
    {	
        // Only real channels 0 through total-1 are allowed, so CJC0 and CJC1 are rejected here.
        if (lowChan < 0 || lowChan >= getTotalNumChans() 
                || highChan < 0 || highChan >= getTotalNumChans() 
                || highChan < lowChan)
            throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

        int chanCount = highChan - lowChan + 1;

        if (data == null)
            throw new ULException(getAppContext(), ErrorInfo.BADDATARRAY);

        if (data.length < chanCount)
            throw new ULException(getAppContext(), ErrorInfo.BADDATARRAYSIZE);	

        byte nonScaled = ((tempScale == TempScale.NOSCALE) || (tempScale == TempScale.VOLTS)) ? (byte)1 : 0;

        ByteBuffer outBuf = DaqDevice.createByteBuffer(4);
        outBuf.put(0, CMD_TINSCAN);
        outBuf.put(1, (byte)lowChan);
        outBuf.put(2, (byte)highChan);
        outBuf.put(3, nonScaled);

        // With at most 8 channels, the reads stay within the 1 + 8 × 4 bytes of this reply.
        ByteBuffer inputBuf = DaqDevice.createByteBuffer(32 + 1);	// 8 temperatures + length byte
        ErrorInfo errInfo = daqDev().intrWriteAndRead(outBuf, inputBuf);

        if (errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errInfo);


        // Rewinding and skipping the length byte lets each getFloat read the next channel in
        // sequence from offset 1.
        inputBuf.rewind();
        inputBuf.get();	// length byte

        // data[0] always holds lowChan's value. A sentinel does not stop the loop, and a later
        // sentinel overwrites the error stored by an earlier one. For -8888 the entry becomes
        // -9999.0; for -9000 and -9999 it keeps whatever the caller passed in.
        for (int i = 0; i < chanCount; ++i)			
        {
            double tempC = inputBuf.getFloat();
            switch((int)tempC)
            {
            case -8888:
            {
                errInfo = ErrorInfo.OPENCONNECTION;
                data[i] = -9999.0;
                break;
            }
            case -9000:
            {
                errInfo = ErrorInfo.NOTREADY;
                // leave value unchanged
                break;
            }
            case -9999:
                // leave value unchanged
                break;
            default:
            {
                data[i] = convertTemp(tempC, tempScale);
                break;
            }
            }			
        }

        // The exception comes only after every channel has been processed, so data already holds
        // the converted values of the good channels.
        if (errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errInfo);
    }	

    /**
     * Two channels share each ADC, for example channel 5 maps to ADC 2.
     */
    int getAdc(int chan)
    {
        return chan / 2;
    }

    /**
     * Gives the channel within its ADC, for example channel 5 gives 1.
     */
    int getAdcChan(int chan)
    {
        return chan % 2;
    }
    
    void addSupportedTcTypes()
    {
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
     * These codes must stay the exact inverse of convertTcCodeToTcType, since getChanTcType
     * decodes with it.
     */
    int convertTcTypeToTcCode(TcType tcType) throws ULException
    {
    	int tcCode;
    	switch(tcType)
    	{
    	case J:
    		tcCode = 0;
    		break;
    	case K:
    		tcCode = 1;
    		break;
    	case T:
    		tcCode = 2;
    		break;
    	case E:
    		tcCode = 3;
    		break;
    	case R:
    		tcCode = 4;
    		break;
    	case S:
    		tcCode = 5;
    		break;
    	case B:
    		tcCode = 6;
    		break;
    	case N:
    		tcCode = 7;
    		break;
    	default:
    		throw new ULException(getAppContext(), ErrorInfo.BADTCTYPE);		
    	}
    	return tcCode;
    }
    
    TcType convertTcCodeToTcType(int tcCode) throws ULException
    {
    	TcType tcType;
    	switch(tcCode)
    	{
    	case 0:
    		tcType = TcType.J;
    		break;
    	case 1:
    		tcType = TcType.K;
    		break;
    	case 2:
    		tcType = TcType.T;
    		break;
    	case 3:
    		tcType = TcType.E;
    		break;
    	case 4:
    		tcType = TcType.R;
    		break;
    	case 5:
    		tcType = TcType.S;
    		break;
    	case 6:
    		tcType = TcType.B;
    		break;
    	case 7:
    		tcType = TcType.N;
    		break;
    	default:
    		throw new ULException(getAppContext(), ErrorInfo.BADTCTYPE);		
    	}
    	return tcType;
    }

    @Override
    void setChanTcType(int chanNum, TcType tcTyp) throws ULException
    {
        if (chanNum < 0 || chanNum >= getTotalNumChans())
            throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);
  
       	// The new type is sent in a 4-byte write, and no reply is read back.
       	byte adc = (byte)getAdc(chanNum);
    	byte adcChan = (byte)getAdcChan(chanNum);

    	byte tcCode = (byte)convertTcTypeToTcCode(tcTyp);

        ByteBuffer outBuf = DaqDevice.createByteBuffer(4);
        outBuf.put(0, CMD_SETITEM);
        outBuf.put(1, adc);
        outBuf.put(2, (byte)(adcChan + SUB_ITEM_TC_TYPE));
        outBuf.put(3, tcCode);

        ErrorInfo errInfo = daqDev().intrWrite(outBuf);
        if (errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errInfo);
    }
    
    @Override
    TcType getChanTcType(int chanNum) throws ULException
    {
        if (chanNum < 0 || chanNum >= getTotalNumChans())
            throw new ULException(getAppContext(), ErrorInfo.BADADCHAN);

    	byte adc = (byte)getAdc(chanNum);
    	byte adcChan = (byte)getAdcChan(chanNum);

        ByteBuffer outBuf = DaqDevice.createByteBuffer(3);
        outBuf.put(0, CMD_GETITEM);
        outBuf.put(1, adc);
        outBuf.put(2, (byte)(adcChan + SUB_ITEM_TC_TYPE));

        ByteBuffer inputBuf = DaqDevice.createByteBuffer(1 + MAX_SUBITEM_SIZE);	
        ErrorInfo errInfo = daqDev().intrWriteAndRead(outBuf, inputBuf);

        if (errInfo != ErrorInfo.NOERROR)
            throw new ULException(getAppContext(), errInfo);

        // The signed byte is widened to int; any code outside 0 to 7 makes convertTcCodeToTcType
        // throw BADTCTYPE.
        int tcCode = (int)inputBuf.get(1);
        
        return convertTcCodeToTcType(tcCode);
    }    

    @Override
	void calibrate() throws ULException
	{
		
        // After put, the position is 1. That is why the buffer is rewound below before GETSTATUS
        // is written over CMD_CALIBRATE.
        ByteBuffer outBuf = DaqDevice.createByteBuffer(1);
        outBuf.put(CMD_CALIBRATE);

        ErrorInfo errInfo = daqDev().intrWrite(outBuf);
		if (errInfo == ErrorInfo.NOERROR)
		{	
            ByteBuffer inputBuf = DaqDevice.createByteBuffer(2);	
            outBuf.rewind();
            outBuf.put(CMD_GETSTATUS);

			byte status;
			int n = 0;
			
			// Polls every 500 ms while bit 0 of the status is set. n reaches 25 on the last pass,
			// so there are at most 25 polls, about 12.5 s of waiting.
			do 
			{
				try 
				{
					Thread.sleep(500);
				} catch (InterruptedException e1) 
				{

					e1.printStackTrace();
					// Restores the interrupt flag. With the flag set, each later sleep throws at
					// once, so the remaining polls run back to back.
					Thread.currentThread().interrupt();
				}

				errInfo = daqDev().intrWriteAndRead(outBuf, inputBuf);
				if (errInfo != ErrorInfo.NOERROR)
					throw new ULException(getAppContext(), errInfo);
				// The status byte is at offset 1. Rewinding resets inputBuf for the next read.
				status = inputBuf.get(1);
				inputBuf.rewind();	
				n++;
			}
			while (((status & 0x01) == 0x01) && (n <= 24));

			// A busy bit still set after the final poll is reported as DEADDEV.
			if ((status & 0x01) == 0x01)
			{
				throw new ULException(getAppContext(), ErrorInfo.DEADDEV);
			}
		}
		else
			throw new ULException(getAppContext(), errInfo);
	}
}
