package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;

/**
 * Certificate data related for a dtco 1381 r2 certificate file, the RSA-1024 generation before r3.
 * <p>
 * Layout from byte 4 on, after DESede decryption; a length is two bytes, except the certificate
 * number's and the checksum's single byte; lengths and numbers are little-endian:
 * <pre>
 * 7F 21 82 LL LL                                        certificate
 * 5F 20 L &lt;certificate number&gt;
 * 7F 49 LL LL 81 LL LL &lt;MD modulus, 128&gt; 82 LL LL &lt;MD exponent&gt;
 * 5F 37 LL LL &lt;signature, 128&gt;
 * 5F 48 LL LL &lt;private exponent, 128&gt;                 of the MD key
 * 7F 49 LL LL 81 LL LL &lt;SD modulus, 128&gt; 82 LL LL &lt;SD exponent&gt;
 * 48 L &lt;checksum&gt;
 * </pre>
 * UPF header padding: BASE 00 00, SWUM 02 02, then the generation bytes 00 00 00 00. A UPF
 * signature is 128 bytes: the signed bytes' SHA-256 at bytes 64 to 95 of a 128 byte block,
 * raised to the SD key's private exponent. SWUM versions 0x0100 to 0x02FF fit this generation.
 */
public class CertificateR2 extends Certificate {

    // Certificate data
    private byte[] privateKey;
    private byte[] signature;
    private byte[] pubKeyMDMod;
    private byte[] pubKeyMDExp;
    private byte[] pubKeySDMod;
    private byte[] pubKeySDExp;

    /**
     * Initializes the Certificate object and reads the data form the given
     * buffer.
     *
     * @param certFilePath Path to certificate file
     * @param certFileData certificate data
     * @throws java.io.IOException
     */
    protected CertificateR2(Path certFilePath, byte[] certFileData) throws IOException {
        super(CertificateType.DTCO_R2, certFilePath, certFileData);
    }

    /**
     * Returns the first half of the 128 byte signed z value.
     *
     * @return first 64 bytes of the signed z value
     */
    @Override
    public byte[] getZSigned1() {
        // Only valid after getCertificateData has signed the z value.
        return Arrays.copyOfRange(zSigned, 0, 64);
    }

    /**
     * Returns the second half of the 128 byte signed z value.
     *
     * @return last 64 bytes of the signed z value
     */
    @Override
    public byte[] getZSigned2() {
        return Arrays.copyOfRange(zSigned, 64, zSigned.length);
    }

    /**
     * Check the given values of the certificate.
     *
     * @return true if all read values are correct
     */
    @Override
    protected boolean checkCertificateLengths() {
        // 128 bytes is the RSA-1024 size of the private exponent, the signature and both moduli.
        // The exponents only need to be present.
        if (privateKey == null || privateKey.length != 128) {
            return false;
        }

        if (signature == null || signature.length != 128) {
            return false;
        }

        if (pubKeyMDMod == null || pubKeyMDMod.length != 128 || pubKeyMDExp == null || pubKeyMDExp.length == 0) {
            return false;
        }

        if (pubKeySDMod == null || pubKeySDMod.length != 128 || pubKeySDExp == null || pubKeySDExp.length == 0) {
            return false;
        }

        return true;
    }

    /**
     * Check the signature of the upf file.
     *
     * @param upgradeFile Upf file
     * @return true if upf has the correct signature
     */
    @Override
    public boolean checkSignature(Path upgradeFile) {
        logger.info("Checking signature");
        try {
            byte[] upf = Files.readAllBytes(upgradeFile);
            // Little-endian, like the UPF header lengths.
            ByteBuffer bb = ByteBuffer.wrap(upf).order(ByteOrder.LITTLE_ENDIAN);
            // The signature follows the signed bytes and its own two length bytes.
            int signedLength = bb.getInt(6) + 14;
            // For example, with 1000 at byte 6, bytes 0 to 1013 are signed. The signature length
            // is read from bytes 1012 and 1013, and the signature starts at byte 1014.
            byte[] signatureUPF = Arrays.copyOfRange(upf, signedLength, signedLength + bb.getShort(signedLength - 2));

            byte[] hash = CryptoHelper.getSHA256Hash(Arrays.copyOf(upf, signedLength));
            // Cut or padded to 128 bytes, so bytes 64 to 95 always exist for the compare.
            byte[] hashValue = Arrays.copyOf(CryptoHelper.getHashValue(signatureUPF, pubKeySDExp, pubKeySDMod), 128);

            if (!Arrays.equals(hash, Arrays.copyOfRange(hashValue, 64, 96))) {
                return false;
            } else {
                logger.info("Checking signature SUCCESSFUL ");
                return true;
            }
        } catch (Exception e) {
            // Any failure, a too short file included, counts as a bad signature.
            logger.warn("Error on checking signature", e);
            return false;
        }
    }

