/*
 * Checked exception for chip ID DLL failures; the message-only constructor is package-private, so
 * outside code can only build one with a cause.
 */
package de.obvovan.adansonia.dtcoupdate.cable.ftdi;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

public class FtdiChipException extends DtcoUpdateException {

	private static final long serialVersionUID = -8738860515282108203L;

	FtdiChipException(String message) {
		super(message);
	}

	public FtdiChipException(String message, Throwable e) {
		super(message, e);
	}

}
