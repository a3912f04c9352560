/*
 * Exception that UpfFile raises when its header can't be read, is cut off, or holds an unknown
 * type byte, sometimes with a cause.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.upf;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

public class UpfFilexException extends DtcoUpdateException {

	private static final long serialVersionUID = -6545603105941347764L;

	public UpfFilexException(String message) {
		super(message);
	}

	public UpfFilexException(String message, Throwable cause) {
		super(message, cause);
	}

}
