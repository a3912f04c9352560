/*
 * Wraps an encrypted certificate file. The static create methods read its bytes, pick the R2 or R3
 * subclass from the second byte, and keep the raw file data. doAuthentication decrypts that data
 * with a password: six- or seven-character passwords are padded to eight before CryptoHelper
 * derives the key. Decrypted data is accepted only when bytes 4 and 5 hold 127 and 33. reencrypt
 * decrypts the file on disk with the old password, checks the new password against the pattern
 * rules, and writes the file back under a key from the new password. getCertData walks a decrypted
 * buffer section by section, each check starting where the previous one left the position, and
 * fills an enum-keyed map.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.CertificateException.CertificateExceptionType;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFile;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * *********************************************************
 * Certificate class for DTCO Certificate file 
 * ********************************************************
 */
public abstract class Certificate {
	/**
	 * Replaced at the end of construction by whatever LoggerOverwrite returns for it.
	 */
	protected Logger logger = LoggerFactory.getLogger(Certificate.class);

	/**
	 * Only read in this class; isPasswordTryLimitReached reports true once it reaches 3.
	 */
	protected int passwordNr = 0;
	/**
	 * Null when the certificate was built from bytes alone; reencrypt requires it and fails with a
	 * NullPointerException otherwise.
	 */
	protected Path certFilePath;
	/**
	 * The still-encrypted file contents; reencrypt replaces them with the new ciphertext after a
	 * successful write.
	 */
	protected byte[] certFileData;

	protected CertificateType certType;

	/**
	 * Filled by initPasswordRules during construction; checkPasswordRules requires every pattern
	 * to match.
	 */
	private List<Pattern> passwordRules;
	
	protected byte[] certData;
	protected byte[] zSigned;
	
	protected Certificate(CertificateType certType, Path sourcePath, byte[] sourceData) {
		this.certType = certType;
		this.certFilePath = sourcePath;
		if (sourcePath == null) {
			logger.info("Certificate has no backing path. Password change will not be possible.");
		}
		this.certFileData = sourceData;
		// The override is applied after the null-path check, so that message goes to the class
		// logger and not to the override.
		logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
		initPasswordRules();
	}

	/**
	 * No path is kept, so a certificate created this way cannot be re-encrypted.
	 */
	public static Certificate create(byte[] sourceData) throws CertificateException {
		return create(null, sourceData);
	}
	
	public static Certificate create(Path sourcePath) throws CertificateException {
		try {
			byte[] sourceData = Files.readAllBytes(sourcePath);
			return create(sourcePath, sourceData);
		} catch (IOException e) {
			throw new CertificateException("Failed to load cert file", CertificateExceptionType.READ_ERROR, e);
		}
	}

	/**
	 * Dispatches on the second byte: 48 gives CertificateR2 and 49 gives CertificateR3, while
	 * anything else raises NOT_VALID_CERT. IOException from the subclass constructors becomes
	 * READ_ERROR.
	 */
	public static Certificate create(Path sourcePath, byte[] sourceData) throws CertificateException {
		try {
			// certificate file
			if (validateHeader(sourceData)) {
				// validateHeader already guarantees index 1 exists and holds 48 or 49, so one of
				// these branches returns whenever it passes.
				if (sourceData[1] == 48) {
					return new CertificateR2(sourcePath, sourceData);
				} else if (sourceData[1] == 49) {
					return new CertificateR3(sourcePath, sourceData);
				}
			}
			throw new CertificateException("File is not a valid certificate", CertificateExceptionType.NOT_VALID_CERT);
		} catch (IOException e) {
			throw new CertificateException("Failed to load cert file", CertificateExceptionType.READ_ERROR, e);
		}
	}

	/**
	 * Null and one-byte arrays are rejected before index 1 is read.
	 */
	public static boolean validateHeader(final byte[] sourceData) {
		return sourceData != null && sourceData.length > 1 && (sourceData[1] == 48 || sourceData[1] == 49);
	}

	/**
	 * Upf types other than BASE and SWUM are never accepted.
	 */
	public boolean validateUpfFile(final UpfFile upfFile) {
		if (upfFile.getUpfType() == UpfType.BASE) {
			return checkUpfBaseHeaderBytes(upfFile);
		} else if (upfFile.getUpfType() == UpfType.SWUM) {
			return checkUpfSwumHeaderBytes(upfFile);
		}
		return false;
	}
	

