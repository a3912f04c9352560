package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper class for crypt functions for dtco 1381.
 * 
 */
public class CryptoHelper {

  /**
   * PASS and SALT derive the properties-file key. Changing either makes already stored encrypted
   * passwords undecryptable.
   */
  private static final String PASS = "PLACEHOLDER_PASSPHRASE";
  private static final byte[] SALT = new byte[] {
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00};


  private CryptoHelper() {

  }


  /**
   * Decript the encrypted passwords in the properties file. This is done with a 128 AES algorithm from an static key.
   * 
   * @param encryptedPassword base64 String with the encrypted password.
   * @return the decrypted clear text password
   * @throws DtcoUpdateException
   */
  public static String decryptPassword(String encryptedPassword) throws DtcoUpdateException {
    try {
      byte[] encryptedData = encryptedPassword.getBytes(StandardCharsets.UTF_8);
      byte[] encryptedDataDecoded = Base64.getDecoder().decode(encryptedData);

      // 1000 iterations and 128 bits give a 16-byte AES key.
      PBEKeySpec spec = new PBEKeySpec(PASS.toCharArray(), SALT, 1000, 128);

      SecretKey tmp = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec);
      SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
      cipher.init(Cipher.DECRYPT_MODE, secret);
      byte[] plainData = cipher.doFinal(encryptedDataDecoded);
      return new String(plainData, StandardCharsets.UTF_8);
    } catch (Exception e) {
      // Bad Base64, a wrong key or bad padding all end up here.
      throw new DtcoUpdateException("Failed to decrypt: " + encryptedPassword, e);
    }
  }

  /**
   * Swap the byte order of the given bytes.
   *
   * @param array The array of bytes that should be swaped
   * @return Swaped array
   */
  public static byte[] swapEndian(byte[] array) {
    // Returns a new reversed array and leaves the input unchanged. Empty input gives an empty
    // result.
    byte[] data = new byte[array.length];
    for (int i = 0; i < data.length; i++) {
      data[i] = (array[array.length - 1 - i]);
    }
    return data;
  }

  /**
   * Use hashvalue part data[128] to get hashvalue at position data[64] with used of the given n and e.
   * 
   * @param data
   * @param publicExp
   * @param modulus
   * @return
   */
  public static byte[] getHashValue(byte[] data, byte[] publicExp, byte[] modulus) throws GeneralSecurityException {

    // Unclear if only i have to change the order, made it runs

    BigInteger lcS = new BigInteger(1, swapEndian(data));

    BigInteger lcE = new BigInteger(1, swapEndian(publicExp));

    BigInteger lcN = new BigInteger(1, swapEndian(modulus));

    // The inputs are little-endian, so they are reversed into big-endian for BigInteger. The
    // result is reversed back. toByteArray may add a 0x00 or drop leading zeros, so the output
    // length can differ from the modulus length by a byte or more.
    BigInteger res = lcS.modPow(lcE, lcN);

    return swapEndian(res.toByteArray());
  }

  /**
   * Sign the given hash with the given key of length 128 bytes.
   * 
   * @param data Hashdata
   * @param privateKey Privatekey with length 128 bytes
   * @param pubKeyMDmode
   * @return 128 bytes signature
   * @throws GeneralSecurityException
   */
  public static byte[] signHashValueRSA(byte[] data, byte[] privateKey, byte[] pubKeyMDmode) throws GeneralSecurityException {
    // The modulus comes from pubKeyMDmode and the exponent from privateKey, both little-endian.
    // The signature is returned little-endian too.
    RSAPrivateKeySpec privateSpec = new RSAPrivateKeySpec(new BigInteger(1, swapEndian(pubKeyMDmode)), new BigInteger(1,
        swapEndian(privateKey)));
    KeyFactory factory = KeyFactory.getInstance("RSA");
    PrivateKey priv;
    priv = factory.generatePrivate(privateSpec);

    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(priv);
    signature.update(data);

    byte[] signatureBytes = signature.sign();
    return swapEndian(signatureBytes);
  }

  /**
   * Decrypt certificate part of the original dtco-certificate with the algorithm of the given DtcoCertificateType.
   * 
   * @param key
   * @param data
   * @param tcoType
   * @return
   * @throws GeneralSecurityException
   */
  public static byte[] decryptCertificate(SecretKey key, byte[] data, CertificateType tcoType)
      throws GeneralSecurityException {
    // The first 4 bytes are a clear header copied through unchanged. The rest must be a multiple
    // of the block size (16 for AES, 8 for DESede) because NoPadding is used. Fewer than 4 bytes
    // throws.
    byte[] encData = new byte[data.length - 4];
    System.arraycopy(data, 4, encData, 0, encData.length);

    // The IV length matches the cipher's block size.
    IvParameterSpec iv = new IvParameterSpec(new byte[tcoType == CertificateType.DTCO_R3 ? 16 : 8]);

    Cipher cipher = Cipher.getInstance(tcoType == CertificateType.DTCO_R3 ? "AES/CBC/NoPadding" : "DESede/CBC/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key, iv);

    byte[] decData = cipher.doFinal(encData);
    byte[] resultBytes = new byte[4 + decData.length];
    System.arraycopy(data, 0, resultBytes, 0, 4);
    System.arraycopy(decData, 0, resultBytes, 4, decData.length);

    return resultBytes;
  }

  /**
   * Encrypt certificate part of the original dtco-certificate with the algorithm of the given DtcoCertificateType.
   * 
   * @param key
   * @param data
   * @param tcoType
   * @return
   * @throws GeneralSecurityException
   */
  public static byte[] encryptCertificate(SecretKey key, byte[] data, CertificateType tcoType)
      throws GeneralSecurityException {
    // Mirrors decryptCertificate, so the first 4 bytes stay clear and the rest must fill whole
    // blocks.
    byte[] encData = new byte[data.length - 4];
    System.arraycopy(data, 4, encData, 0, encData.length);

    IvParameterSpec iv = new IvParameterSpec(new byte[tcoType == CertificateType.DTCO_R3 ? 16 : 8]);

    Cipher cipher = Cipher.getInstance(tcoType == CertificateType.DTCO_R3 ? "AES/CBC/NoPadding" : "DESede/CBC/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key, iv);

    byte[] decData = cipher.doFinal(encData);
    byte[] resultBytes = new byte[4 + decData.length];
    System.arraycopy(data, 0, resultBytes, 0, 4);
    System.arraycopy(decData, 0, resultBytes, 4, decData.length);

    return resultBytes;
  }

  /**
   * Get the SHA256 of the given data.
   * 
   * @param data Data to hash
   * @return the 256 hash value
   * @throws NoSuchAlgorithmException Wrong crypt implementation of the JAVA
   */
  public static byte[] getSHA256Hash(byte[] data) throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    return digest.digest(data);
  }

  /**
   * Generates a key for decoding the certificate data of the original dtco.
   * 
   * @param pwd Password
   * @param tcoType Type of the certificate for R2 and R3
   * @return Generated private keys for the crypt process
   */
  public static SecretKey genKeyWithPassword(String pwd, CertificateType tcoType) throws GeneralSecurityException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // The salt is SHA-256 of the password. getBytes() uses the platform default charset, so
    // non-ASCII passwords can give different keys across systems.
    byte[] hash = digest.digest(pwd.getBytes());
    return generateSymKeySHA256(pwd, hash, 1000, tcoType);
  }

  /**
   * Make a HMACSHA256 crypting of the given data.
   * 
   * @param data Data that should be crypted
   * @param key Crypt key
   * @param length Number of key bytes used
   * @return Encrypted data
   * @throws InvalidKeyException Crypt algorithm fails
   */
  public static byte[] hmacSHA256(byte[] data, byte[] key, int length) throws GeneralSecurityException {
    if (key == null) {
      throw new InvalidKeyException("Key is null!");
    }
    // Callers pass length 4, so a key shorter than 4 bytes would overflow the copy below.
    if (key.length < 4) {
      throw new InvalidKeyException("Key to short!");
    }

    byte[] keyBytes = new byte[length];

    Arrays.fill(keyBytes, (byte) 0x5c);

    System.arraycopy(key, 0, keyBytes, 0, length);

    Mac sha256HMAC = Mac.getInstance("HmacSHA256");
    SecretKeySpec secretkey = new SecretKeySpec(keyBytes, "HmacSHA256");

    sha256HMAC.init(secretkey);

    return sha256HMAC.doFinal(data);
  }

  /**
   * A PBKDF2-style derivation: U1 = HMAC(salt || blockIndex), then XOR of each further iteration.
   * Only the first 4 password bytes key the HMAC, so passwords shorter than 4 bytes throw.
   */
  private static SecretKey generateSymKeySHA256(String pwd, byte[] salt, int iteration, CertificateType tcoType)
      throws GeneralSecurityException {
    byte[] startVector = new byte[salt.length + 4];
    byte[] privateKey = new byte[16];

    long blockIndex = 1;
    int myKeyLength = privateKey.length;

    for (int i = 0; i < startVector.length; i++) {
      if (i < salt.length) {
        startVector[i] = salt[i];
      } else {
        startVector[i] = (byte) 0x00;
      }
    }

    // Ceiling of 16/32, so one 32-byte block is computed and its first 16 bytes are kept.
    int blockCount = privateKey.length % 32 != 0 ? (privateKey.length / 32) + 1 : privateKey.length / 32;

    for (int blockNumber = 0; blockNumber < blockCount; blockNumber++) {
      // The block index is appended as a big-endian 4-byte integer.
      startVector[salt.length + 0] = (byte) ((blockIndex >> 24) & 0xFF);
      startVector[salt.length + 1] = (byte) ((blockIndex >> 16) & 0xFF);
      startVector[salt.length + 2] = (byte) ((blockIndex >> 8) & 0xFF);
      startVector[salt.length + 3] = (byte) ((blockIndex >> 0) & 0xFF);

      byte[] buff = hmacSHA256(startVector, pwd.getBytes(), 4);
      // u starts as the first HMAC result. Each later HMAC returns a new array, so XORing into u
      // does not disturb buff.
      byte[] u = buff;

      for (int i = 1; i < iteration; i++) {
        buff = hmacSHA256(buff, pwd.getBytes(), 4);

        for (int k = 0; k < 32; k++) {
          u[k] ^= buff[k];
        }
      }


      for (int i = 0; i < myKeyLength; i++) {
        privateKey[i] = u[i];
      }
    }

    if (tcoType == CertificateType.DTCO_R2) {
      // Tripple des keys have to be rebuild as 24 byte
      byte[] key = new byte[24];
      // Bytes 0..15 become K1 K2, and bytes 0..7 repeat as K3, so K3 equals K1.
      System.arraycopy(privateKey, 0, key, 0, 16);
      System.arraycopy(privateKey, 0, key, 16, 8);

      return new SecretKeySpec(key, "DESede");
    } else {
      // R3 uses the 16 bytes directly as an AES-128 key.
      byte[] key = new byte[16];
      System.arraycopy(privateKey, 0, key, 0, 16);

      return new SecretKeySpec(key, "AES");
    }
  }
}
