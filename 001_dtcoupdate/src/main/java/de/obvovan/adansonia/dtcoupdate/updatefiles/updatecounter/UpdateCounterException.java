/*
 * Signals a failed update counter download or an unreadable server reply; the one-argument form
 * carries the raw reply as its message, while the two-argument form also wraps the cause.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.updatecounter;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

/**
 * Indicate exception during Handling of the counter
 * 
 */
public class UpdateCounterException extends DtcoUpdateException {
    
    private static final long serialVersionUID = 3347399311764240487L;
    
    public UpdateCounterException(String messageId) {
            super(messageId);
    }
    
    public UpdateCounterException(String message, Throwable cause) {
            super(message, cause);
    }
}