	protected abstract boolean checkUpfBaseHeaderBytes(final UpfFile upfFile);
	
	protected abstract boolean checkUpfSwumHeaderBytes(final UpfFile upfFile);
	
	/**
	 * Reads byte 3 of the stored file data. A value of 1 means unchanged and any other value means
	 * changed. Null data, or data of three bytes or fewer, reports false.
	 */
	public boolean isPasswordChanged() {
		if (certFileData != null && certFileData.length > 3) {
			return certFileData[3] == 1 ? false : true;
		} else {
			return false;
		}
	}

	public boolean isPasswordTryLimitReached() {
		return (passwordNr >= 3);
	}
	
	protected abstract boolean checkCertificateLengths();
	
	public abstract boolean checkSignature(final Path upfPath);

	public abstract byte[] getCertificateData(final byte[] sourceData, final String password, final Path upfPath) throws CertificateException;
	
	public abstract byte[] getZSigned1();
	
	public abstract byte[] getZSigned2();
	

	/**
	 * Requiring six bytes keeps index 5 in range. The empty array returned by a failed decryption
	 * fails this check.
	 */
	public boolean validateDecryptedData(final byte[] data) {
		// check 7F21 header
		return data != null && data.length >= 6 && data[4] == 127 && data[5] == 33;
	}	

	/**
	 * Without file data, returns an empty array, which validateDecryptedData rejects.
	 */
	public byte[] doAuthentication(String pw) {
		if (certFileData != null) {
			return getDecryptedData(pw, certFileData);
		} else {
			return new byte[0];
		}
	}
	
	/**
	 * "abc123" (6 chars) becomes "abc12300" and a 7-char password gets one "0"; other lengths go
	 * through unchanged. On a crypto failure the error is logged and an empty array is returned,
	 * so callers detect failure through validateDecryptedData.
	 */
	protected byte[] getDecryptedData(final String password, final byte[] data) {
		SecretKey encKey;
		
		String pw = password;
		int len = password.length();
		if (len == 6) {
			pw += "00";
		} else if (len == 7) {
			pw += "0";
		}
		
		try {
			encKey = CryptoHelper.genKeyWithPassword(pw, certType);
			return CryptoHelper.decryptCertificate(encKey, data, certType);
		} catch (GeneralSecurityException e) {
			logger.warn("Error on certification file decryption", e);
		}
		
		return new byte[0];
	}

	/**
	 * Reencrypt certificates file with new passwords
	 * 
	 * @param password1
	 *            old password
	 * @param password2
	 *            new password
	 * @param password3
	 *            new password retype
	 * @throws CertificateException
	 */
	public void reencrypt(final String password1, final String password2, final String password3)
			throws CertificateException {
		logger.info("Reencrypt DTCO Certificat");
		Objects.requireNonNull(certFilePath, "Certificate has no backing path");
		try {
			// Reads the file again from disk rather than using certFileData.
			byte[] data = Files.readAllBytes(certFilePath);
			if (data != null) {
				byte[] decrypted = getDecryptedData(password1, data);

				// The old password is verified before the new ones are compared, so a wrong old
				// password reports WRONG_PW even when the new passwords also differ.
				if (validateDecryptedData(decrypted)) {

					if (!password2.equals(password3)) {
						throw new CertificateException("New passwords not identical",
								CertificateExceptionType.NEW_PW_NOT_IDENTICAL);
					}

					if (checkPasswordRules(password2)) {
						// Clears byte 3 of the plaintext before it is encrypted again.
						decrypted[3] = 0;
						
						SecretKey secKey;
						String pw = password2;
						// Same padding as getDecryptedData, so a key derived here matches one
						// derived there for the same password.
						if (password2.length() == 6) {
							pw += "00";
						} else if (password2.length() == 7) {
							pw += "0";
						}
						
						secKey = CryptoHelper.genKeyWithPassword(pw, certType);
						byte[] encrypted = CryptoHelper.encryptCertificate(secKey, decrypted, certType);

						// The file is written before the field is updated; if the write fails,
						// certFileData keeps the old ciphertext.
						Files.write(certFilePath, encrypted);
						certFileData = encrypted;
						logger.info("Reencrypt DTCO Certificat SUCCESSFULL");
					} else {
						throw new CertificateException("New password doesn't match rules",
								CertificateExceptionType.NOT_MATCH_RULES);
					}
				} else {
					throw new CertificateException("Wrong password", CertificateExceptionType.WRONG_PW);
				}
			}
		} catch (CertificateException e) {
			throw e;
		} catch (Exception e) {
			logger.info("Reencrypt DTCO Certifacate failed", e);
			throw new CertificateException("Error on reencrypting file", CertificateExceptionType.READ_ERROR, e);
		}
	}

