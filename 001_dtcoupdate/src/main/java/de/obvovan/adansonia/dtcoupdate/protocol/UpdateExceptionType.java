/*
 * Categories attached to every UpdateException, appended to its message and readable through
 * getUpdateExceptionType.
 */
package de.obvovan.adansonia.dtcoupdate.protocol;

public enum UpdateExceptionType {
    BAD_HEADER,
    COMMAND_NOT_SUPPORTED,
    WRONG_SWUM_VERSION,
    NO_FILE_ACCESS,
    NO_MESSAGE_TO_RESEND,
    CANNOT_ACCESS_COMPORT,
    BAUDRATE_SWITCH,
    USER_ABORT,
    TIMEOUT,
    CERTIFICATE_ERROR,
    FILE_TO_LONG,
    BAD_CP_BYTE,
    INVALID_SEQUENCE,
    NO_TRANSPORT_KEY
}