    /**
     * Reads the data form the certificate file with the given password.
     * Generates the zSigned value and the encrypted data for the upf file.
     *
     * @param zData Hashdata for signature
     * @param pwd Password to decrypt
     * @param upgradeFile Upf file
     * @return certificate data for the upf file, an empty array on a wrong password
     * @throws CertificateException
     */
    @Override
    public byte[] getCertificateData(byte[] zData, String pwd, Path upgradeFile) throws CertificateException {
        logger.info("Encrypt Certifcate.");
        byte[] decryptedFile = doAuthentication(pwd);
        // A wrong password yields data that fails validation. The number of tries is counted and
        // an empty array tells the caller.
        if (validateDecryptedData(decryptedFile)) {

            Map<CertificateData, byte[]> dataMap = getCertData(decryptedFile);

            // The fields are stored before their lengths are checked, so after a failure they hold
            // the rejected values.
            privateKey = dataMap.get(CertificateData.PRIVATEKEY);
            signature = dataMap.get(CertificateData.SIGNATURE);
            pubKeyMDMod = dataMap.get(CertificateData.PUBKEYMDMOD);
            pubKeyMDExp = dataMap.get(CertificateData.PUBKEYMDEXP);
            pubKeySDMod = dataMap.get(CertificateData.PUBKEYSDMOD);
            pubKeySDExp = dataMap.get(CertificateData.PUBKEYSDEXP);

            if (checkCertificateLengths() == false) {
                throw new CertificateException("Bad certificate lengths",
                        CertificateException.CertificateExceptionType.BAD_LENGTHS);
            }

            // The UPF signature is checked before signing z, so no signed z is produced for a file
            // that does not fit.
            if (checkSignature(upgradeFile) == false) {
                throw new CertificateException("Bad signature",
                        CertificateException.CertificateExceptionType.BAD_SIGNATURE);
            }

            try {
                // Sign hash with the private MD key, 128 bytes little-endian
                zSigned = CryptoHelper.signHashValueRSA(zData, privateKey, pubKeyMDMod);
            } catch (GeneralSecurityException e) {
                throw new CertificateException("Failed to sign hash value",
                        CertificateException.CertificateExceptionType.GENERAL_SECURITY, e);
            }

            ByteArrayOutputStream certData = new ByteArrayOutputStream();
            // This order, each length before its value, is the certificate data the DTCO receives.
            // The private exponent and the SD key are never part of it.
            for (CertificateData field : new CertificateData[] { CertificateData.CERTNUMBERLEN,
                    CertificateData.CERTNUMBER, CertificateData.PUBKEYMDMODLEN, CertificateData.PUBKEYMDMOD,
                    CertificateData.PUBKEYMDEXPLEN, CertificateData.PUBKEYMDEXP, CertificateData.SIGLEN,
                    CertificateData.SIGNATURE }) {
                certData.writeBytes(dataMap.get(field));
            }
            return certData.toByteArray();
        } else {
            passwordNr++;
            logger.info(String.format("Encrypt Certifcate fails wrong password. Number of tries: %1$d", passwordNr));
            return new byte[0];
        }
    }

    /**
     * Returns length of the Lxxxx fields
     *
     * @return 1 for short format, 2 for long format
     */
    @Override
    protected int getCertificatReadLength() {
        // R2 lengths are always two bytes.
        return 2;
    }

