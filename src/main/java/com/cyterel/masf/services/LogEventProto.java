/*
 * Field tag number for mobile video info in log events.
 */
package com.cyterel.masf.services;

public interface LogEventProto {
	public static final int MOBILE_VIDEO_INFO = 18;
}
