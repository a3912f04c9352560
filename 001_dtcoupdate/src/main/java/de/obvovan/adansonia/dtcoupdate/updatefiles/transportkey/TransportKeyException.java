/*
 * Signals transport key failures such as an empty key, a failed download or keyfile errors, as a
 * DtcoUpdateException subtype.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

public class TransportKeyException extends DtcoUpdateException {

	private static final long serialVersionUID = 67604332678735051L;

	public TransportKeyException(String messageId) {
		super(messageId);
	}

	public TransportKeyException(String message, Throwable cause) {
		super(message, cause);
	}


}
