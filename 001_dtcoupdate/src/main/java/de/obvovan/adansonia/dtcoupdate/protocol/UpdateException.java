/*
 * An update failure carrying an UpdateExceptionType, which is both stored for handlers to read and
 * appended in brackets to the message text.
 */
package de.obvovan.adansonia.dtcoupdate.protocol;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

import java.util.Objects;

/**
 * Signals the update failed.
 */
public class UpdateException extends DtcoUpdateException {

    private static final long serialVersionUID = -1080719598125752073L;
    /**
     * Never null once constructed, since generateMessage rejects a null type while the super
     * call's argument is built.
     */
    private UpdateExceptionType updateExceptionType;

    public UpdateException(String message, UpdateExceptionType updateExceptionType) {
        super(generateMessage(message, updateExceptionType));
        this.updateExceptionType = updateExceptionType;
    }

    public UpdateException(String message, UpdateExceptionType updateExceptionType, Throwable cause) {
        super(generateMessage(message, updateExceptionType), cause);
        this.updateExceptionType = updateExceptionType;
    }

    /**
     * Both arguments must be non-null, else a NullPointerException is thrown; e.g. "Failed to
     * close comport" with CANNOT_ACCESS_COMPORT gives "Failed to close comport
     * [CANNOT_ACCESS_COMPORT]".
     */
    private static String generateMessage(String message, UpdateExceptionType updateExceptionType) {
        Objects.requireNonNull(message);
        Objects.requireNonNull(updateExceptionType);
        return message + " [" + updateExceptionType.toString() + "]";
    }

    public UpdateExceptionType getUpdateExceptionType() {
        return updateExceptionType;
    }

}
