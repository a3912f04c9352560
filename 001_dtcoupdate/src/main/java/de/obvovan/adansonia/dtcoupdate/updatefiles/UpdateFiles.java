/*
 * Collects the inputs of one update: a certificate with its verified password, the transport key
 * as passed in, and a base and a SWUM UPF file. The constructor refuses a password the certificate
 * cannot authenticate, so every instance holds a checked password. UPF files are added afterwards
 * through addUpfFile, which dispatches on file extension; ZIP archives are unpacked to temporary
 * .UPF files that re-enter addUpfFile one by one. Each loaded file's own type decides whether it
 * fills the base or the SWUM slot, and a later file of the same type replaces the earlier one.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles;

import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;
import de.obvovan.adansonia.dtcoupdate.protocol.Update;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.Certificate;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKey;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFile;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFilexException;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the update files to be used for a update process.
 * Validates the certificate password on creation.
 */
public class UpdateFiles {

    private Logger logger = LoggerFactory.getLogger(Update.class);
    
    private Certificate certificate;
    private String certificatePassword;
    private UpfFile baseUpfFile;
    private UpfFile swumUpfFile;
    private TransportKey transportKey;

    /**
     * Checks certificate and password. The transport key may also be given at
     * this point.
     *
     * @throws UpdateFilesException if the password is wrong
     */
    public UpdateFiles(Certificate certificate, String certificatePassword, TransportKey transportKey) throws UpdateFilesException {
        // The logger is replaced with whatever LoggerOverwrite returns for it before this object
        // logs anything.
        logger =  LoggerOverwrite.getInstance().returnLoggerOverride(logger);
        
        this.certificate = certificate;
        // A failed check throws, so no instance exists with an unverified password.
        if (!checkCertificatePassword(certificate, certificatePassword)) {
            throw new UpdateFilesException("Wrong password");
        }
        // The password is stored only after the check has passed.
        this.certificatePassword = certificatePassword;
        this.transportKey = transportKey;
        
    }

    /**
     * @return true if the password is ok.
     */
    public static boolean checkCertificatePassword(Certificate cert, String pass) throws UpdateFilesException {
        // The password decrypts the certificate's data and the result is then validated; checked
        // failures from either step propagate as UpdateFilesException rather than a false result.
        byte[] decryptedFile = cert.doAuthentication(pass);
        return cert.validateDecryptedData(decryptedFile);
    }

    /**
     *
     * @param path to a upf or zip file
     */
    public void addUpfFile(Path path) throws UpdateFilesException {
        // The extension match ignores case, so "fw.UPF" and "pack.Zip" are accepted; any other
        // name throws.
        if (path.toString().toLowerCase().endsWith(".upf")) {
            addUpfFileViaUpf(path);
        } else if (path.toString().toLowerCase().endsWith(".zip")) {
            addUpfFileViaZip(path);
        } else {
            throw new UpdateFilesException("Unsupport file extension: " + path);
        }
    }

    /**
     * Adds a UpfFile to the Updatemodel
     *
     * @param upfFilePath path to a upf-file
     * @throws UpdateFilesException Thrown when the file cannot be loaded or
     * when the upf type is unknown
     */
    public void addUpfFileViaUpf(Path upfFilePath) throws UpdateFilesException {

        UpfFile upfFile;
        try {
            upfFile = new UpfFile(upfFilePath);
        } catch (UpfFilexException e) {
            throw new UpdateFilesException("Failed to load upfFile", e);
        }

        logger.info("Adding UpfFile " + upfFile.getUpfType() + ": " + upfFilePath);

        // A second file of the same type overwrites the first; a file of any other type is
        // rejected after it has been loaded.
        if (upfFile.getUpfType() == UpfType.BASE) {
            baseUpfFile = upfFile;
        } else if (upfFile.getUpfType() == UpfType.SWUM) {
            swumUpfFile = upfFile;
        } else {
            throw new UpdateFilesException("Unknown UpfFileType");
        }
    }
    
    /**
     * Adds a Zip to the UpdateModel
     */
    public void addUpfFileViaZip(Path zipFilePath) throws UpdateFilesException {
        logger.info("Loading zip");

        List<Path> tempFiles = null;
        try {
            // All matching entries are extracted before any is parsed, so an archive that fails to
            // extract adds nothing.
            tempFiles = unzipFilesToTemp(zipFilePath);
        } catch (IOException e) {
            throw new UpdateFilesException("Failed to extract zip.", e);
        }

        // Each extracted name ends in ".UPF", so addUpfFile routes it to addUpfFileViaUpf; the
        // first failing file stops the loop, leaving earlier ones added. An archive without .upf
        // entries adds nothing and raises no error.
        for (Path path : tempFiles) {
            addUpfFile(path);
        }
    }

    /**
     * Extracts all UPF files from the given ZIP and returns the paths.
     */
    private static List<Path> unzipFilesToTemp(Path zipFilePath) throws IOException {
        List<Path> tempFiles = new LinkedList<>();
        try (ZipFile zipFile = new ZipFile(zipFilePath.toString())) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {

                ZipEntry zipEntry = entries.nextElement();
                // Lowercased so that entries ending in ".UPF" or ".Upf" also match.
                String name = zipEntry.getName().toLowerCase();

                if (!zipEntry.isDirectory() && name.endsWith(".upf")) {
                    // Each entry gets its own temp file, removed when the JVM exits.
                    File tempFile = File.createTempFile("UpdateModelExtract", ".UPF");
                    tempFile.deleteOnExit();

                    try (InputStream is = zipFile.getInputStream(zipEntry)) {
                        // REPLACE_EXISTING is required because createTempFile has already created
                        // the target file; without it the copy would fail.
                        Files.copy(is, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }

                    tempFiles.add(tempFile.toPath());
                }
            }
        }
        return tempFiles;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * Null until a BASE file has been added.
     */
    public UpfFile getBaseUpfFile() {
        return baseUpfFile;
    }

    /**
     * Null until a SWUM file has been added.
     */
    public UpfFile getSwumUpfFile() {
        return swumUpfFile;
    }

    public TransportKey getTransportKey() {
        return transportKey;
    }

    public String getCertificatePassword() {
        return certificatePassword;
    }

}
