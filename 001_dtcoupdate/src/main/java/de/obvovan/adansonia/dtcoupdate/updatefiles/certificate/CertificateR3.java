/*
 * Handles the R3 form of a password-protected certificate that is used to build an update (upf)
 * file. getCertificateData decrypts the certificate through inherited checks and reads its fields
 * into a map. It stores the key material in the fields below, checks their lengths and verifies
 * the upf file's ECDSA signature against the SD public key. Only then does it sign the given hash
 * data with the private key and assemble the certificate block for the upf. Signatures are
 * converted between the raw 64-byte r||s form used in files and the DER form that java.security
 * Signature produces and expects. The curve parameters are built once and cached in spec, and the
 * BouncyCastle provider is registered there because both key factories ask for provider "BC".
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFile;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Certificate data related for a dtco 1381 r3 certificate file
 * 
 */
public class CertificateR3 extends Certificate {

    /**
     * Null until the first key is built by getSpec; after that the same parameters are reused for
     * every public and private key.
     */
    private ECParameterSpec spec = null;

    // Certificate data
    private byte[] privateKey;
    /**
     * Signature must be 64 bytes, while the private key and every coordinate must be 32 bytes. All
     * of these are set only by getCertificateData, so checkSignature and the length check depend
     * on it having run first.
     */
    private byte[] signature;
    private byte[] pubKeyMDXCoord;
    private byte[] pubKeyMDYCoord;
    /**
     * The SD coordinates form the public key that checkSignature uses to verify the upf file.
     */
    private byte[] pubKeySDXCoord;
    private byte[] pubKeySDYCoord;

    /**
     * Initializes the Certificate object and reads the data form the given
     * buffer.
     *
     * @param certFilePath Path to certificate file
     * @param certFileData certificate data
     * @throws java.io.IOException
     */
    protected CertificateR3(Path certFilePath, byte[] certFileData)throws IOException {
        super(CertificateType.DTCO_R3, certFilePath, certFileData);
    }

    /**
     * Returns the signed z value.
     *
     * @return signed z value
     */
    @Override
    public byte[] getZSigned1() {
        // After a successful getCertificateData this holds the 64-byte raw r||s signature, not the
        // DER form that Signature.sign returns.
        return zSigned;
    }

    /**
     * Not used for dtco r3-
     *
     * @return empty array
     */
    @Override
    public byte[] getZSigned2() {
        // R3 uses a single signature, so the second slot is an empty array rather than null.
        return new byte[0];
    }

