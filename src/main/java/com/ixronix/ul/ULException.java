package com.ixronix.ul;

import android.content.Context;

/**
 * Thrown by the library on failure; carries the {@link ErrorInfo} and its message.
 */
public class ULException extends Exception {
	private final ErrorInfo mErrorInfo;

	/**
	 * The context is not kept; the message comes from errorInfo alone.
	 */
	public ULException(Context context, ErrorInfo errorInfo) {
		// errorInfo must be non-null, or getMessage throws before the field is set.
		super(errorInfo.getMessage());
		mErrorInfo = errorInfo;
	}

	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}
}
