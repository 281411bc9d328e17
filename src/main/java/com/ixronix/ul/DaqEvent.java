/*
 * Only the data, error and occurred flag change after construction; the type, parameter and
 * listener stay fixed. setEvent and resetEvent raise and clear the occurred flag that eventOccured
 * reports.
 */
package com.ixronix.ul;

/**
 * One enabled event type with its listener, its parameter and the data of its last occurrence.
 */
class DaqEvent implements Cloneable
{
	private final DaqEventType mEventType;
	private final Object mEventParameter;
	private final DaqEventListener mListener;
	private Object mEventData = null;
	/**
	 * Stays NOERROR until setErrorInfo stores another value.
	 */
	private ErrorInfo mErrorInfo = ErrorInfo.NOERROR;
	private boolean mEventOccured = false;

	DaqEvent(DaqEventType eventType, Object eventParameter, DaqEventListener listener)
	{
		mEventType = eventType;
		mEventParameter = eventParameter;
		mListener = listener;
	}

	@Override
	protected Object clone()
	{
		try
		{
			// Object.clone copies the fields shallowly, so the copy shares its listener, parameter
			// and data objects with this one.
			return super.clone();
		} catch (CloneNotSupportedException e)
		{
			// Not reached, since the class implements Cloneable; it is rethrown unchecked so
			// callers need no catch.
			throw new AssertionError(e);
		}
	}

	DaqEventType getEventType()
	{
		return mEventType;
	}

	Object getEventParameter()
	{
		return mEventParameter;
	}

	DaqEventListener getListener()
	{
		return mListener;
	}

	void setEventData(Object eventData)
	{
		mEventData = eventData;
	}

	Object getEventData()
	{
		return mEventData;
	}

	void setErrorInfo(ErrorInfo errorInfo)
	{
		mErrorInfo = errorInfo;
	}

	ErrorInfo getErrorInfo()
	{
		return mErrorInfo;
	}

	void setEvent()
	{
		mEventOccured = true;
	}

	void resetEvent()
	{
		mEventOccured = false;
	}

	boolean eventOccured()
	{
		return mEventOccured;
	}
}
