/*
 * Exception UpdateMatrix.load raises when the matrix text cannot be unmarshalled, keeping the
 * underlying JAXB failure as cause.
 */
package de.obvovan.adansonia.dtcoupdate.updatematrix;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

public class UpdateMatrixException extends DtcoUpdateException {

	private static final long serialVersionUID = -874121894514673448L;

	public UpdateMatrixException(String message) {
		super(message);
	}

	public UpdateMatrixException(String message, Throwable cause) {
		super(message, cause);
	}

}
