/*
 * Runs the DTCO update protocol independently of the transport, which subclasses supply through
 * the abstract send, receive and baud rate methods. update() reads and checks the UPF files, then
 * loops: it receives a request, checks its length, checksum, value and running request counter,
 * and answers it with the command plus one. IDENT, AUTH and then KEY or READ must arrive in that
 * order, while RESEND, BAUDRATE and STATUS may arrive at any stage. Status changes pass through
 * one synchronized method that also informs the mediator, and a user abort set from another thread
 * stops the loop.
 */
package de.obvovan.adansonia.dtcoupdate.protocol;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;
import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;
import de.obvovan.adansonia.dtcoupdate.updatefiles.UpdateFiles;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.Certificate;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.CertificateException;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKey;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The update session with a DTCO, independent of the transport.
 *
 * The DTCO sends requests (CMD CP VAL LEN payload CS) and this class answers each of them with
 * CMD + 1. Without update files the session only identifies the DTCO. The caller opens, updates
 * and closes: {@code open(); try { update(); } finally { close(); }}.
 */
public abstract class Update {

    /**
     * Request codes; every reply uses the code plus one, for example IDENT 0x10 is answered with
     * 0x11.
     */
    private static final byte CMD_IDENT = 0x10;
    private static final byte CMD_RESEND = 0x20;
    private static final byte CMD_BAUDRATE = 0x30;
    private static final byte CMD_AUTH = 0x40;
    private static final byte CMD_KEY = 0x50;
    private static final byte CMD_READ = 0x60;
    private static final byte CMD_STATUS = 0x70;

    /**
     * Object numbers in byte 4 of a READ request select which data the block is taken from.
     */
    private static final byte OBJECT_BASE = 1;
    private static final byte OBJECT_SWUM = 2;
    private static final byte OBJECT_AUTHENTICATION = 3;

    /**
     * Block numbers are 16 bits wide, so an object has at most 65536 blocks of 128 bytes.
     */
    private static final int BLOCK_SIZE = 128;
    private static final int MAX_BLOCKS = 65536;

    /**
     * Not final because the constructor may replace it with an override.
     */
    protected Logger logger = LoggerFactory.getLogger(Update.class);

    /**
     * The last message sent, without its checksum, for a RESEND request.
     */
    protected byte[] lastMessage;
    /**
     * Polled by the receiving thread, set by abort() from another one.
     */
    protected volatile UpdateStatus updateStatus = UpdateStatus.UNKNOWN;

    private UpdateFiles updateFiles;
    private UpdateMediator mediator;

    private Sequence sequence;
    /**
     * Counts validated requests; it is compared only as its low byte, so after 256 requests it
     * expects 0 again.
     */
    private int expectedCp;
    /**
     * Set by identify when there is nothing to send, or by a final STATUS; it ends the loop in
     * update().
     */
    private boolean sessionEnded;
    private byte[] baseData;
    private byte[] swumData;
    private byte[] authenticationData;
    /**
     * Bytes of file blocks served so far, used only for the progress fraction.
     */
    private long fileBytesSent;

    protected Update(UpdateFiles updateFiles, UpdateMediator mediator) {
        logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
        this.updateFiles = updateFiles;
        this.mediator = mediator;
    }

    /**
     * Identification only: the session reports serial and software version and ends.
     */
    protected Update(UpdateMediator mediator) {
        // With no update files, identify replies with no files and ends the session.
        this(null, mediator);
    }

    public abstract void open() throws UpdateException;

    /**
     * Drops the data of the last session.
     */
    public void close() throws UpdateException {
        // update() resets only the sequence state, so clearing here keeps a RESEND at the start of
        // the next session from repeating this session's last message.
        lastMessage = null;
        baseData = null;
        swumData = null;
        authenticationData = null;
    }

    /**
     * Ends a running session; may be called from another thread.
     */
    public abstract void abort();

    /**
     * Sends the message followed by its checksum.
     */
    protected abstract void sendBytesInternal(byte[] array) throws UpdateException;

    /**
     * @return the next message, or an empty array on abort or interrupt
     */
    protected abstract byte[] receiveInternal() throws UpdateException;