	/**
	 * Each pattern must match the whole string, and the length must be at least 6. For example,
	 * "Abc123" passes, "1Abcde" fails the starts-with-letter rule, and "Ab1" fails on length.
	 */
	protected boolean checkPasswordRules(final String pwd) {
		for (Pattern pat : passwordRules) {
			if (!pat.matcher(pwd).matches()) {
				return false;
			}
		}
		return (pwd.length() >= 6);
	}

	/**
	 * Sections must appear in this fixed order. Each check returns true on error, and once an
	 * error is seen the later checks are skipped, so any failure yields null instead of a partial
	 * map. Little-endian order matters for the two-byte lengths read with getShort.
	 */
	protected Map<CertificateData, byte[]> getCertData(final byte[] data) {
		boolean error = false;

		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		Map<CertificateData, byte[]> dataMap = new EnumMap<>(CertificateData.class);

		// read length
		int readLength = getCertificatReadLength();

		error = checkCerificatHeader(bb);
		error = error ? error :checkCertificatLength(bb, readLength);
		error = error ? error : checkCertificatNumber(bb, dataMap, readLength);
		error = error ? error : checkCertificatPublicMDKey(bb, dataMap, readLength);
		error = error ? error : checkCertificatSignatur(bb, dataMap, readLength);
		error = error ? error : checkCertificatPrivateKey(bb, dataMap, readLength);
		error = error ? error : checkCertificatPublicSDKey(bb, dataMap, readLength);
		error = error ? error : checkCertificatChecksum(bb, dataMap);

		if (error) {
			logger.warn("Error on extracting data from certificaton file");
			return null;
		} else {
			return dataMap;
		}

	}

	/**
	 * Expects tag 72, then one length byte, then that many checksum bytes. With length 4 the
	 * position ends at start + 1 + 1 + 4.
	 */
	protected boolean checkCertificatChecksum(final ByteBuffer bb, final Map<CertificateData, byte[]> dataMap) {
		boolean error = false;
		int length1;
		byte[] buffer;
		int pos = bb.position();
		
		byte tag = bb.get();
		if (tag != 72) {
			error = true;
		}

		// checksum length
		if (error == false) {
			buffer = new byte[1];
			// The mark lets the length byte be stored as raw bytes and then re-read as a number.
			bb.mark();
			bb.get(buffer);
			dataMap.put(CertificateData.CHECKSUMLEN, buffer);

			// data
			bb.reset();
			length1 = bb.get();

			buffer = new byte[length1];

			bb.get(buffer);
			dataMap.put(CertificateData.CHECKSUM, buffer);
			
			pos = pos + 1 + 1 + length1;
		}
		
		// On a tag mismatch this restores the position to the start of the section.
		bb.position(pos);
		
		return error;
	}

	protected abstract boolean checkCertificatPublicSDKey(final ByteBuffer bb, final Map<CertificateData, byte[]> dataMap, final int readLength);

	/**
	 * Expects tags 95 and 72, a length field of readLength bytes, then the key bytes. With
	 * readLength 2 and length bytes 00 01, the little-endian short is 256 and the position
	 * advances 2 + 2 + 256.
	 */
	protected boolean checkCertificatPrivateKey(final ByteBuffer bb, final Map<CertificateData, byte[]> dataMap, final int readLength) {
		boolean error = false;
		int length1;
		byte[] buffer;
		int pos = bb.position();
		
		byte tag = bb.get();
		if (tag != 95) {
			error = true;
		}
		if (error == false) {
			tag = bb.get();
			if (tag != 72) {
				error = true;
			}
		}

		// private key length
		if (error == false) {
			buffer = new byte[readLength];
			bb.mark();
			bb.get(buffer);
			dataMap.put(CertificateData.PRIVATEKEYLEN, buffer);

			// data
			bb.reset();
			length1 = (readLength == 1) ? bb.get() : bb.getShort();


			buffer = new byte[length1];

			bb.get(buffer);
			dataMap.put(CertificateData.PRIVATEKEY, buffer);
			
			pos = pos + 2 + readLength + length1;
		}
		
		bb.position(pos);
		
		return error;
	}

