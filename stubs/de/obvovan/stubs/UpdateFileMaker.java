package de.obvovan.stubs;

import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.CertificateType;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.CryptoHelper;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfType;
import de.obvovan.adansonia.dtcoupdate.updatematrix.UpdateMatrix;
import de.obvovan.adansonia.dtcoupdate.updatematrix.UpdateMatrix.UpdateMatrixEntry;
import de.obvovan.tools.marshaller.GenericMarshaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * STAND-IN for the DTCO maker's tools, which issue the certificates and sign the update files and
 * which cannot be reached here. With fresh keys it writes what Certificate, CertificateR2,
 * CertificateR3 and UpfFile read: a certificate file encrypted under a
 * password, BASE and SWUM UPF files signed with its SD key, a zip of both, and an
 * UpdateMatrix.xml that names the zip and the certificate for one software version.
 * <p>
 * Usage: UpdateFileMaker &lt;folder&gt; &lt;R2|R3&gt; &lt;password&gt; &lt;software version, e.g. 003.004&gt;
 */
public class UpdateFileMaker {

    public static final String CERTIFICATE = "certificate.dat";
    public static final String BASE = "base.upf";
    public static final String SWUM = "swum.upf";
    public static final String ZIP = "update.zip";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final CertificateType type;
    /** Key pair of the certificate owner; its private key signs the DTCO's challenge. */
    public final KeyPair md;
    /** Key pair that signs the update files. */
    public final KeyPair sd;

    public UpdateFileMaker(CertificateType type) throws Exception {
        this.type = type;
        KeyPairGenerator generator;
        if (type == CertificateType.DTCO_R3) {
            generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(new ECGenParameterSpec("brainpoolP256r1"));
        } else {
            generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
        }
        md = generator.generateKeyPair();
        sd = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        Path folder = Files.createDirectories(Paths.get(args[0]));
        UpdateFileMaker maker = new UpdateFileMaker("R2".equals(args[1]) ? CertificateType.DTCO_R2 : CertificateType.DTCO_R3);
        maker.writeCertificate(folder.resolve(CERTIFICATE), args[2]);
        maker.writeUpf(folder.resolve(BASE), UpfType.BASE, randomBytes(3000));
        maker.writeUpf(folder.resolve(SWUM), UpfType.SWUM, randomBytes(1000));
        writeZip(folder.resolve(ZIP), folder.resolve(BASE), folder.resolve(SWUM));
        writeMatrix(folder.resolve(UpdateMatrix.FILENAME), args[3], ZIP, CERTIFICATE);
        System.out.println("Made " + args[1] + " certificate, " + BASE + ", " + SWUM + ", " + ZIP + " and "
                + UpdateMatrix.FILENAME + " for version " + args[3] + " in " + folder);
    }

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * Writes the certificate, encrypted under the password as Certificate decrypts it.
     */
    public void writeCertificate(Path file, String password) throws Exception {
        boolean r3 = type == CertificateType.DTCO_R3;
        byte[] number = String.format("%08d", RANDOM.nextInt(100000000)).getBytes();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // the certificate number and the checksum have a length byte in both generations
        content.write(field(0x5F20, number, 1));
        if (r3) {
            byte[] mdKey = ecPublicKey((ECPublicKey) md.getPublic(), new byte[0]);
            content.write(mdKey);
            content.write(field(0x5F37, sign(sd, Arrays.copyOfRange(mdKey, 4, mdKey.length)), 1));
            content.write(field(0x5F48, unsigned(((ECPrivateKey) md.getPrivate()).getS(), 32), 1));
            content.write(ecPublicKey((ECPublicKey) sd.getPublic(), field(0x88, new byte[] { 0, 1 }, 1)));
        } else {
            RSAPublicKey mdPublic = (RSAPublicKey) md.getPublic();
            byte[] mdKey = rsaPublicKey(mdPublic);
            content.write(mdKey);
            content.write(field(0x5F37, sign(sd, mdKey), 2));
            content.write(field(0x5F48, littleEndian(((RSAPrivateKey) md.getPrivate()).getPrivateExponent(), 128), 2));
            content.write(rsaPublicKey((RSAPublicKey) sd.getPublic()));
        }
        byte checksum = 0;
        for (byte b : content.toByteArray()) {
            checksum ^= b;
        }
        content.write(field(0x48, new byte[] { checksum }, 1));

        // 7F 21 with a length of one (R3, 81 LL) or two (R2, 82 LL LL) bytes; the length is not read
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[] { 0x5F, (byte) (r3 ? 0x31 : 0x30), 0, 1, 0x7F, 0x21, (byte) (r3 ? 0x81 : 0x82) });
        data.write(length(content.size(), r3 ? 1 : 2));
        data.write(content.toByteArray());
        int block = r3 ? 16 : 8;
        byte[] plain = Arrays.copyOf(data.toByteArray(), 4 + (data.size() - 4 + block - 1) / block * block);

