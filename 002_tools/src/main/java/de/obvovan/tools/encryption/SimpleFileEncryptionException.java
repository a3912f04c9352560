/*
 * Checked exception that SimpleFileEncryption throws when encrypting or decrypting a file fails;
 * each constructor forwards to the matching Exception constructor.
 */
package de.obvovan.tools.encryption;

/**
 * This exception gets thrown if something goes wrong while en/decrypting a file.
 *
 */
public class SimpleFileEncryptionException extends Exception {

    private static final long serialVersionUID = -9052071634888414929L;

    public SimpleFileEncryptionException() {
    }

    /**
     * decrypt uses this form, with no cause, when the read object is not an instance of the
     * requested class.
     */
    public SimpleFileEncryptionException(final String message) {
        super(message);
    }

    public SimpleFileEncryptionException(final Throwable cause) {
        super(cause);
    }

    /**
     * encrypt and decrypt use this form to wrap a caught library exception with a short message.
     */
    public SimpleFileEncryptionException(final String message, final Throwable cause) {
        super(message,
              cause);
    }

    public SimpleFileEncryptionException(final String message,
                                         final Throwable cause,
                                         final boolean enableSuppression,
                                         final boolean writableStackTrace) {
        super(message,
              cause,
              enableSuppression,
              writableStackTrace);
    }

}
