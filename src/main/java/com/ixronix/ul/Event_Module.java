/*
 * Tracks which event types a device supports, records a listener for each enabled type, and
 * delivers occurrences to listeners on a background thread. Producers call setCurrentEventAndData,
 * which marks the stored DaqEvent and wakes the thread through mNotifier. The thread then takes a
 * snapshot with getCurrentEventsAndData, resets what it took and calls each listener. Reads and
 * removals of mEnabledEvents by the producer, collector, reset and disable paths happen under
 * mEventLock, while mEventOccured and the wait/notify handshake use mNotifier. enableEvent starts
 * the thread when none is alive, and disableEvent stops it once no type remains enabled.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

class Event_Module extends IO_Module
{
	private static final String TAG = "UL->"+Event_Module.class.getSimpleName();

	/**
	 * Null until the first enableEvent, and again after disableEvent removes the last enabled
	 * type.
	 */
	Event_Thread mEventThread = null;
	/**
	 * Set under mNotifier by setCurrentEventAndData and cleared by getCurrentEventsAndData; tells
	 * the woken thread whether there is anything to collect.
	 */
	boolean mEventOccured = false;

	/**
	 * Only grows; enableEvent rejects any type missing from it with BADEVENTTYPE.
	 */
	EnumSet<DaqEventType> mSupportedEventTypes = EnumSet.noneOf(DaqEventType.class);

	/**
	 * A key's presence means the type is enabled; its DaqEvent holds the parameter, the listener
	 * and the latest occurrence data.
	 */
	EnumMap<DaqEventType, DaqEvent> mEnabledEvents = new EnumMap<DaqEventType, DaqEvent>(
			DaqEventType.class);

	Object mEventLock = new Object();

	/**
	 * Reused on every collection, so a returned list stays valid only until the next call clears
	 * it.
	 */
	ArrayList<DaqEvent> mCurrentEvents = new ArrayList<DaqEvent>();

	Object mNotifier = new Object();

	Event_Module(DaqDevice daqDevice)
	{
		super(daqDevice);
	}

	/**
	 * Adds to the set rather than replacing it, so two calls leave the union of both sets.
	 */
	void setSupportedEvents(EnumSet<DaqEventType> eventType)
	{
		mSupportedEventTypes.addAll(eventType);
	}

	EnumSet<DaqEventType> getSupportedEvents()
	{
		// Returns a copy, so callers cannot change the supported set.
		return mSupportedEventTypes.clone();
	}

	/**
	 * All arguments are checked before anything is added, so a failing call enables nothing. Every
	 * type in the set shares the one parameter and listener. The method locks this object, the
	 * same monitor as disableEvent, so the thread start and stop cannot interleave.
	 */
	synchronized void enableEvent(EnumSet<DaqEventType> eventTypes, Object eventParameter,
			DaqEventListener eventListener) throws ULException
	{
		check_EnableEvent_Args(eventTypes, eventParameter, eventListener);
		addEnabledEvents(eventTypes, eventParameter, eventListener);
		// Also replaces a thread that has already ended, for example one stopped by an earlier
		// disableEvent.
		if (mEventThread == null || (mEventThread != null && !mEventThread.isAlive()))
		{
			mEventThread = new Event_Thread();
			mEventThread.setPriority(Thread.NORM_PRIORITY);
			mEventThread.start();
		}
	}

	/**
	 * Types that are not enabled are skipped without error.
	 */
	synchronized void disableEvent(EnumSet<DaqEventType> eventTypes) throws ULException
	{
		check_DisableEvent_Args(eventTypes);

		Iterator<DaqEventType> eventTypeIter = eventTypes.iterator();

		// Removed under mEventLock, so the scan and event threads never look up a type that
		// vanishes between their check and their use.
		synchronized (mEventLock)
		{
			while (eventTypeIter.hasNext())
			{
				DaqEventType evType = eventTypeIter.next();
				if (mEnabledEvents.containsKey(evType))
					mEnabledEvents.remove(evType);
			}
		}

		// The thread is stopped only when the last enabled type has been removed.
		if (mEventThread != null && mEventThread.isAlive() && mEnabledEvents.size() == 0)
		{
			// terminateEventThread reads mEventThread to set the flag, so it must run before the
			// field is nulled; the local keeps the thread for the wait loop.
			Event_Thread eventThread = mEventThread;
			terminateEventThread();
			mEventThread = null;

			try
			{
				ULLog.d(TAG, "Waiting for event thread to die");
				// A listener that disables the last event runs on the event thread itself, and a
				// thread joining itself would block forever. The wait gives up this monitor, which a
				// listener calling enableEvent or disableEvent meanwhile needs.
				if (Thread.currentThread() != eventThread)
					while (eventThread.isAlive())
						wait(10);
				ULLog.d(TAG, "Event thread died");
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sets the flag and notifies while holding mNotifier. waitForEvent checks the same flag under
	 * that monitor, so the wake-up cannot be lost between its check and its wait.
	 */
	void terminateEventThread()
	{
		synchronized (mNotifier)
		{
			if (mEventThread != null)
				mEventThread.mTerminateThread = true;
			mNotifier.notify();
		}
	}

	/**
	 * Data from an earlier occurrence that has not been collected yet is overwritten. Locks are
	 * taken in the order mEventLock, then mNotifier.
	 */
	void setCurrentEventAndData(DaqEventType eventType, Object eventData, ErrorInfo errInfo)
	{
		ULLog.d(TAG, "setCurrentEventAndData<-----");

		synchronized (mEventLock)
		{
			if (mEnabledEvents.containsKey(eventType))
			{
				mEnabledEvents.get(eventType).setEventData(eventData);
				mEnabledEvents.get(eventType).setErrorInfo(errInfo);
				mEnabledEvents.get(eventType).setEvent();

				synchronized (mNotifier)
				{
					mEventOccured = true;
					mNotifier.notify();
				}
			}
			else
				ULLog.d(TAG, "Event type: " + eventType + "is not enabled!!!!!");
		}
		ULLog.d(TAG, "setCurrentEventAndData----->");
	}

	/**
	 * Each occurrence is reported once, because the stored event is reset as it is taken. For
	 * example, if ON_END_OF_INPUT_SCAN and ON_DATA_AVAILABLE occur together, the result is the
	 * ON_DATA_AVAILABLE copy followed by the ON_END_OF_INPUT_SCAN copy.
	 */
	ArrayList<DaqEvent> getCurrentEventsAndData()
	{
		ULLog.d(TAG, "getCurrentEventsAndData<-----");

		DaqEvent daqEvent;
		Iterator<Map.Entry<DaqEventType, DaqEvent>> entries;
		// Some events may occur together.
		// All other events are reported first, then at last in this order:
		// ON_INPUT_SCAN_ERROR, ON_OUTPUT_SCAN_ERROR,
		// ON_END_OF_INPUT_SCAN, ON_END_OF_OUTPUT_SCAN
		DaqEvent onAiErrorEvent = null, onEndOfAiScanEvent = null, onAoErrorEvent = null, onEndOfAoScanEvent = null;

		synchronized (mEventLock)
		{
			mCurrentEvents.clear();

			entries = mEnabledEvents.entrySet().iterator();

			while (entries.hasNext())
			{
				Map.Entry<DaqEventType, DaqEvent> entry = entries.next();
				// Cloning before the reset keeps this occurrence's data for the listener while
				// producers may already be marking the stored event again.
				daqEvent = (DaqEvent) entry.getValue().clone();
				if (daqEvent.eventOccured())
				{
					if (daqEvent.getEventType() == DaqEventType.ON_INPUT_SCAN_ERROR)
						onAiErrorEvent = daqEvent;
					else if (daqEvent.getEventType() == DaqEventType.ON_OUTPUT_SCAN_ERROR)
						onAoErrorEvent = daqEvent;
					else if (daqEvent.getEventType() == DaqEventType.ON_END_OF_INPUT_SCAN)
						onEndOfAiScanEvent = daqEvent;
					else if (daqEvent.getEventType() == DaqEventType.ON_END_OF_OUTPUT_SCAN)
						onEndOfAoScanEvent = daqEvent;
					else
						mCurrentEvents.add(daqEvent);
					// Resets the stored entry, not the clone handed to the listener.
					mEnabledEvents.get(daqEvent.getEventType()).resetEvent();
				}
			}
			if (onAiErrorEvent != null)
				mCurrentEvents.add(onAiErrorEvent);
			if (onAoErrorEvent != null)
				mCurrentEvents.add(onAoErrorEvent);
			if (onEndOfAiScanEvent != null)
				mCurrentEvents.add(onEndOfAiScanEvent);
			if (onEndOfAoScanEvent != null)
				mCurrentEvents.add(onEndOfAoScanEvent);
			// setCurrentEventAndData needs mEventLock, which is held here, so any event that
			// arrives after this point sets the flag again and is not missed.
			mEventOccured = false;
		}
		ULLog.d(TAG, "getCurrentEventsAndData----->");

		return mCurrentEvents;
	}

	EnumSet<DaqEventType> getEnabledEvents()
	{
		// Returns a fresh set, so callers cannot change which events are enabled.
		EnumSet<DaqEventType> enableEvents = EnumSet.noneOf(DaqEventType.class);
		enableEvents.addAll(mEnabledEvents.keySet());
		return enableEvents;
	}

	/**
	 * The type must be enabled, because the map lookup is dereferenced. Types other than
	 * ON_DATA_AVAILABLE hold 0.
	 */
	Object getEventParameter(DaqEventType eventType)
	{
		return mEnabledEvents.get(eventType).getEventParameter();
	}

	/**
	 * Drops pending occurrences of the given types without calling their listeners; types that are
	 * not enabled are ignored.
	 */
	void resetCurrentEvent(EnumSet<DaqEventType> eventTypes)
	{
		synchronized (mEventLock)
		{
			Iterator<DaqEventType> eventTypeIter = eventTypes.iterator();

			while (eventTypeIter.hasNext())
			{
				DaqEventType evType = eventTypeIter.next();
				if (mEnabledEvents.containsKey(evType))
					mEnabledEvents.get(evType).resetEvent();
			}
		}
	}

	void check_EnableEvent_Args(EnumSet<DaqEventType> eventTypes, Object eventParameter,
			DaqEventListener eventListener) throws ULException
	{
		if (eventTypes == null || eventTypes.size() == 0)
			throw new ULException(getAppContext(), ErrorInfo.BADEVENTTYPE);

		Iterator<DaqEventType> eventTypeIter = eventTypes.iterator();

		while (eventTypeIter.hasNext())
		{
			DaqEventType eventType = eventTypeIter.next();
			if (!mSupportedEventTypes.contains(eventType))
				throw new ULException(getAppContext(), ErrorInfo.BADEVENTTYPE);
			if (mEnabledEvents.containsKey(eventType))
				throw new ULException(getAppContext(), ErrorInfo.ALREADYENABLED);
		}

		// Events cannot be enabled while the device has a scan running.
		if (daqDev().isScanRunning())
			throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);

		validateEventParameter(eventTypes, eventParameter);

		if (eventListener == null)
			throw new ULException(getAppContext(), ErrorInfo.BADEVENTLISTENER);
	}

	void check_DisableEvent_Args(EnumSet<DaqEventType> eventType) throws ULException
	{
		if (eventType == null || eventType.size() == 0)
			throw new ULException(getAppContext(), ErrorInfo.BADEVENTTYPE);
	}

	/**
	 * Only ON_DATA_AVAILABLE takes a parameter, which must be a non-negative whole Number. 100 and
	 * 100.0 pass, while 2.5, -1 and NaN fail. A null or non-Number value throws inside the try and
	 * is also reported as BADEVENTPARAMETER.
	 */
	void validateEventParameter(EnumSet<DaqEventType> eventTypes, Object eventParameter)
			throws ULException
	{
		boolean invalidParameter = false;

		if (eventTypes.contains(DaqEventType.ON_DATA_AVAILABLE))
		{
			try
			{
				Double eventSize = ((Number) eventParameter).doubleValue();

				if (eventSize < 0 || !(eventSize % 1 == 0))
					invalidParameter = true;
			} catch (Exception e)
			{
				invalidParameter = true;
			}

		}

		if (invalidParameter)
			throw new ULException(getAppContext(), ErrorInfo.BADEVENTPARAMETER);
	}

	/**
	 * Each type gets its own DaqEvent. Every type except ON_DATA_AVAILABLE stores the boxed 0 as
	 * its parameter.
	 */
	synchronized void addEnabledEvents(EnumSet<DaqEventType> eventType, Object eventParameter,
			DaqEventListener eventListener)
	{
		DaqEvent daqEvent;
		DaqEventType eventType_Loc;
		Object eventValue;
		Iterator<DaqEventType> eventTypeIter = eventType.iterator();

		while (eventTypeIter.hasNext())
		{
			eventType_Loc = eventTypeIter.next();
			eventValue = 0;

			if (eventType_Loc == DaqEventType.ON_DATA_AVAILABLE)
			{
				eventValue = eventParameter;
			}
			daqEvent = new DaqEvent(eventType_Loc, eventValue, eventListener);
			mEnabledEvents.put(eventType_Loc, daqEvent);

		}
	}

	/**
	 * Must run on an Event_Thread because of the cast. It waits at most once and returns on any
	 * wake-up; the run loop re-checks both flags.
	 */
	void waitForEvent()
	{
		try
		{
			synchronized (mNotifier)
			{
				if (!mEventOccured && !((Event_Thread) Thread.currentThread()).mTerminateThread)
					mNotifier.wait();
			}
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private class Event_Thread extends Thread
	{
		// Each thread has its own flag, so a thread started after a listener stopped this one does
		// not keep this one running.
		volatile boolean mTerminateThread = false;

		public void run()
		{
			DaqEvent daqEvent;
			ArrayList<DaqEvent> currentEvents;
			while (!mTerminateThread)
			{
				// mEventOccured is set whenever any enabled event occurs
				waitForEvent();

				// False when the wake-up came from terminateEventThread rather than from an event.
				if (mEventOccured)
				{
					currentEvents = getCurrentEventsAndData();
					Iterator<DaqEvent> eventsIter = currentEvents.iterator();
					// The flag is re-checked before each listener, so a stop requested mid-batch,
					// for example by a listener disabling the last event, skips the remaining
					// events.
					while (!mTerminateThread && eventsIter.hasNext())
					{
						daqEvent = eventsIter.next();
						// Listeners run on this thread one after another, so a slow listener
						// delays delivery of the events after it.
						daqEvent.getListener().onDaqEvent(mDaqDevice, daqEvent.getEventType(),
								daqEvent.getEventData(), daqEvent.getErrorInfo());
					}
				}
			}
		}
	}
}
