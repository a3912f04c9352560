package de.obvovan.adansonia.dtcoupdate.updatefiles;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

/**
 * Thrown for errors on lowlevel operations with Updatedata and Updateprocess
 */
public class UpdateFilesException extends DtcoUpdateException {

    private static final long serialVersionUID = -5621001526982001744L;

    /**
     * The argument is used as the exception message.
     */
    public UpdateFilesException(String messageId) {
        super(messageId);

    }

    public UpdateFilesException(String message, Throwable cause) {
        super(message, cause);
    }
}
