package de.obvovan.tools.encryption;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;

/**
 * Helpertool to help working with Java Keystores.
 *
 */
public class KeyStoreTools {

    /**
     * Load one public key from a Java keystore file.
     *
     * @param keystorePath     Path to the keystorefile (.jks or .pfx)
     * @param keystorePassword Password which protects the keystorefile
     * @param alias            Alias that defines which key to get from the keystore
     * @return                 The found public key, never {@code null}
     * @throws KeyStoreToolsException Bundles any exception during failed extraction
     */
    public static PublicKey loadPublicKey(final Path keystorePath,
                                          final String keystorePassword,
                                          final String alias) throws KeyStoreToolsException {
        try {
            // Every failure, including an unknown alias, reaches the caller as
            // KeyStoreToolsException with the original exception as cause. The file is read and
            // parsed again on each call.
            final KeyStore keystore = loadKeyStore(keystorePath, keystorePassword);

            // getCertificate returns null for an unknown alias, so this chained call throws
            // NullPointerException, which the catch turns into KeyStoreToolsException. Both
            // certificate-only and key-pair entries provide a certificate here.
            final PublicKey key = keystore.getCertificate(alias).getPublicKey();
            // Enforces the documented non-null result; a null key also ends in
            // KeyStoreToolsException.
            Objects.requireNonNull(key);
            return key;
        } catch(NoSuchAlgorithmException
                | CertificateException
                | KeyStoreException
                | IOException
                | NullPointerException ex) {
            throw new KeyStoreToolsException(ex);
        }
    }

    /**
     * Load one private key from a java keystore file.
     *
     * Unlike a public key you need two passwords. One to get access to the keystore
     * and an other one to get access to the key.
     *
     * @param keystorePath      Path to the keystorefile (.jks or .pfx)
     * @param keystorePassword  Password which protects the keystorefile
     * @param alias             Alias that defines which key to get from the keystore
     * @param keyPassword       Password that protects the key
     * @return                  The found private key, never {@code null}
     * @throws KeyStoreToolsException Bundles any exception during failed extraction
     */
    public static PrivateKey loadPrivateKey(final Path keystorePath,
                                            final String keystorePassword,
                                            final String alias,
                                            final String keyPassword) throws KeyStoreToolsException {
        try {
            final KeyStore keystore = loadKeyStore(keystorePath, keystorePassword);

            // getKey returns null for an unknown alias and throws UnrecoverableKeyException for a
            // wrong key password; both end in KeyStoreToolsException.
            final PrivateKey key = (PrivateKey) keystore.getKey(alias, keyPassword.toCharArray());
            Objects.requireNonNull(key);
            return key;
        } catch(NoSuchAlgorithmException
                | CertificateException
                | KeyStoreException
                | IOException
                | UnrecoverableKeyException
                | NullPointerException ex) {
            throw new KeyStoreToolsException(ex);
        }
    }

    /**
     * Load one private key from a java keystore file.
     *
     * This is a helper function around loadPrivateKey. The single reason you would
     * call this instead of the other version is that your keystore and your key
     * have the same password.
     *
     * @see #loadPrivateKey(java.nio.file.Path, java.lang.String, java.lang.String, java.lang.String)
     * @throws KeyStoreToolsException Bundles any exception during failed extraction
     */
    public static PrivateKey loadPrivateKey(final Path keystorePath,
                                            final String generalPassword,
                                            final String alias) throws KeyStoreToolsException {
        // The one password is used twice: once to open the store and once to unlock the key entry.
        return loadPrivateKey(keystorePath, generalPassword, alias, generalPassword);
    }

    /**
     * Helper function to get a loaded KeyStore.
     *
     * @param keystorePath      Path to the keystorefile (.jks or .pfx)
     * @param keystorePassword  Password which protects the keystorefile
     * @return                  Already loaded KeyStore
     * @throws NoSuchAlgorithmException If the keystore integrity algorithm is not available
     * @throws CertificateException     If the keystore file or format is invalid
     * @throws IOException              If the keystore is inaccessible
     * @throws KeyStoreException        If the keystore type is not supported
     */
    private static KeyStore loadKeyStore(final Path keystorePath,
                                         final String keystorePassword) throws NoSuchAlgorithmException,
                                                                               CertificateException,
                                                                               IOException,
                                                                               KeyStoreException {
        // The type follows the file suffix, case-sensitively: "a.pfx" loads as PKCS12 and "a.jks"
        // as JKS. Anything else, such as "a.PFX" or "a.p12", uses the platform default type.
        String keyStoreType = KeyStore.getDefaultType();
        if(keystorePath.toString().endsWith(".pfx")) {
            keyStoreType = "PKCS12";
        } else if(keystorePath.toString().endsWith(".jks")) {
            keyStoreType = "JKS";
        }
        final KeyStore keystore = KeyStore.getInstance(keyStoreType);
        // try-with-resources closes the file even when load fails, for example on a wrong store
        // password.
        try (final FileInputStream is = new FileInputStream(keystorePath.toFile())) {
            keystore.load(is, keystorePassword.toCharArray());
        }
        return keystore;
    }

}
