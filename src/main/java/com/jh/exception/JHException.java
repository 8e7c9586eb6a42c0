/*
 * Checked exception that carries only a message, thrown by background tasks and by the download
 * setup.
 */
package com.jh.exception;

public class JHException extends Exception {

	public JHException(String message) {
		super(message);
	}
}
