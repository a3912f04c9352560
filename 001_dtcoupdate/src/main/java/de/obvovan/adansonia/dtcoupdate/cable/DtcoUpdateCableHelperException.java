/*
 * Checked exception the cable helper throws, wrapping as cause the failed device read, DLL load or
 * key generation; it adds no state.
 */
package de.obvovan.adansonia.dtcoupdate.cable;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

public class DtcoUpdateCableHelperException extends DtcoUpdateException {

	private static final long serialVersionUID = -146414345176711565L;

	public DtcoUpdateCableHelperException(String message, Throwable cause) {
		super(message, cause);
	}

	public DtcoUpdateCableHelperException(String message) {
		super(message);
	}

}
