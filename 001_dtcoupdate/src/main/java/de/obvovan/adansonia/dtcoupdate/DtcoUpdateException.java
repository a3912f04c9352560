/*
 * Checked base exception of the cable, chip and key generator exceptions; it passes message and
 * cause to Exception.
 */
package de.obvovan.adansonia.dtcoupdate;

public class DtcoUpdateException extends Exception {

	private static final long serialVersionUID = 1562393247278391496L;

	
	/**
	 * @param messageId
	 */
	public DtcoUpdateException(String messageId) {
		super(messageId);
	}
	
	public DtcoUpdateException(String message, Throwable cause) {
		super(message, cause);
	}
}
