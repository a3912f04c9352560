package de.obvovan.adansonia.httpscommunicator;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

/**
 * Thrown when the update server cannot be reached or does not answer a request.
 */
public class HttpsHandlerException extends DtcoUpdateException {

	private static final long serialVersionUID = 2954187340375651209L;

	/**
	 * Keeps the IOException as its cause; callers that catch DtcoUpdateException get this too.
	 */
	public HttpsHandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