    /**
     * Answers a BAUDRATE request and switches to the target rate.
     */
    protected abstract void requestBaudRate(byte[] data) throws UpdateException;

    /**
     * Switches back to the starting rate at the end of a session.
     */
    protected abstract void resetBaudrate() throws UpdateException;

    /**
     * Runs one session until the DTCO ends it.
     *
     * @throws UpdateException on any failure; the status is then ERROR, unless the user aborted
     */
    public void update() throws UpdateException {
        // Session state is reset on each call, so one object can run several sessions between open
        // and close.
        try {
            sequence = Sequence.IDENT;
            expectedCp = 0;
            sessionEnded = false;
            fileBytesSent = 0;
            // The files are read and checked before the first receive, so an unreadable, oversized
            // or unfitting file fails before any answer is sent.
            if (updateFiles != null) {
                baseData = readUpfFile(updateFiles.getBaseUpfFile());
                swumData = readUpfFile(updateFiles.getSwumUpfFile());
            }
            while (!sessionEnded) {
                byte[] data = receiveInternal();
                // An empty array means abort or interrupt, per receiveInternal; the status check
                // catches an abort() made between two messages.
                if (data.length == 0 || updateStatus == UpdateStatus.SW_UPDATE_ABORTED_BY_USER) {
                    throw new UpdateException("Update aborted", UpdateExceptionType.USER_ABORT);
                }
                handleRequest(data);
            }
            // Runs only on a normal end; after a failure the baud rate is left as it is.
            resetBaudrate();
        } catch (UpdateException e) {
            // After a user abort, any failure is rethrown as USER_ABORT, with the original as its
            // cause, and the status stays ABORTED_BY_USER.
            if (updateStatus == UpdateStatus.SW_UPDATE_ABORTED_BY_USER) {
                if (e.getUpdateExceptionType() == UpdateExceptionType.USER_ABORT) {
                    throw e;
                }
                throw new UpdateException("Update aborted", UpdateExceptionType.USER_ABORT, e);
            }
            // A USER_ABORT without the abort status, such as an empty receive after an interrupt,
            // is rethrown without logging or ERROR.
            if (e.getUpdateExceptionType() != UpdateExceptionType.USER_ABORT) {
                logger.error("Update failed", e);
                updateUpdateStatus(UpdateStatus.ERROR);
            }
            throw e;
        }
    }

    /**
     * A null file yields null, which means that object is absent, both for the files flags and for
     * READ.
     */
    private byte[] readUpfFile(UpfFile upfFile) throws UpdateException {
        if (upfFile == null) {
            return null;
        }
        byte[] data;
        try {
            data = Files.readAllBytes(upfFile.getPath());
        } catch (IOException e) {
            throw new UpdateException("Cannot read " + upfFile.getPath(), UpdateExceptionType.NO_FILE_ACCESS, e);
        }
        // The limit is 65536 × 128 = 8,388,608 bytes, the most that 16-bit block numbers can
        // address.
        if (data.length > MAX_BLOCKS * BLOCK_SIZE) {
            throw new UpdateException("File too long: " + upfFile.getPath(), UpdateExceptionType.FILE_TO_LONG);
        }
        if (!updateFiles.getCertificate().validateUpfFile(upfFile)) {
            throw new UpdateException("File does not fit the certificate: " + upfFile.getPath(),
                    UpdateExceptionType.CERTIFICATE_ERROR);
        }
        return data;
    }

