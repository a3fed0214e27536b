package com.oroinc.net.smtp.mail;

/**
 * The Class MailException.
 */
public class MailException extends Exception {
	
	/**
	 * Instantiates a new mail exception.
	 */
	public MailException() {
		super();
	}
	
	/**
	 * Instantiates a new mail exception.
	 *
	 * @param msg the msg
	 */
	public MailException(String msg) {
		// The text is available through getMessage().
		super(msg);
	}
	
}
