/*
 * Keys for the map getCertData fills, naming each field of a decrypted certificate; most come as a
 * length entry followed by its value entry.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

public enum CertificateData {

	CERTNUMBERLEN, CERTNUMBER, PUBKEYMDMODLEN, // public md key
	PUBKEYMDMOD,
	PUBKEYMDEXPLEN,
	PUBKEYMDEXP,
	PUBKEYMDXCOORDLEN,
	PUBKEYMDXCOORD,
	PUBKEYMDYCOORDLEN,
	PUBKEYMDYCOORD,
	SIGLEN, // signature
	SIGNATURE,
	PRIVATEKEYLEN, PRIVATEKEY, PUBKEYSDMODLEN, // public sd key
	PUBKEYSDMOD, PUBKEYSDEXPLEN, PUBKEYSDEXP, PUBKEYSDXCOORDLEN,
	PUBKEYSDXCOORD,
	PUBKEYSDYCOORDLEN,
	PUBKEYSDYCOORD,
	SIGVERSIONLEN,
	SIGVERSION,
	CHECKSUMLEN, CHECKSUM,
	ZSIGNED,
}