    @Override
    protected boolean checkCertificatPublicSDKey(ByteBuffer bb, Map<CertificateData, byte[]> hm, int readLength) {
        return checkCertificatPublicKey(bb, hm, readLength, CertificateData.PUBKEYSDMODLEN, CertificateData.PUBKEYSDMOD,
                CertificateData.PUBKEYSDEXPLEN, CertificateData.PUBKEYSDEXP);
    }

    @Override
    protected boolean checkCertificatPublicMDKey(ByteBuffer bb, Map<CertificateData, byte[]> hm, int readLength) {
        return checkCertificatPublicKey(bb, hm, readLength, CertificateData.PUBKEYMDMODLEN, CertificateData.PUBKEYMDMOD,
                CertificateData.PUBKEYMDEXPLEN, CertificateData.PUBKEYMDEXP);
    }

    /**
     * Reads a public key in the format 7F 49 LL LL 81 LL LL modulus 82 LL LL exponent.
     */
    private boolean checkCertificatPublicKey(ByteBuffer bb, Map<CertificateData, byte[]> hm, int readLength,
            CertificateData modLen, CertificateData mod, CertificateData expLen, CertificateData exp) {
        // Returns true on error, as checkCerificatHeader does.
        boolean error = false;

        int pos = bb.position();

        // Some wrong data read, secret data always should be in in format 7f49
        if (bb.get() != 0x7f) {
            error = true;
        }

        if (error == false && bb.get() != 0x49) {
            error = true;
        }

        // With two-byte lengths, the modulus length starts 5 bytes after the tag: 7F 49, then LL
        // LL, then 81.
        if (!error) {
            // skip the key's length and the modulus tag
            bb.position(pos + 2 + readLength + 1);
            readField(bb, hm, readLength, modLen, mod);
            // skip the exponent tag
            bb.position(bb.position() + 1);
            readField(bb, hm, readLength, expLen, exp);
            pos = bb.position();
        }
        // On error the position goes back to the tag, so the caller sees the buffer unmoved.
        bb.position(pos);
        return error;
    }

    private void readField(ByteBuffer bb, Map<CertificateData, byte[]> hm, int readLength, CertificateData lenKey,
            CertificateData key) {
        byte[] buffer = new byte[readLength];
        // The length bytes are stored raw under lenKey, then read again as a short in the buffer's
        // byte order to size the value. getShort always reads two bytes, which matches the
        // readLength of 2 this class uses.
        bb.mark();
        bb.get(buffer);
        hm.put(lenKey, buffer);
        bb.reset();
        buffer = new byte[bb.getShort()];
        bb.get(buffer);
        hm.put(key, buffer);
    }

    @Override
    protected boolean checkCerificatHeader(ByteBuffer bb) {
        boolean error = false;

        int pos = bb.position();

        // test magic bytes
        // Some wrong data read, secret data always should be in in format 5f30
        if (bb.get() != 0x5f) {
            error = true;
        }

        if (error == false && bb.get() != 0x30) {
            error = true;
        }

        // The header is four bytes long and is skipped whether or not the tag matched.
        pos = pos + 4;

        bb.position(pos);
        return error;
    }

    @Override
    protected boolean checkUpfBaseHeaderBytes(UpfFile upfFile) {
        return checkUpfHeaderBytes(upfFile, (byte) 0);
    }

    @Override
    protected boolean checkUpfSwumHeaderBytes(UpfFile upfFile) {
        return checkUpfHeaderBytes(upfFile, (byte) 2);
    }

    /**
     * The type byte twice, then the generation bytes 00 00 00 00.
     */
    private boolean checkUpfHeaderBytes(UpfFile upfFile, byte type) {
        byte[] upfHeaderPadding = upfFile.getHeaderPadding();
        // The type is 0 for BASE and 2 for SWUM, e.g. a SWUM file needs 02 02 00 00 00 00.
        return upfHeaderPadding != null && Arrays.equals(upfHeaderPadding, new byte[] { type, type, 0, 0, 0, 0 });
    }

    @Override
    public boolean checkSWUMVersion(short swumVersion) {
        // This is a signed compare on a short, so 0x0100 to 0x02FF is 256 to 767. Values from
        // 0x8000 on are negative and never fit.
        return (swumVersion >= 0x0100 && swumVersion <= 0x02FF);
    }
}
