package com.ixronix.ul;

/**
 * Receives a queued request once the transfer thread has taken it back from the connection.
 */
interface RequestCompletion
{
    /**
     * The request comes back with its index, so the implementation can find its pool slot.
     */
    void RequestCompletionRoutine(McUsbRequest request);
}
