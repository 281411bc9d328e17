package com.ixronix.ul;

/**
 * One entry of the analog input channel/gain queue loaded with AiDevice.aLoadQueue().
 */
public class AQueueElement {
	/** The A/D input channel. */
	public int channel;

	/** The channel mode. */
	public AiChanMode mode;

	/** The input range. */
	public Range range;

	/**
	 * No checks here; the values are validated when a module loads the queue.
	 */
	public AQueueElement(int channel, AiChanMode mode, Range range) {
		this.channel = channel;
		this.mode = mode;
		this.range = range;
	}
}
