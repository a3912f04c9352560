/*
 * Checks Certificate, CryptoHelper and UpdateFiles against files that UpdateFileMaker writes once
 * per CertificateType into a shared temp dir. Each maker is kept, so its key pair can verify
 * signatures and write further signed files with the same keys. Tests that change files work on
 * copies under new names, so the shared certificate keeps its original password for the other
 * tests. Password, generation and signature errors surface either as a CertificateExceptionType,
 * checked through assertFails, or as an UpdateFilesException.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;
import de.obvovan.adansonia.dtcoupdate.updatefiles.UpdateFiles;
import de.obvovan.adansonia.dtcoupdate.updatefiles.UpdateFilesException;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.CertificateException.CertificateExceptionType;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFile;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfType;
import de.obvovan.stubs.UpdateFileMaker;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class CertificateTest {

    private static final String PASSWORD = "Secret1";

    @TempDir
    static Path dir;
    /**
     * Keeps each maker for verifying with its key pair and for writing new files signed like the
     * first ones.
     */
    private static final Map<CertificateType, UpdateFileMaker> makers = new EnumMap<>(CertificateType.class);

    private static Path file(CertificateType type, String name) {
        return dir.resolve(type + "-" + name);
    }

    /**
     * Maps DTCO_R2 to DTCO_R3 and any other type to DTCO_R2.
     */
    private static CertificateType other(CertificateType type) {
        return type == CertificateType.DTCO_R2 ? CertificateType.DTCO_R3 : CertificateType.DTCO_R2;
    }

    @BeforeAll
    static void makeFiles() throws Exception {
        for (CertificateType type : CertificateType.values()) {
            UpdateFileMaker maker = new UpdateFileMaker(type);
            maker.writeCertificate(file(type, "cert"), PASSWORD);
            maker.writeUpf(file(type, "base.upf"), UpfType.BASE, UpdateFileMaker.randomBytes(500));
            maker.writeUpf(file(type, "swum.upf"), UpfType.SWUM, UpdateFileMaker.randomBytes(100));
            makers.put(type, maker);
        }
    }

    private static void assertFails(CertificateExceptionType type, Executable executable) {
        assertEquals(type, assertThrows(CertificateException.class, executable).getCertificateExceptionType());
    }

    @ParameterizedTest
    @EnumSource(CertificateType.class)
    void loadsTheCertificateAndChecksItsPassword(CertificateType type) throws Exception {
        Certificate certificate = Certificate.create(file(type, "cert"));

        assertEquals(type, certificate.getCertificateType());
        // UpdateFiles checks the password against the certificate: the right one is kept, and a
        // wrong one makes the constructor throw.
        assertEquals(PASSWORD, new UpdateFiles(certificate, PASSWORD, null).getCertificatePassword());
        assertThrows(UpdateFilesException.class, () -> new UpdateFiles(certificate, "Secret2", null));
        // Four bytes are refused as not a valid certificate.
        assertFails(CertificateExceptionType.NOT_VALID_CERT, () -> Certificate.create(new byte[] { 0x5F, 0x32, 0, 1 }));
    }

    @ParameterizedTest
    @EnumSource(CertificateType.class)
    void upfFilesMustFitTheGeneration(CertificateType type) throws Exception {
        Certificate certificate = Certificate.create(file(type, "cert"));

        assertTrue(certificate.validateUpfFile(new UpfFile(file(type, "base.upf"))));
        assertTrue(certificate.validateUpfFile(new UpfFile(file(type, "swum.upf"))));
        // UPF files of the other generation are refused, both base and SWUM.
        assertFalse(certificate.validateUpfFile(new UpfFile(file(other(type), "base.upf"))));
        assertFalse(certificate.validateUpfFile(new UpfFile(file(other(type), "swum.upf"))));
    }

    @ParameterizedTest
    @EnumSource(CertificateType.class)
    void answersTheChallengeAndChecksUpfSignatures(CertificateType type) throws Exception {
        Certificate certificate = Certificate.create(file(type, "cert"));
        byte[] challenge = UpdateFileMaker.randomBytes(32);
        byte[] changed = Files.readAllBytes(file(type, "swum.upf"));
        // A single bit flipped at byte 20 of a SWUM copy must break its signature.
        changed[20] ^= 1;
        Path changedFile = Files.write(file(type, "changed.upf"), changed);

        // With a wrong password the answer is an empty array rather than an exception, while a bad
        // UPF signature throws BAD_SIGNATURE.
        assertEquals(0, certificate.getCertificateData(challenge, "Secret2", file(type, "base.upf")).length);
        assertTrue(certificate.getCertificateData(challenge, PASSWORD, file(type, "base.upf")).length > 0);

        assertTrue(certificate.checkSignature(file(type, "swum.upf")));
        assertFalse(certificate.checkSignature(changedFile));
        assertFails(CertificateExceptionType.BAD_SIGNATURE, () -> certificate.getCertificateData(challenge, PASSWORD, changedFile));

        Signature signature;
        // The answer to the challenge is ZSigned1 followed by ZSigned2.
        byte[] signed = ByteBuffer.allocate(certificate.getZSigned1().length + certificate.getZSigned2().length)
                .put(certificate.getZSigned1()).put(certificate.getZSigned2()).array();
        // For R3 the 64 bytes are r and s of 32 bytes each, the plain form that BouncyCastle's
        // SHA256withPLAIN-ECDSA reads; for R2, 128 bytes are a 1024-bit RSA signature, verified
        // after CryptoHelper.swapEndian.
        if (type == CertificateType.DTCO_R3) {
            signature = Signature.getInstance("SHA256withPLAIN-ECDSA", new BouncyCastleProvider());
            assertEquals(64, signed.length);
        } else {
            signature = Signature.getInstance("SHA256withRSA");
            signed = CryptoHelper.swapEndian(signed);
            assertEquals(128, signed.length);
        }
        // Verified with the public key of the maker that wrote this certificate, over the
        // challenge itself.
        signature.initVerify(makers.get(type).md.getPublic());
        signature.update(challenge);
        assertTrue(signature.verify(signed));
    }

    @ParameterizedTest
    @EnumSource(CertificateType.class)
    void reencryptChangesThePassword(CertificateType type) throws Exception {
        // Works on a copy so the shared certificate keeps its password.
        Path file = Files.copy(file(type, "cert"), file(type, "reencrypted"));
        Certificate certificate = Certificate.create(file);
        assertFalse(certificate.isPasswordChanged());

        // A wrong old password, two different new ones, and new passwords refused by the rules
        // each fail with their own type; Better12 is accepted.
        assertFails(CertificateExceptionType.WRONG_PW, () -> certificate.reencrypt("Wrong12", "Better12", "Better12"));
        assertFails(CertificateExceptionType.NEW_PW_NOT_IDENTICAL, () -> certificate.reencrypt(PASSWORD, "Better12", "Better13"));
        assertFails(CertificateExceptionType.NOT_MATCH_RULES, () -> certificate.reencrypt(PASSWORD, "better12", "better12"));
        assertFails(CertificateExceptionType.NOT_MATCH_RULES, () -> certificate.reencrypt(PASSWORD, "2Better", "2Better"));
        certificate.reencrypt(PASSWORD, "Better12", "Better12");

        assertTrue(certificate.isPasswordChanged());
        // Loading the file again shows the change was written: the flag stays set, the new
        // password fits and the old one no longer does.
        Certificate reloaded = Certificate.create(file);
        assertTrue(reloaded.isPasswordChanged());
        assertTrue(UpdateFiles.checkCertificatePassword(reloaded, "Better12"));
        assertFalse(UpdateFiles.checkCertificatePassword(reloaded, PASSWORD));
    }

    @Test
    void addsUpfFilesFromUpfAndZipFiles() throws Exception {
        CertificateType type = CertificateType.DTCO_R3;
        UpdateFiles single = new UpdateFiles(Certificate.create(file(type, "cert")), PASSWORD, null);
        single.addUpfFile(file(type, "base.upf"));
        assertEquals(file(type, "base.upf"), single.getBaseUpfFile().getPath());
        // A single base file leaves the SWUM file unset.
        assertNull(single.getSwumUpfFile());

        // The upper-case .ZIP extension is still read as a zip.
        Path zip = file(type, "update.ZIP");
        UpdateFileMaker.writeZip(zip, file(type, "base.upf"), file(type, "swum.upf"));
        UpdateFiles zipped = new UpdateFiles(Certificate.create(file(type, "cert")), PASSWORD, null);
        zipped.addUpfFile(zip);
        assertNotNull(zipped.getBaseUpfFile());
        // The SWUM file taken from the zip has the same bytes as the original.
        assertArrayEquals(Files.readAllBytes(file(type, "swum.upf")), Files.readAllBytes(zipped.getSwumUpfFile().getPath()));

        // A .txt path, never created, is refused.
        assertThrows(UpdateFilesException.class, () -> single.addUpfFile(file(type, "update.txt")));
    }

    /**
     * DER drops a leading zero byte of r or s that a byte below 0x80 follows; BouncyCastle refuses
     * a signature that keeps it.
     */
    @Test
    void r3SignatureWithALeadingZeroByteIsValid() throws Exception {
        CertificateType type = CertificateType.DTCO_R3;
        Path upf = file(type, "zero.upf");
        // Writes up to 5000 fresh SWUM files until r or s starts with a zero byte followed by a
        // byte below 0x80. Each try hits with about 2 × 1/256 × 1/2 = 1/256, so a hit is nearly
        // certain; if none comes, the last file is checked without that case.
        for (int i = 0; i < 5000; i++) {
            makers.get(type).writeUpf(upf, UpfType.SWUM, UpdateFileMaker.randomBytes(10));
            ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(upf)).order(ByteOrder.LITTLE_ENDIAN);
            // The little-endian int at offset 6 plus 14 gives where the signature starts; s
            // follows r 32 bytes later.
            int signature = bb.getInt(6) + 14;
            if ((bb.get(signature) == 0 && bb.get(signature + 1) >= 0)
                    || (bb.get(signature + 32) == 0 && bb.get(signature + 33) >= 0)) {
                break;
            }
        }
        Certificate certificate = Certificate.create(file(type, "cert"));
        // Calls getCertificateData with the right password before checkSignature, the same order
        // as in answersTheChallenge; its result is not used.
        certificate.getCertificateData(new byte[] { 1 }, PASSWORD, file(type, "base.upf"));

        assertTrue(certificate.checkSignature(upf));
    }

    @Test
    void decryptsPasswordsEncryptedWithItsKey() throws Exception {
        // Reflection reads CryptoHelper's private PASS and SALT to build the same key:
        // PBKDF2WithHmacSHA1 with 1000 iterations gives 128 bits, a 16-byte AES key, used with
        // AES/ECB/PKCS5PADDING and Base64.
        Field pass = CryptoHelper.class.getDeclaredField("PASS");
        Field salt = CryptoHelper.class.getDeclaredField("SALT");
        pass.setAccessible(true);
        salt.setAccessible(true);
        PBEKeySpec spec = new PBEKeySpec(((String) pass.get(null)).toCharArray(), (byte[]) salt.get(null), 1000, 128);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("db-Passw0rd".getBytes(StandardCharsets.UTF_8)));

        assertEquals("db-Passw0rd", CryptoHelper.decryptPassword(encrypted));
        // Valid Base64 that this key did not produce must fail with DtcoUpdateException.
        assertThrows(DtcoUpdateException.class, () -> CryptoHelper.decryptPassword("bm55WUThB4C1mDMcDP=="));
    }
}
