/*
 * Stand-in for javacv's FrameRecorder, which no registry here serves: only what the app calls,
 * the exception that a recorder throws.
 */
package com.googlecode.javacv;

public abstract class FrameRecorder {

	public static class Exception extends java.lang.Exception {
		/**
		 * Only this form is here; javacv also takes a message alone.
		 */
		public Exception(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
