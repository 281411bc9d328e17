package com.ixronix.ul;

import java.nio.ByteBuffer;

/**
 * Receives each stage read by BulkInSyncTransferThread. The count is bulkTransfer's result and is
 * negative on failure.
 */
interface BulkInSyncRequestCompletion
{
    /**
     * A negative count means the read failed, so check it before using the buffer.
     */
    void BulkInRequestCompletionRoutine(ByteBuffer buffer, int count);
}
