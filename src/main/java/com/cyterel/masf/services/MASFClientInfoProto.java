/*
 * Field tags one to seven of a client-info message: app name and version, platform, channel,
 * locale, IP, cookie.
 */
package com.cyterel.masf.services;

public abstract interface MASFClientInfoProto
{
	public static final int APP_NAME = 1;
	public static final int APP_VERSION = 2;
	public static final int PLATFORM = 3;
	public static final int DIST_CHANNEL = 4;
	public static final int CLIENT_LOCALE = 5;
	public static final int REQUEST_IP = 6;
	public static final int COOKIE = 7;
}