        String pw = password.length() == 6 ? password + "00" : password.length() == 7 ? password + "0" : password;
        Files.write(file, CryptoHelper.encryptCertificate(CryptoHelper.genKeyWithPassword(pw, type), plain, type));
    }

    /**
     * Writes a UPF file of the given content, signed with the SD key.
     */
    public void writeUpf(Path file, UpfType upfType, byte[] content) throws Exception {
        boolean r3 = type == CertificateType.DTCO_R3;
        byte typeByte = (byte) (upfType == UpfType.SWUM ? 2 : r3 ? 1 : 0);
        byte generation = (byte) (r3 ? 1 : 0);
        int length = 4 + content.length;
        int signatureLength = r3 ? 64 : 128;
        ByteBuffer bb = ByteBuffer.allocate(14 + length).order(ByteOrder.LITTLE_ENDIAN);
        bb.position(6);
        bb.putInt(length);
        bb.put(new byte[] { typeByte, typeByte, generation, generation, generation, generation });
        bb.put(content);
        bb.putShort((short) signatureLength);

        try (OutputStream os = Files.newOutputStream(file)) {
            os.write(bb.array());
            os.write(sign(sd, bb.array()));
        }
    }

    public static void writeZip(Path zip, Path... files) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Path file : files) {
                zos.putNextEntry(new ZipEntry(file.getFileName().toString()));
                zos.write(Files.readAllBytes(file));
                zos.closeEntry();
            }
        }
    }

    public static void writeMatrix(Path file, String sourceVersion, String updateFileName, String certFileName)
            throws Exception {
        UpdateMatrixEntry entry = new UpdateMatrixEntry();
        entry.setSourceVersion(sourceVersion);
        entry.setUpdateFileName(updateFileName);
        entry.setCertFileName(certFileName);
        UpdateMatrix matrix = new UpdateMatrix();
        matrix.getEntries().add(entry);
        GenericMarshaller.marshall(file, matrix);
    }

    /**
     * R3: SHA256withECDSA, r and s as 32 bytes each. R2: the SHA-256 of the data at bytes 64 to 95
     * of a 128 byte block, raised to the private exponent; little-endian.
     */
    private static byte[] sign(KeyPair keyPair, byte[] data) throws Exception {
        if (keyPair.getPrivate() instanceof ECPrivateKey) {
            Signature signature = Signature.getInstance("SHA256withPLAIN-ECDSA", BC);
            signature.initSign(keyPair.getPrivate());
            signature.update(data);
            return signature.sign();
        }
        RSAPrivateKey key = (RSAPrivateKey) keyPair.getPrivate();
        byte[] block = new byte[128];
        System.arraycopy(CryptoHelper.getSHA256Hash(data), 0, block, 64, 32);
        BigInteger value = new BigInteger(1, CryptoHelper.swapEndian(block));
        return littleEndian(value.modPow(key.getPrivateExponent(), key.getModulus()), 128);
    }

    /**
     * 7F 49 LL 86 L X 87 L Y, then the extra fields.
     */
    private static byte[] ecPublicKey(ECPublicKey key, byte[] extra) throws IOException {
        ByteArrayOutputStream point = new ByteArrayOutputStream();
        point.write(field(0x86, unsigned(key.getW().getAffineX(), 32), 1));
        point.write(field(0x87, unsigned(key.getW().getAffineY(), 32), 1));
        point.write(extra);
        return field(0x7F49, point.toByteArray(), 1);
    }

    /**
     * 7F 49 LL LL 81 LL LL modulus 82 LL LL exponent, little-endian.
     */
    private static byte[] rsaPublicKey(RSAPublicKey key) throws IOException {
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        parts.write(field(0x81, littleEndian(key.getModulus(), 128), 2));
        byte[] exponent = key.getPublicExponent().toByteArray();
        parts.write(field(0x82, CryptoHelper.swapEndian(exponent), 2));
        return field(0x7F49, parts.toByteArray(), 2);
    }

    /**
     * A tag of one or two bytes, the value's length in one or two (little-endian) bytes, the value.
     */
    private static byte[] field(int tag, byte[] value, int lengthBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        out.write(length(value.length, lengthBytes));
        out.write(value);
        return out.toByteArray();
    }

    private static byte[] length(int length, int lengthBytes) {
        return lengthBytes == 1 ? new byte[] { (byte) length } : new byte[] { (byte) length, (byte) (length >> 8) };
    }

    private static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(length, bytes.length);
        System.arraycopy(bytes, bytes.length - copy, out, length - copy, copy);
        return out;
    }

    private static byte[] littleEndian(BigInteger value, int length) {
        return CryptoHelper.swapEndian(unsigned(value, length));
    }
}
