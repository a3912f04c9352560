package de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey;

/**
 * Indicates that error occurred while updating the transport key
 *
 */
public class TransportKeyDownloaderException extends TransportKeyException{
	
	private static final long serialVersionUID = 67604332678735051L;
	private String statusMessage;

        /**
         * Constructor
         * 
         * @param statusMessage 
         */
	public TransportKeyDownloaderException(String statusMessage) {
		// The stored status message stays the raw text, while the exception message gets the
		// "Request failed with: " prefix.
		super(createErrorMessage(statusMessage));
		this.statusMessage = statusMessage;
	}

	public TransportKeyDownloaderException(String statusMessage, Throwable cause) {
		super(createErrorMessage(statusMessage), cause);
		this.statusMessage = statusMessage;
	}
	
	/**
	 * Static, so it can run inside the super call before any field is set.
	 */
	private static String createErrorMessage(String statusMessage){
		return "Request failed with: " + statusMessage;
	}
	
	/**
	 * The return message of the server
	 * 
	 * @return
	 */
	public String getStatusMessage(){
		return statusMessage;
	}

}