    private void handleRequest(byte[] data) throws UpdateException {
        // data is not empty here because update() rejects empty messages first.
        switch (data[0]) {
        case CMD_BAUDRATE:
            // BAUDRATE is passed raw to the subclass, without any header or counter check here.
            requestBaudRate(data);
            break;
        case CMD_RESEND:
            // RESEND is checked without the counter, so it does not advance expectedCp.
            validateHeaderNoCP(data, (byte) 0);
            if (lastMessage == null) {
                throw new UpdateException("Nothing to resend", UpdateExceptionType.NO_MESSAGE_TO_RESEND);
            }
            sendBytesInternal(lastMessage);
            break;
        case CMD_IDENT:
            validateHeader(data, (byte) 0);
            checkSequence(Sequence.IDENT);
            identify(data);
            break;
        case CMD_AUTH:
            validateHeader(data, (byte) 0);
            checkSequence(Sequence.AUTH);
            authenticate(data);
            break;
        case CMD_KEY:
            validateHeader(data, (byte) 0);
            checkSequence(Sequence.DOWNLOAD);
            sendTransportKey(data);
            break;
        case CMD_READ:
            validateHeader(data, (byte) 0);
            checkSequence(Sequence.DOWNLOAD);
            sendBlock(data);
            break;
        case CMD_STATUS:
            // STATUS has no sequence check, but it does consume a counter value.
            validateHeader(data, (byte) 0);
            receiveStatus(data);
            break;
        default:
            throw new UpdateException("Command not supported: " + String.format("%02X", data[0]),
                    UpdateExceptionType.COMMAND_NOT_SUPPORTED);
        }
    }

    private void checkSequence(Sequence expected) throws UpdateException {
        if (sequence != expected) {
            throw new UpdateException("Expected " + expected + " but was " + sequence,
                    UpdateExceptionType.INVALID_SEQUENCE);
        }
    }

    private void identify(byte[] data) throws UpdateException {
        // Payload bytes 4–7 hold the serial, 8–9 the software version and 10–11 the SWUM version,
        // all big-endian as ByteBuffer defaults.
        ByteBuffer bb = ByteBuffer.wrap(data, 4, 8);
        // The mask keeps the serial unsigned: bytes FF FF FF FE give 4294967294, not −2.
        long serial = bb.getInt() & 0xFFFFFFFFL;
        short swVersion = bb.getShort();
        short swumVersion = bb.getShort();
        logger.info("DTCO " + serial + " with software version " + String.format("%04X", swVersion));
        mediator.updateDtcoSerial(serial);
        mediator.updateDtcoSwVersion(swVersion);

        // Bit 0 is set for a base file and bit 1 for a SWUM file, so both give 3; 0 ends the
        // session after the reply.
        byte files = 0;
        if (updateFiles != null) {
            if (!updateFiles.getCertificate().checkSWUMVersion(swumVersion)) {
                throw new UpdateException("SWUM version " + String.format("%04X", swumVersion)
                        + " does not fit the certificate", UpdateExceptionType.WRONG_SWUM_VERSION);
            }
            files |= (baseData != null) ? 1 : 0;
            files |= (swumData != null) ? 2 : 0;
        }
        sendReply(data, files, new byte[0]);
        if (files == 0) {
            sessionEnded = true;
        }
        sequence = Sequence.AUTH;
    }

    private void authenticate(byte[] data) throws UpdateException {
        updateUpdateStatus(UpdateStatus.AUTHENTICATION);
        // zData is the payload between the four header bytes and the checksum.
        byte[] zData = Arrays.copyOfRange(data, 4, data.length - 1);
        // The base file is used for authentication when present, otherwise the SWUM file.
        UpfFile upfFile = (baseData != null) ? updateFiles.getBaseUpfFile() : updateFiles.getSwumUpfFile();
        Certificate certificate = updateFiles.getCertificate();
        byte[] certificateData;
        try {
            certificateData = certificate.getCertificateData(zData, updateFiles.getCertificatePassword(), upfFile.getPath());
        } catch (CertificateException e) {
            throw new UpdateException("Authentication failed", UpdateExceptionType.CERTIFICATE_ERROR, e);
        }
        if (certificateData.length == 0) {
            throw new UpdateException("Authentication failed", UpdateExceptionType.CERTIFICATE_ERROR);
        }
        // With both files present, the certificate data was obtained with the base file, so the
        // SWUM file's signature is checked separately here.
        if (baseData != null && swumData != null && !certificate.checkSignature(updateFiles.getSwumUpfFile().getPath())) {
            throw new UpdateException("Bad signature of SWUM file", UpdateExceptionType.CERTIFICATE_ERROR);
        }
        byte[] zSigned1 = certificate.getZSigned1();
        byte[] zSigned2 = certificate.getZSigned2();
        // The certificate data is followed by both halves of the signed z value; the DTCO later
        // reads this as object 3.
        ByteBuffer bb = ByteBuffer.allocate(certificateData.length + zSigned1.length + zSigned2.length);
        bb.put(certificateData).put(zSigned1).put(zSigned2);
        authenticationData = bb.array();

        // The reply carries only the length as two big-endian bytes, for example 300 gives 01 2C.
        sendReply(data, (byte) 0, ByteBuffer.allocate(2).putShort((short) authenticationData.length).array());
        sequence = Sequence.DOWNLOAD;
    }

