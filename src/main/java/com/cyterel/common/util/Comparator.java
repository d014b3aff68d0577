package com.cyterel.common.util;

/**
 * Defines an abstract interface for comparing two elements. A
 * <tt>Comparator</tt> can be used to order and sort elements.
 */
public interface Comparator {

	/**
	 * Compares its two operands for order. Returns a negative integer,
	 * zero, or a positive integer as the first argument is less than,
	 * equal to, or greater than the second.
	 *
	 * @param a The first operand.
	 * @param b The second operand.
	 * @return A negative integer, zero, or a positive integer.
	 */
	public int compare(Object a, Object b);
}
