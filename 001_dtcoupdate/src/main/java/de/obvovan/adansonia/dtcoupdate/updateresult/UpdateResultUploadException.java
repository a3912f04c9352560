/*
 * Upload failure from UpdateResultList.sendToServer, tagged SERVERCONNECTION when the server check
 * fails or reports no connection, or INCOMPLETE when at least one record was not accepted.
 */
package de.obvovan.adansonia.dtcoupdate.updateresult;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

public class UpdateResultUploadException extends DtcoUpdateException {

	private static final long serialVersionUID = -7370300320605656182L;
	
	private UpdateResultUploadResult status;
	
	public UpdateResultUploadException(String message, UpdateResultUploadResult status) {
		super(message);
		this.status = status;
	}

	public UpdateResultUploadException(String message, Throwable cause, UpdateResultUploadResult status) {
		super(message, cause);
		this.status = status;
	}
	
	public UpdateResultUploadResult getStatus() {
		return status;
	}
	
	public enum UpdateResultUploadResult {
		SERVERCONNECTION,
		INCOMPLETE
	}

}
