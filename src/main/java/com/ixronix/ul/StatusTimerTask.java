package com.ixronix.ul;

import java.util.TimerTask;

/**
 * Polls a module's background scan status from a Timer.
 */
class StatusTimerTask extends TimerTask
{
	private final IO_Module mModule;
	private final ScanDirection mScanDirection;

	StatusTimerTask(IO_Module module, ScanDirection scanDirection)
	{
		mModule = module;
		mScanDirection = scanDirection;
	}

	@Override
	public void run()
	{
		// The returned ErrorInfo is discarded, so the module must record scan errors itself.
		mModule.checkScanStatus(mScanDirection);
	}
}
