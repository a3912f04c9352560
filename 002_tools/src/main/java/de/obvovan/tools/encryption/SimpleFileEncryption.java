package de.obvovan.tools.encryption;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Helpertool which helps with encrypting and decrypting files.
 * The encryption is done by creating a session key stored in the file itself.
 * To work properly the matching keystore belonging to the entry owner has to be
 * used to encrypt or decrypt it. To achieve this you can use the {@link KeyStoreTools}.
 * The read object will be of AnyType (more precise what you expect) this way you do not
 * have to think about JAXB serialization.
 *
 */
public class SimpleFileEncryption {

    /**
     * Serializes, encrypts and writes an object into a file.
     *
     * @param path              File to which the encrypted object gets written.
     * @param key               Private key of the owner of the file that will be encrypted.
     * @param object            Object, which will be encrypted
     * @throws SimpleFileEncryptionException    If anything goes wrong the encryption get's aborted.
     */
    public static void encrypt(Path path,
                               PrivateKey key,
                               Serializable object) throws SimpleFileEncryptionException {
        // Declared outside the try so that finally can close whichever stream exists. outputStream
        // wraps os, so closing it closes the whole chain.
        ObjectOutputStream outputStream = null;
        OutputStream os = null;
        try {
            //Generate session key
            KeyGenerator keygen = KeyGenerator.getInstance("AES");
            SecureRandom random = new SecureRandom();
            // No key size is given, so the provider's default AES size applies. Each call gets a
            // fresh session key.
            keygen.init(random);
            SecretKey sessionKey = keygen.generateKey();

            //Encrypt session key with private key
            Cipher cipher = Cipher.getInstance("RSA");
            // The session key is wrapped with the owner's private key, so decrypt unwraps it with
            // the matching public key.
            cipher.init(Cipher.WRAP_MODE, key);
            byte[] wrappedKey = cipher.wrap(sessionKey);

            // An existing file is overwritten from the start, and a missing file is created.
            os = Files.newOutputStream(path, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
            DataOutputStream dos = new DataOutputStream(os);
            // File layout: a 4-byte big-endian length, the wrapped key, then the AES ciphertext of
            // the serialized object. decrypt reads them in exactly this order. For example, a
            // 2048-bit RSA key yields a 256-byte wrapped key, so the ciphertext starts at byte
            // 260.
            dos.writeInt(wrappedKey.length);
            dos.write(wrappedKey);

            // These transformation strings must match those in decrypt, because the provider fills
            // in mode and padding for a bare "AES" or "RSA".
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, sessionKey);
            // The cipher stream writes through dos, so the ciphertext follows directly after the
            // wrapped key.
            CipherOutputStream cos = new CipherOutputStream(dos, cipher);
            outputStream = new ObjectOutputStream(cos);
            outputStream.writeObject(object);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException |
                InvalidKeyException |
                IllegalBlockSizeException |
                IOException ex) {
            throw new SimpleFileEncryptionException("Failed encrypt",
                                                    ex);
        } finally {
            // Closing outputStream makes the CipherOutputStream write its final padded block; the
            // file is only complete after this close. If the ObjectOutputStream was never created,
            // only the raw file stream is closed.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    //Nothing to do here
                }
            } else if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    //Nothing to do here
                }
            }
        }
    }

    /**
     * Read, decrypt and deserialize a file and return it as an object.
     *
     * Via a generic casting this function returns the type which is expected.
     * BE CAREFUL here. If the read object is not of the given type a
     * SimpleFileEncryptionException will be thrown.
     *
     * @param path                              File that gets decrypted.
     * @param key                               Public key of the owner which can decrypt the file.
     * @param clazz                             Type, which will be read.
     * @return                                  Fully loaded object, never {@code null}.
     * @throws SimpleFileEncryptionException    If anything goes wrong during the decryption a Exception will be thrown.
     */
    public static <T> T decrypt(Path path,
                                PublicKey key,
                                Class<T> clazz) throws SimpleFileEncryptionException {
        // Same pattern as encrypt: closing inputStream also closes dis and the file underneath it.
        ObjectInputStream inputStream = null;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)));
            // Reads the layout written by encrypt: length prefix, wrapped key, then ciphertext.
            int length = dis.readInt();
            final byte[] wrappedKey = new byte[length];
            dis.read(wrappedKey,
                     0,
                     length);

            Key sessionKey;
            Cipher cipher;
            cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.UNWRAP_MODE, key);
            // "AES" gives the unwrapped bytes the session key's type and must match the generator
            // used in encrypt.
            sessionKey = cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);

            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, sessionKey);
            CipherInputStream cis = new CipherInputStream(dis, cipher);
            inputStream = new ObjectInputStream(cis);
            final Object obj = inputStream.readObject();
            // A null result or an object of another type fails here, which is why the result is
            // never null.
            if(!clazz.isInstance(obj)) {
                throw new SimpleFileEncryptionException("Object does not represent an instance of type "
                                                        + clazz.getName());
            }

            return clazz.cast(obj);
        } catch (IOException |
                NoSuchAlgorithmException |
                NoSuchPaddingException |
                InvalidKeyException |
                ClassNotFoundException  ex) {
            // The type-check exception above is not one of the caught types, so it passes out
            // unchanged after finally runs.
            throw new SimpleFileEncryptionException("Failed decrypt",
                                                    ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    //Nothing to do here
                }
            } else if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ex) {
                    //Nothing to do here
                }
            }
        }
    }

}
