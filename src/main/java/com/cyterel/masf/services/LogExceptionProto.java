/*
 * Field tag numbers for an exception log: client info, timestamp, source, exception class, message
 * and stack trace.
 */
package com.cyterel.masf.services;

public abstract interface LogExceptionProto
{
	public static final int CLIENT_INFO = 1;
	public static final int CLIENT_TIMESTAMP = 2;
	public static final int EXCEPTION_CLASS_NAME = 21;
	public static final int EXCEPTION_MESSAGE = 22;
	public static final int EXCEPTION_STACKTRACE = 23;
	public static final int SOURCE = 20;
}
