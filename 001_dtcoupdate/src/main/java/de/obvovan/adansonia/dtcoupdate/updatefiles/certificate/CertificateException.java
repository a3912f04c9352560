/*
 * Carries a CertificateExceptionType with the message, so callers can tell failure kinds apart,
 * such as a wrong old password versus unequal new passwords, without parsing text. The type is
 * also appended in brackets to the message.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

import java.util.Objects;

/*
 * **********************************************************************************
 * Certificate exceptions 
 * **********************************************************************************
 */
public class CertificateException extends DtcoUpdateException {
	private static final long serialVersionUID = -1673559962016114770L;
	
	private CertificateExceptionType certificateExceptionType;
	
	/**
	 * Certificate raises READ_ERROR for I/O and any unexpected reencrypt failure, NOT_VALID_CERT
	 * from create, and WRONG_PW, NEW_PW_NOT_IDENTICAL and NOT_MATCH_RULES from reencrypt.
	 */
	public enum CertificateExceptionType {
		READ_ERROR, NOT_VALID_CERT, WRONG_PW, 
		NEW_PW_NOT_IDENTICAL, NOT_MATCH_RULES,
		BAD_LENGTHS, BAD_SIGNATURE,
		GENERAL_SECURITY
		;
	}

	public CertificateException(final String message, final CertificateExceptionType certificateExceptionType) {
		super(generateMessage(message, certificateExceptionType));
		this.certificateExceptionType = certificateExceptionType;
	}

	public CertificateException(final String message, final CertificateExceptionType certificateExceptionType, final Throwable cause) {
		super(generateMessage(message, certificateExceptionType), cause);
		this.certificateExceptionType = certificateExceptionType;
	}
	
	/**
	 * A null argument throws NullPointerException before the superclass is built. ("Wrong
	 * password", WRONG_PW) yields "Wrong password [WRONG_PW]".
	 */
	private static String generateMessage(final String message, final CertificateExceptionType certificateExceptionType) {
		Objects.requireNonNull(message);
		Objects.requireNonNull(certificateExceptionType);
		return message  + " [" + certificateExceptionType.toString() +"]";
	}

	public CertificateExceptionType getCertificateExceptionType() {
		return certificateExceptionType;
	}
}