	/**
	 * Same layout as the private-key section, but the second tag must be 55.
	 */
	protected boolean checkCertificatSignatur(final ByteBuffer bb, final Map<CertificateData, byte[]> dataMap, final int readLength) {
		boolean error = false;
		int length1;
		byte[] buffer;
		int pos = bb.position();
		
		byte tag = bb.get();
		if (tag != 95) {
			error = true;
		}
		if (error == false) {
			tag = bb.get();
			if (tag != 55) {
				error = true;
			}
		}

		// signature length
		if (error == false) {
			buffer = new byte[readLength];
			bb.mark();
			bb.get(buffer);
			dataMap.put(CertificateData.SIGLEN, buffer);

			// data
			bb.reset();
			length1 = (readLength == 1) ? bb.get() : bb.getShort();

			buffer = new byte[length1];

			bb.get(buffer);
			dataMap.put(CertificateData.SIGNATURE, buffer);
			
			pos = pos + 2 + readLength + length1;
		}
		
		bb.position(pos);
		
		return error;
	}

	protected abstract boolean checkCertificatPublicMDKey(final ByteBuffer bb, final Map<CertificateData, byte[]> dataMap, final int readLength);

	/**
	 * Expects tags 95 and 32. The length here is always one byte whatever readLength is: the
	 * stored length buffer has readLength bytes but only its first is filled, so readLength 2
	 * gives [len, 0]. The position advances 2 + 1 + length.
	 */
	protected boolean checkCertificatNumber(final ByteBuffer bb, final Map<CertificateData, byte[]> dataMap, final int readLength) {
		boolean error = false;
		byte[] buffer;
		int pos = bb.position();
		
		byte tag = bb.get();
		if (tag != 95) {
			error = true;
		}
		if (error == false) {
			tag = bb.get();
			if (tag != 32) {
				error = true;
			}
		}

		// certificate number length
		if (error == false) {
			buffer = new byte[readLength];
			bb.mark();
			bb.get(buffer, 0, 1);
			dataMap.put(CertificateData.CERTNUMBERLEN, buffer);
		}

		// data
		if (error == false) {
			bb.reset();

			int length1 = bb.get();

			byte[] buffer1 = new byte[length1];

			bb.get(buffer1);
			dataMap.put(CertificateData.CERTNUMBER, buffer1);
			
			pos = pos + 2+ 1 + length1;
		}
		
		bb.position(pos);
		
		return error;
	}

	/**
	 * Checks tags 127 and 33, then skips 1 + readLength bytes without storing them. The position
	 * is moved even when a tag fails.
	 */
	protected boolean checkCertificatLength(final ByteBuffer bb, final int readLength) {
		boolean error = false;
		int pos = bb.position();
		
		byte tag = bb.get();
		if (tag != 127) {
			error = true;
		}
		
		if (error == false) {
			tag = bb.get();
			if (tag != 33) {
				error = true;
			}
		}
		pos = pos + 2 + 1 + readLength;
		
		bb.position(pos);
		
		return error;
	}

	protected abstract boolean checkCerificatHeader(final ByteBuffer bb);

	protected abstract int getCertificatReadLength();
		
	/**
	 * Because matches() anchors the whole string, "[a-zA-Z].*" forces the first character to be a
	 * letter.
	 */
	protected void initPasswordRules() {
		passwordRules = new ArrayList<Pattern>();
		passwordRules.add(Pattern.compile(".*[A-Z].*")); // upper case
		passwordRules.add(Pattern.compile(".*[a-z].*")); // lower case
		passwordRules.add(Pattern.compile("[a-zA-Z].*")); // starts with char
		passwordRules.add(Pattern.compile(".*[0-9].*")); // has digit
	}

	public abstract boolean checkSWUMVersion(short version);

	public CertificateType getCertificateType() {
		return certType;
	}
}
