/*
 * Carries both a resource request and its result. Callers set the name, version, locale, match
 * policy and app version before submitting. ResourceService then fills in the status code, length,
 * stream or exception through the package-private setters. Defaults are length -1, match policy 1
 * and version 0.0.0.
 */
package com.cyterel.masf.services;

import java.io.InputStream;

public class ResourceSpec {
	public static final String INVALID_VERSION = "0.0.0";
	public static final int MATCH_POLICY_APP_EXACT_VERSION = 4;
	public static final int MATCH_POLICY_APP_LATEST_MAJOR_VERSION = 1;
	public static final int MATCH_POLICY_APP_LATEST_MINOR_VERSION = 3;
	public static final int MATCH_POLICY_BY_COUNTRY = 2;
	public static final int UNSET_LENGTH = -1;
	/**
	 * An empty or null app version is left out of the request entirely.
	 */
	String appVersion = "";
	String downloadLocale = "";
	Exception exception = null;
	int length = -1;
	int matchPolicy = 1;
	/**
	 * Null until set; a null name goes out as an empty string.
	 */
	String name = null;
	int resultStatusCode;
	/**
	 * After a 200 reply, holds the response stream positioned at the resource data, whose byte
	 * count is in length.
	 */
	InputStream stream = null;
	String version = "0.0.0";

	public ResourceSpec() {
	}

	public ResourceSpec(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getAppVersion() {
		return this.appVersion;
	}

	public String getDownloadLocale() {
		return this.downloadLocale;
	}

	public Exception getException() {
		return this.exception;
	}

	public int getLength() {
		return this.length;
	}

	public int getMatchPolicy() {
		return this.matchPolicy;
	}

	public String getName() {
		return this.name;
	}

	public int getResultStatusCode() {
		return this.resultStatusCode;
	}

	public InputStream getStream() {
		return this.stream;
	}

	public String getVersion() {
		return this.version;
	}

	public boolean hasException() {
		return exception != null;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setDownloadLocale(String downloadLocale) {
		this.downloadLocale = downloadLocale;
	}

	void setException(Exception exception) {
		this.exception = exception;
	}

	void setLength(int length) {
		this.length = length;
	}

	public void setMatchPolicy(int matchPolicy) {
		this.matchPolicy = matchPolicy;
	}

	public void setName(String name) {
		this.name = name;
	}

	void setResultStatusCode(int resultStatusCode) {
		this.resultStatusCode = resultStatusCode;
	}

	void setStream(InputStream stream) {
		this.stream = stream;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
