package com.ixronix.ul;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * A USB request that owns a little-endian buffer large enough for one stage (16384 bytes) and
 * remembers its slot in the owner's pool.
 */
class McUsbRequest extends UsbRequest
{
    static final int MAX_STAGE_SIZE = 16384;

    /**
     * Each request allocates its own 16384-byte buffer when created, so a full stage fits without
     * reallocating.
     */
    private final ByteBuffer mBuffer = DaqDevice.createByteBuffer(MAX_STAGE_SIZE);
    private int mIndex;

    ByteBuffer getBuffer()
    {return mBuffer;}

    void setIndex(int index)
    {mIndex = index;}

    int getIndex()
    {return mIndex;}
}