    private void sendTransportKey(byte[] data) throws UpdateException {
        updateUpdateStatus(UpdateStatus.KEYTRANSMISSION);
        TransportKey transportKey = updateFiles.getTransportKey();
        try {
            if (transportKey == null) {
                // A key held by the update files takes precedence; only without one is the
                // mediator asked, with byte 4 as an unsigned key index.
                transportKey = mediator.getTransportKey(data[4] & 0xFF);
            }
        } catch (DtcoUpdateException e) {
            throw new UpdateException("No transport key", UpdateExceptionType.NO_TRANSPORT_KEY, e);
        }
        if (transportKey == null) {
            throw new UpdateException("No transport key", UpdateExceptionType.NO_TRANSPORT_KEY);
        }
        sendReply(data, (byte) 0, transportKey.getTransportKey());
    }

    private void sendBlock(byte[] data) throws UpdateException {
        // Byte 4 is the object, and bytes 5–6 are the unsigned big-endian block number.
        ByteBuffer bb = ByteBuffer.wrap(data, 4, 3);
        byte object = bb.get();
        int block = bb.getShort() & 0xFFFF;
        byte[] source;
        if (object == OBJECT_BASE) {
            source = baseData;
        } else if (object == OBJECT_SWUM) {
            source = swumData;
        } else if (object == OBJECT_AUTHENTICATION) {
            source = authenticationData;
        } else {
            source = null;
        }
        if (source == null) {
            throw new UpdateException("No object " + object, UpdateExceptionType.NO_FILE_ACCESS);
        }
        // An empty object still has one (empty) block.
        int blocks = Math.max(1, (source.length + BLOCK_SIZE - 1) / BLOCK_SIZE);
        // Example: a 300-byte object has (300 + 127) / 128 = 3 blocks, so block 3 is rejected.
        if (block >= blocks) {
            throw new UpdateException("Block " + block + " of object " + object + " does not exist",
                    UpdateExceptionType.INVALID_SEQUENCE);
        }
        // For block 2 of 300 bytes this copies bytes 256 to 299, that is 44 bytes, and last is 1.
        byte[] payload = Arrays.copyOfRange(source, block * BLOCK_SIZE, Math.min(source.length, (block + 1) * BLOCK_SIZE));
        byte last = (byte) ((block == blocks - 1) ? 1 : 0);

        // Authentication data is excluded, so progress is measured over the bytes of the two files
        // only.
        if (object != OBJECT_AUTHENTICATION) {
            // The status is changed only on the first file block, not on every block.
            if (updateStatus != UpdateStatus.SWDOWNLOAD) {
                updateUpdateStatus(UpdateStatus.SWDOWNLOAD);
            }
            fileBytesSent += payload.length;
            long allFileBytes = ((baseData != null) ? baseData.length : 0) + ((swumData != null) ? swumData.length : 0);
            mediator.updateProgress((double) fileBytesSent / allFileBytes);
        }
        sendReply(data, last, payload);
    }

    private void receiveStatus(byte[] data) throws UpdateException {
        // The status byte is taken as an UpdateStatus ordinal; values beyond the enum are
        // rejected.
        int ordinal = data[4] & 0xFF;
        if (ordinal >= UpdateStatus.values().length) {
            throw new UpdateException("Bad status " + ordinal, UpdateExceptionType.BAD_HEADER);
        }
        UpdateStatus status = UpdateStatus.values()[ordinal];
        updateUpdateStatus(status);
        sendReply(data, (byte) 0, new byte[0]);
        // These statuses end the loop, but only after the reply has been sent.
        if (status == UpdateStatus.SWDOWNLOADSUCCESS || status == UpdateStatus.SWDOWNLOADSTOPPED
                || status == UpdateStatus.SW_UPDATE_ABORTED || status == UpdateStatus.ERROR) {
            sessionEnded = true;
        }
    }

