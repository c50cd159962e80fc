/*
 * Precondition guards: each returns quietly when the condition holds and otherwise throws an
 * unchecked exception that carries the caller's message.
 */
package net.dortatra.tools.springutils;

/**
 * Argument checks that throw IllegalArgumentException with the given message.
 */
public abstract class Assert {

	public static void notNull(Object object, String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void isTrue(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}
}