    /**
     * Check the given values of the certificate.
     *
     * @return true if all read values are correct
     */
    @Override
    protected boolean checkCertificateLengths() {
        // Test length of data

        if (privateKey == null || privateKey.length != 32) {
            // A null field means the value was not in the parsed map; a value one byte short or
            // long is rejected here rather than padded.
            return false;
        }

        if (signature == null || signature.length != 64) {
            return false;
        }

        if (pubKeyMDXCoord == null || pubKeyMDXCoord.length != 32) {
            return false;
        }

        if (pubKeyMDYCoord == null || pubKeyMDYCoord.length != 32) {
            return false;
        }

        if (pubKeySDXCoord == null || pubKeySDXCoord.length != 32) {
            return false;
        }

        if (pubKeySDYCoord == null || pubKeySDYCoord.length != 32) {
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
        // Reads the SD coordinate fields, so getCertificateData must have filled them. Any
        // exception, such as a null coordinate or an offset past the end of the file, is caught
        // and reported as false.
        logger.info("Checking signature");
        ByteBuffer bb;
        try {
            // Read signature data
            bb = ByteBuffer.wrap(Files.readAllBytes(upgradeFile));
            bb.order(ByteOrder.LITTLE_ENDIAN);

            // The little-endian int at offset 6 gives the body length L. The 2-byte signature
            // length sits at L+12, the signature starts at L+14, and bytes 0..L+13 are the signed
            // data. Example: L=1000 puts the length at 1012, the signature from 1014, and 1014
            // bytes are signed.
            int lengthOfFile = bb.getInt(6);

            short sigLength = bb.getShort(12 + lengthOfFile);

            byte[] signatureUPF = new byte[sigLength];
            bb.position(lengthOfFile + 14);
            bb.get(signatureUPF);

            byte[] sigData = new byte[lengthOfFile + 14];
            // Rewind returns to offset 0 so the signed region is read from the start of the file,
            // length field included.
            bb.rewind();

            bb.get(sigData);

            PublicKey publicKey = getPublicKey(pubKeySDXCoord, pubKeySDYCoord);

            Signature ecdsaSign = Signature.getInstance("SHA256withECDSA");
            ecdsaSign.initVerify(publicKey);
            ecdsaSign.update(sigData);

            // Wrap the two 32 byte parts of the signature in DER encoding, as minimal integers

            byte[] r = new BigInteger(1, Arrays.copyOfRange(signatureUPF, 0, 32)).toByteArray();
            // Signum 1 reads the bytes as unsigned, and toByteArray gives the minimal
            // two's-complement form that a DER INTEGER needs. Example: an r starting 0x80 becomes
            // 33 bytes with a leading 0x00, and one starting 0x00 0x12 becomes 31 bytes.
            byte[] s = new BigInteger(1, Arrays.copyOfRange(signatureUPF, 32, 64)).toByteArray();
            // 72 is the largest possible encoding: 2 sequence header bytes plus, for each integer,
            // 2 tag and length bytes and 33 value bytes.
            bb = ByteBuffer.allocate(72);
            bb.put((byte) 0x30);

            // The sequence length counts both tag and length pairs plus the integers, at most
            // 4+33+33=70. That is below 128, so one short-form length byte is enough.
            bb.put((byte) (4 + r.length + s.length));

            bb.put((byte) 2);
            bb.put((byte) r.length);
            bb.put(r);
            bb.put((byte) 2);
            bb.put((byte) s.length);
            bb.put(s);

            // Flip sets the limit to the bytes actually written, so derSignature excludes the
            // unused tail of the 72-byte buffer.
            bb.flip();
            byte[] derSignature = new byte[bb.limit()];
            bb.get(derSignature);

            // A failed verification returns false without logging; only success is logged here.
            if (!ecdsaSign.verify(derSignature)) {
                return false;
            } else {
                logger.info("Checking signature SUCCESSFUL ");
                return true;
            }
        } catch (Exception e) {
            logger.info("Checking signature fails: ", e);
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
        // A result that fails validation is treated as a wrong password: the try counter goes up
        // and an empty array is returned instead of an exception.
        byte[] decryptedFile = doAuthentication(pwd);
        if (validateDecryptedData(decryptedFile)) {

            Map<CertificateData, byte[]> dataMap = getCertData(decryptedFile);

            // Read private key and signature
            privateKey = dataMap.get(CertificateData.PRIVATEKEY);
            signature = dataMap.get(CertificateData.SIGNATURE);

            // Read PublicMDKeys and SND keys for count/signature
            pubKeyMDXCoord = dataMap.get(CertificateData.PUBKEYMDXCOORD);
            pubKeyMDYCoord = dataMap.get(CertificateData.PUBKEYMDYCOORD);

            pubKeySDXCoord = dataMap.get(CertificateData.PUBKEYSDXCOORD);
            pubKeySDYCoord = dataMap.get(CertificateData.PUBKEYSDYCOORD);

            // Lengths are checked first so that a missing field is reported as BAD_LENGTHS, not as
            // a null caught inside checkSignature and reported as BAD_SIGNATURE.
            if (checkCertificateLengths() == false) {
                throw new CertificateException("Bad certificate lengths",
                        CertificateException.CertificateExceptionType.BAD_LENGTHS);
            }

            // The private key is used only after the upf file's existing signature verifies
            // against the SD key from the same certificate.
            if (checkSignature(upgradeFile) == false) {
                throw new CertificateException("Bad signature",
                        CertificateException.CertificateExceptionType.BAD_SIGNATURE);
            }

            try {
                // Sign hash with private key
                PrivateKey priKey = getPrivateKey(privateKey);

                Signature ecdsaSign = Signature.getInstance("SHA256withECDSA");
                ecdsaSign.initSign(priKey);
                ecdsaSign.update(zData);
                // Signature.sign returns a DER SEQUENCE of two INTEGERs, each of which may be 31
                // to 33 bytes long, so zSigned is variable-length at this point.
                zSigned = ecdsaSign.sign();
            } catch (GeneralSecurityException e) {
                throw new CertificateException("Failed to sign hash value",
                        CertificateException.CertificateExceptionType.GENERAL_SECURITY, e);
            }

            // rs values of signature from der to bin, left padded to 32 bytes each
            ByteBuffer bb = ByteBuffer.allocate(64);
            // The DER layout is 30 len 02 lenR R 02 lenS S, so zSigned[3] is lenR and R starts at
            // index 4. R is right-aligned into bytes 0..31. Example: lenR=33 copies 32 bytes from
            // index 5 to position 0, which drops the sign byte. lenR=31 copies 31 bytes to
            // position 1 and leaves one zero byte of padding.
            byte length = zSigned[3];
            int copyLength1 = Math.min(length, 32);
            bb.position(32 - copyLength1);
            bb.put(zSigned, (4 + length - copyLength1), copyLength1);

            // lenS sits at index 4+lenR+1 and S starts at lenR+6; it is right-aligned into bytes
            // 32..63 the same way. Example: with lenR=32 and lenS=31, lenS is at 37, S is read
            // from 38 and written at position 33.
            byte length2 = zSigned[length + 5];
            int copyLength2 = Math.min(length2, 32);
            bb.position(64 - copyLength2);
            bb.put(zSigned, (length + 6 + length2 - copyLength2), copyLength2);

            // zSigned now holds the fixed 64-byte raw form returned by getZSigned1.
            zSigned = bb.array();

            int certNumberLen = dataMap.get(CertificateData.CERTNUMBER).length;
            int mdXLen = dataMap.get(CertificateData.PUBKEYMDXCOORD).length;
            int mdYLen = dataMap.get(CertificateData.PUBKEYMDYCOORD).length;
            int sigLen = dataMap.get(CertificateData.SIGNATURE).length;

            // Each value is preceded by a one-byte length field, matching getCertificatReadLength,
            // and the trailing 2 leaves room for the version bytes. Example: an 8-byte number,
            // 32-byte coordinates and a 64-byte signature give 1+8+1+32+1+32+1+64+1+2=143.
            int certSize = 1 + certNumberLen + 1 + mdXLen + 1 + mdYLen + 1 + sigLen + 1 + 2;
            bb = ByteBuffer.allocate(certSize);
            // The block is written in this order: number, MD X, MD Y, signature, version. Each
            // value follows its length bytes exactly as they were read from the certificate.
            bb.put(dataMap.get(CertificateData.CERTNUMBERLEN));
            bb.put(dataMap.get(CertificateData.CERTNUMBER));

            bb.put(dataMap.get(CertificateData.PUBKEYMDXCOORDLEN));
            bb.put(dataMap.get(CertificateData.PUBKEYMDXCOORD));

            bb.put(dataMap.get(CertificateData.PUBKEYMDYCOORDLEN));
            bb.put(dataMap.get(CertificateData.PUBKEYMDYCOORD));

            bb.put(dataMap.get(CertificateData.SIGLEN));
            bb.put(dataMap.get(CertificateData.SIGNATURE));

            bb.put(dataMap.get(CertificateData.SIGVERSIONLEN));
            bb.put(dataMap.get(CertificateData.SIGVERSION));

            return bb.array();
        } else {
            // passwordNr is inherited and counts the failed attempts made on this object.
            passwordNr++;
            logger.info(String.format("Encrypt Certifcate fails wrong password. Number of tries: %1$d", passwordNr));
            return new byte[0];
        }
    }

    /**
     * Builds a prime-field curve from p, a and b, with base point G, order n and cofactor 1.
     * Registering the provider here lets the "BC" lookups in both key builders succeed.
     */
    private ECParameterSpec getSpec() {
        if (spec == null) {
            Security.addProvider(new BouncyCastleProvider());

            BigInteger p = new BigInteger(
                    "A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377",
                    16);

            BigInteger a = new BigInteger(
                    "7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9",
                    16);

            BigInteger b = new BigInteger(
                    "26DC5C6CE94A4B44F330B5D9BBD77CBF958416295CF7E1CE6BCCDC18FF8C07B6",
                    16);

            BigInteger gx = new BigInteger(
                    "8BD2AEB9CB7E57CB2C4B482FFC81B7AFB9DE27E1E3BD23C23A4453BD9ACE3262",
                    16);
            BigInteger gy = new BigInteger(
                    "547EF835C3DAC4FD97F8461A14611DC9C27745132DED8E545C1D54C72F046997",
                    16);

            BigInteger n = new BigInteger(
                    "A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7",
                    16);

            EllipticCurve curve = new EllipticCurve(new ECFieldFp(p), a, b);

            ECPoint g = new ECPoint(gx, gy);

            spec = new ECParameterSpec(
                    curve,
                    g,
                    n, 1);
        }
        return spec;
    }

    private PublicKey getPublicKey(byte[] wxArray, byte[] wyArray) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {

        // Signum 1 keeps a leading byte of 0x80 or higher from turning a coordinate negative.
        BigInteger wx = new BigInteger(1, wxArray);
        BigInteger wy = new BigInteger(1, wyArray);
        ECPoint w = new ECPoint(wx, wy);
        ECPublicKeySpec pubkeyspec = new ECPublicKeySpec(w, getSpec());
        KeyFactory f = KeyFactory.getInstance("ECDSA", "BC");
        return f.generatePublic(pubkeyspec);

    }

    private PrivateKey getPrivateKey(byte[] sArray) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
        // The private scalar is read as unsigned big-endian, the same way as the coordinates.
        BigInteger s = new BigInteger(1, sArray);
        ECPrivateKeySpec prikeyspec = new ECPrivateKeySpec(s, getSpec());
        KeyFactory f = KeyFactory.getInstance("ECDSA", "BC");
        return f.generatePrivate(prikeyspec);

    }

    /**
     * Returns length of the Lxxxx fields
     *
     * @return 1 for short format, 2 for long format
     */
    @Override
    protected int getCertificatReadLength() {
        // Short format: every length field in the certificate is a single byte.
        return 1;
    }

    /**
     * Layout after the 7F49 tag: two skipped bytes, then X length and X, one skipped byte, Y
     * length and Y, one skipped byte, then version length and version. Returns true on failure.
     * Example with readLength 1, 32-byte coordinates and a 2-byte version: X at pos+5, Y length at
     * pos+38, version length at pos+72, end at pos+75.
     */
    @Override
    protected boolean checkCertificatPublicSDKey(ByteBuffer bb, Map<CertificateData, byte[]> hm, int readLength) {
        boolean error = false;
        byte[] buffer;

        // The start position serves as the base for every offset below and is restored if the tag
        // does not match.
        int pos = bb.position();

        // Some wrong data read, secret data always should be in in format 7f49
        if (bb.get() != 0x7f) {
            error = true;
        }

        // The second tag byte is read only when the first one matched.
        if (error == false && bb.get() != 0x49) {
            error = true;
        }

        if (!error) {
            bb.position(pos + 4);
            // read length of XSD
            buffer = new byte[readLength];
            // Mark and reset let the raw length bytes be stored under the LEN key and then re-read
            // as a number from the same place.
            bb.mark();
            bb.get(buffer);
            hm.put(CertificateData.PUBKEYSDXCOORDLEN, buffer);
            bb.reset();
            int length1 = (readLength == 1) ? bb.get() : bb.getShort();
            // read X of SD
            buffer = new byte[length1];
            bb.get(buffer);
            hm.put(CertificateData.PUBKEYSDXCOORD, buffer);

            bb.position(pos + 4 + readLength + length1 + 1);
            // read length of YSD
            buffer = new byte[readLength];
            bb.mark();
            bb.get(buffer);
            hm.put(CertificateData.PUBKEYSDYCOORDLEN, buffer);
            bb.reset();
            int length2 = bb.get();
            // read Y of SD
            buffer = new byte[length2];
            bb.get(buffer);
            hm.put(CertificateData.PUBKEYSDYCOORD, buffer);

            bb.position(pos + 4 + readLength + length1 + 1 + 1 + length2 + 1);
            // read length of Sigversion
            buffer = new byte[readLength];
            bb.mark();
            bb.get(buffer);
            hm.put(CertificateData.SIGVERSIONLEN, buffer);
            bb.reset();
            int length3 = bb.get();
            // read Sigversion
            buffer = new byte[length3];
            bb.get(buffer);
            hm.put(CertificateData.SIGVERSION, buffer);

            // Moves the saved position past the version so the caller continues after this block.
            pos = pos + 4 + readLength + length1 + 1 + 1 + length2 + 1 + 1 + length3;

        }
        // On failure the buffer returns to where it started; on success it stands just past the
        // last field read.
        bb.position(pos);
        return error;

    }

    /**
     * Same tag and layout as the SD parser, but it stops after Y. Example with 32-byte coordinates
     * and readLength 1: the Y length is at pos+38 and parsing ends at pos+71.
     */
    @Override
    protected boolean checkCertificatPublicMDKey(ByteBuffer bb, Map<CertificateData, byte[]> hm, int readLength) {
        boolean error = false;
        byte[] buffer;

        int pos = bb.position();

        // Some wrong data read, secret data always should be in in format 7f49
        if (bb.get() != 0x7f) {
            error = true;
        }

        if (error == false && bb.get() != 0x49) {
            error = true;
        }

        if (!error) {
            bb.position(pos + 4);
            // read length of XMD
            buffer = new byte[readLength];
            bb.mark();
            bb.get(buffer);
            hm.put(CertificateData.PUBKEYMDXCOORDLEN, buffer);
            bb.reset();
            int length1 = (readLength == 1) ? bb.get() : bb.getShort();
            // read X of MD
            buffer = new byte[length1];
            bb.get(buffer);
            hm.put(CertificateData.PUBKEYMDXCOORD, buffer);

            bb.position(pos + 4 + readLength + length1 + 1);
            // read length of YMD
            buffer = new byte[readLength];
            bb.mark();
            bb.get(buffer);
            hm.put(CertificateData.PUBKEYMDYCOORDLEN, buffer);
            bb.reset();
            int length2 = bb.get();
            // read Y of MD
            buffer = new byte[length2];
            bb.get(buffer);
            hm.put(CertificateData.PUBKEYMDYCOORD, buffer);

            pos = pos + 4 + readLength + length1 + 1 + readLength + length2;
        }

        bb.position(pos);
        return error;
    }

    /**
     * Checks the 5F31 tag and returns true on mismatch. Unlike the key parsers, it moves the
     * position 4 bytes past the start even when the tag is wrong.
     */
    @Override
    protected boolean checkCerificatHeader(ByteBuffer bb) {
        boolean error = false;

        int pos = bb.position();

        // test magic bytes
        // Some wrong data read, secret data always should be in in format 5f31
        if (bb.get() != 0x5f) {
            error = true;
        }

        if (error == false && bb.get() != 0x31) {
            error = true;
        }

        pos = pos + 4;

        bb.position(pos);
        return error;
    }
    
    /**
     * Accepts padding whose first two bytes are each 1 or 3 and whose next four bytes are each 1;
     * a null padding fails.
     */
    @Override
    protected boolean checkUpfBaseHeaderBytes(UpfFile upfFile) {
        byte[] upfHeaderPadding = upfFile.getHeaderPadding();
        
        if (upfHeaderPadding == null) {
            return false;
        }
        if (upfHeaderPadding[0] != 1 && upfHeaderPadding[0] != 3)
            return false;
        if (upfHeaderPadding[1] != 1 && upfHeaderPadding[1] != 3)
            return false;
        if (upfHeaderPadding[2] != 1)
            return false;
        if (upfHeaderPadding[3] != 1)
            return false;
        if (upfHeaderPadding[4] != 1)
            return false;
        if (upfHeaderPadding[5] != 1)
            return false;
        
        return true;
    }
    
    /**
     * The header padding must be exactly 2,2,1,1,1,1 in its first six bytes; a null padding fails.
     */
    @Override
    protected boolean checkUpfSwumHeaderBytes(UpfFile upfFile) {
        byte[] swumHeaderPadding = upfFile.getHeaderPadding();
        
        if (swumHeaderPadding == null) {
            return false;
        }
        if (swumHeaderPadding[0] != 2)
            return false;
        if (swumHeaderPadding[1] != 2)
            return false;
        if (swumHeaderPadding[2] != 1)
            return false;
        if (swumHeaderPadding[3] != 1)
            return false;
        if (swumHeaderPadding[4] != 1)
            return false;
        if (swumHeaderPadding[5] != 1)
            return false;
        
        return true;
    }

    /**
     * Inclusive range, so any version with a high byte of 3 to 5 passes. Example: 0x0412 passes
     * and 0x0600 fails.
     */
    @Override
    public boolean checkSWUMVersion(short swumVersion) {
        return (swumVersion >= 0x0300 && swumVersion <= 0x05FF);
    }
}