    /**
     * Answers the request with its command + 1 and its CP.
     */
    private void sendReply(byte[] request, byte value, byte[] payload) throws UpdateException {
        // The layout is command + 1, the echoed CP, the value, the payload length and the payload;
        // sendBytesInternal appends the checksum. For example, IDENT with CP 0 and both files is
        // answered with 11 00 03 00.
        ByteBuffer bb = ByteBuffer.allocate(4 + payload.length);
        bb.put((byte) (request[0] + 1));
        bb.put(request[1]);
        bb.put(value);
        bb.put((byte) payload.length);
        bb.put(payload);
        sendBytes(bb);
    }

    /**
     * Sends the bytes put into the buffer.
     */
    protected void sendBytes(ByteBuffer bb) throws UpdateException {
        // Only the bytes up to the position are sent, so a caller's buffer may be larger than the
        // message.
        sendBytesInternal(Arrays.copyOf(bb.array(), bb.position()));
    }

    /**
     * Stores the status, which the receiving thread polls, and tells the mediator. A user's abort
     * is the last status of a session: no later one replaces it.
     */
    protected synchronized void updateUpdateStatus(UpdateStatus updateStatus) {
        // Once the user has aborted, later statuses are neither stored nor passed to the mediator.
        if (this.updateStatus == UpdateStatus.SW_UPDATE_ABORTED_BY_USER) {
            return;
        }
        this.updateStatus = updateStatus;
        mediator.updateUpdateStatus(updateStatus);
    }

    /**
     * Checks length, checksum and value of a message.
     *
     * @throws UpdateException BAD_HEADER if one of them is wrong
     */
    protected void validateHeaderNoCP(byte[] data, byte value) throws UpdateException {
        // Five bytes is the minimum: four header bytes and the checksum.
        if (data.length < 5) {
            throw new UpdateException("Message too short", UpdateExceptionType.BAD_HEADER);
        }
        // The length byte must count the payload only; a 7-byte message needs length 2.
        if ((data[3] & 0xFF) != data.length - 5) {
            throw new UpdateException("Bad length", UpdateExceptionType.BAD_HEADER);
        }
        // The checksum is the XOR of all preceding bytes, so the XOR over the whole message is 0.
        if (getCS(Arrays.copyOf(data, data.length - 1)) != data[data.length - 1]) {
            throw new UpdateException("Bad checksum", UpdateExceptionType.BAD_HEADER);
        }
        if (data[2] != value) {
            throw new UpdateException("Bad value " + data[2], UpdateExceptionType.BAD_HEADER);
        }
    }

    /**
     * Checks the message as {@link #validateHeaderNoCP(byte[], byte)} does, then its request
     * counter, which it counts on.
     *
     * @throws UpdateException BAD_HEADER, or BAD_CP_BYTE if the counter is not the expected one
     */
    protected void validateHeader(byte[] data, byte value) throws UpdateException {
        validateHeaderNoCP(data, value);
        if (data[1] != (byte) expectedCp) {
            throw new UpdateException("Bad CP " + (data[1] & 0xFF) + ", expected " + (expectedCp & 0xFF),
                    UpdateExceptionType.BAD_CP_BYTE);
        }
        // Incremented only after a passing check, so a rejected request does not consume a counter
        // value.
        expectedCp++;
    }

    /**
     * @return the XOR of all bytes
     */
    protected byte getCS(byte[] data) {
        // Example: 10 00 00 00 gives 10, and 11 00 03 00 gives 12.
        byte cs = 0;
        for (byte b : data) {
            cs ^= b;
        }
        return cs;
    }

    /**
     * Moves from IDENT to AUTH in identify and from AUTH to DOWNLOAD in authenticate, and never
     * goes back within a session.
     */
    private enum Sequence {
        IDENT,
        AUTH,
        DOWNLOAD
    }
}
