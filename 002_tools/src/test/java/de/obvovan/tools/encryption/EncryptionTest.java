/*
 * Checks KeyStoreTools and SimpleFileEncryption with RSA key pairs that the JDK keytool generates
 * into a temporary folder before the tests run. Keys from both a JKS and a PKCS12 store must
 * encrypt a list and decrypt it back. Failures must come out as the library's own exception types,
 * whether the cause is a wrong password, an unknown alias, a foreign key or a wrong target class.
 */
package de.obvovan.tools.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptionTest {

    private static final String PASSWORD = "Store-Secret1";

    /**
     * Static, so the keystores made once in makeKeystores are shared by all tests.
     */
    @TempDir
    static Path dir;

    /**
     * Runs keytool in a separate process to make a 2048-bit RSA pair under alias owner, with one
     * password for store and key and a validity of 2 days; its output goes to the console, and
     * exit code 0 is required.
     */
    static Path keytool(String name, String storeType) throws Exception {
        Path keystore = dir.resolve(name);
        Process process = new ProcessBuilder("keytool", "-genkeypair", "-keystore", keystore.toString(), "-storetype",
                storeType, "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", "owner", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=owner", "-validity", "2").inheritIO().start();
        assertEquals(0, process.waitFor());
        return keystore;
    }

    @BeforeAll
    static void makeKeystores() throws Exception {
        keytool("owner.jks", "JKS");
        keytool("owner.pfx", "PKCS12");
    }

    @Test
    void encryptsWithTheKeysOfAJksAndAPfxKeystore() throws Exception {
        // The same round trip must work for both store types.
        for (String keystore : new String[] { "owner.jks", "owner.pfx" }) {
            PrivateKey privateKey = KeyStoreTools.loadPrivateKey(dir.resolve(keystore), PASSWORD, "owner");
            PublicKey publicKey = KeyStoreTools.loadPublicKey(dir.resolve(keystore), PASSWORD, "owner");
            Path file = dir.resolve("secret.bin");
            ArrayList<String> secret = new ArrayList<>(Arrays.asList("one", "two"));

            SimpleFileEncryption.encrypt(file, privateKey, secret);

            assertEquals(secret, SimpleFileEncryption.decrypt(file, publicKey, ArrayList.class));
        }
    }

    @Test
    void keystoreFailuresAreKeyStoreToolsExceptions() {
        Path keystore = dir.resolve("owner.jks");
        assertThrows(KeyStoreToolsException.class, () -> KeyStoreTools.loadPublicKey(keystore, "wrong", "owner"));
        assertThrows(KeyStoreToolsException.class, () -> KeyStoreTools.loadPublicKey(keystore, PASSWORD, "nobody"));
        // The four-argument overload takes a separate key password, and a wrong one must fail even
        // though the store password is right.
        assertThrows(KeyStoreToolsException.class, () -> KeyStoreTools.loadPrivateKey(keystore, PASSWORD, "owner", "wrong"));
        assertThrows(KeyStoreToolsException.class, () -> KeyStoreTools.loadPrivateKey(keystore, PASSWORD, "nobody"));
    }

    @Test
    void decryptionFailuresAreSimpleFileEncryptionExceptions() throws Exception {
        Path file = dir.resolve("map.bin");
        // An empty HashMap is enough here, since only the ways decryption fails are tested.
        SimpleFileEncryption.encrypt(file, KeyStoreTools.loadPrivateKey(dir.resolve("owner.jks"), PASSWORD, "owner"), new HashMap<>());
        // A second keystore with the same alias holds a newly generated pair, so its public key
        // does not match the encrypting private key.
        PublicKey otherKey = KeyStoreTools.loadPublicKey(keytool("other.jks", "JKS"), PASSWORD, "owner");
        PublicKey ownKey = KeyStoreTools.loadPublicKey(dir.resolve("owner.jks"), PASSWORD, "owner");

        assertThrows(SimpleFileEncryptionException.class, () -> SimpleFileEncryption.decrypt(file, otherKey, HashMap.class));
        // The right key with the wrong target class must also end in
        // SimpleFileEncryptionException.
        assertThrows(SimpleFileEncryptionException.class, () -> SimpleFileEncryption.decrypt(file, ownKey, ArrayList.class));
    }
}
