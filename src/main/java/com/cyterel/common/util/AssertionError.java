package com.cyterel.common.util;

/**
 * Unchecked, so it needs no throws clause. Inside this package it hides java.lang.AssertionError.
 */
public final class AssertionError extends RuntimeException {

	/**
	 * Default constructor.
	 */
	public AssertionError() {
		super();
	}

	/**
	 * Constructs an <tt>AssertionError</tt> with the specified detail
	 * message.
	 */
	public AssertionError(String message) {
		super(message);
	}
}
