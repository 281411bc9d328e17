package com.ixronix.ul;

/**
 * Base of the public subsystem classes (AiDevice, AoDevice, DioDevice, CioDevice), which a
 * DaqDevice hands out.
 */
public abstract class IODevice
{
	/**
	 * The constructor is package-private, so only this package can create subsystem objects.
	 */
	IODevice()
	{
	}
}
