/*
 * Checked exception that KeyStoreTools throws when loading a keystore or a key fails; its
 * constructors only pass their arguments on to the matching Exception constructors.
 */
package de.obvovan.tools.encryption;

/**
 * This exception gets thrown if something goes wrong while handling a keystore.
 *
 */
public class KeyStoreToolsException extends Exception {

    private static final long serialVersionUID = 4247784226388918229L;

    public KeyStoreToolsException() {
    }

    public KeyStoreToolsException(final String message) {
        super(message);
    }

    /**
     * KeyStoreTools wraps each caught exception through this form, so the message becomes the
     * cause's toString().
     */
    public KeyStoreToolsException(final Throwable cause) {
        super(cause);
    }

    public KeyStoreToolsException(final String message, final Throwable cause) {
        super(message,
              cause);
    }

    public KeyStoreToolsException(final String message,
                                  final Throwable cause,
                                  final boolean enableSuppression,
                                  final boolean writableStackTrace) {
        super(message,
              cause,
              enableSuppression,
              writableStackTrace);
    }

}
