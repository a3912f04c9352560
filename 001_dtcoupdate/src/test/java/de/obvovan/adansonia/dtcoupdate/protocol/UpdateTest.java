/*
 * Tests the session rules of Update without a serial line. QueueUpdate feeds prepared frames from
 * a queue and collects every reply. frame() and its helpers build the requests, and assertFails
 * runs one whole session, expecting the given UpdateExceptionType and ERROR as the last status.
 * The DTCO_R3 certificate and a base file are made once for the class.
 */
package de.obvovan.adansonia.dtcoupdate.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.obvovan.adansonia.dtcoupdate.updatefiles.UpdateFiles;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.Certificate;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.CertificateType;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfType;
import de.obvovan.stubs.UpdateFileMaker;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the update session, with requests from a queue instead of a serial line.
 */
class UpdateTest {

    private static final String PASSWORD = "Secret1";
    /**
     * The SWUM version an R3 identification reports; ident(0, 0x0200) with these files fails with
     * WRONG_SWUM_VERSION.
     */
    private static final int SWUM_R3 = 0x0400;

    @TempDir
    static Path dir;
    private static Certificate certificate;

    @BeforeAll
    static void makeFiles() throws Exception {
        UpdateFileMaker maker = new UpdateFileMaker(CertificateType.DTCO_R3);
        maker.writeCertificate(dir.resolve("cert"), PASSWORD);
        maker.writeUpf(dir.resolve("base.upf"), UpfType.BASE, UpdateFileMaker.randomBytes(200));
        certificate = Certificate.create(dir.resolve("cert"));
    }

    /**
     * Update whose open and abort do nothing, which reads requests from the queue and records
     * replies in sending order.
     */
    private static class QueueUpdate extends Update {
        private final Deque<byte[]> requests;
        private final List<byte[]> replies = new ArrayList<>();

        QueueUpdate(UpdateFiles updateFiles, UpdateMediator mediator, byte[]... requests) {
            super(updateFiles, mediator);
            this.requests = new ArrayDeque<>(Arrays.asList(requests));
        }

        @Override
        public void open() {
        }

        @Override
        public void abort() {
        }

        @Override
        protected void sendBytesInternal(byte[] array) {
            // Stores the frame as lastMessage, which a resend request repeats, and keeps every
            // reply for the checks.
            lastMessage = array;
            replies.add(array);
        }

        @Override
        protected byte[] receiveInternal() {
            // Returns an empty array instead of blocking once the queue is used up.
            return requests.isEmpty() ? new byte[0] : requests.poll();
        }

        @Override
        protected void requestBaudRate(byte[] data) throws UpdateException {
            // Checks the request header with cp 0 and replies with fixed bytes, with nothing to
            // undo in resetBaudrate.
            validateHeaderNoCP(data, (byte) 0);
            sendBytes(ByteBuffer.allocate(5).putInt(0x31000001).put((byte) 3));
        }

        @Override
        protected void resetBaudrate() {
        }
    }

    /**
     * Frame layout: command, cp, a zero byte, payload length, payload and then checksum, so
     * frame(0x20, 0, empty) gives {0x20, 0, 0, 0, 0x20}.
     */
    private static byte[] frame(int cmd, int cp, byte[] payload) {
        byte[] frame = new byte[5 + payload.length];
        frame[0] = (byte) cmd;
        frame[1] = (byte) cp;
        // The length takes one byte, so a payload longer than 255 bytes would wrap.
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        // The last byte starts at zero, so the loop leaves the XOR of all earlier bytes there.
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    private static byte[] ident(int cp, int swumVersion) {
        // Command 0x10 with an 8-byte big-endian payload: serial 4242, software version 0x0304 and
        // the given SWUM version, 13 bytes in all.
        return frame(0x10, cp, ByteBuffer.allocate(8).putInt(4242).putShort((short) 0x0304).putShort((short) swumVersion).array());
    }

    private static byte[] read(int cp, int object, int block) {
        // Command 0x60 with an object byte and a two-byte block number.
        return frame(0x60, cp, ByteBuffer.allocate(3).put((byte) object).putShort((short) block).array());
    }

    private static UpdateFiles updateFiles(Path... upfFiles) throws Exception {
        UpdateFiles updateFiles = new UpdateFiles(certificate, PASSWORD, null);
        for (Path upfFile : upfFiles) {
            updateFiles.addUpfFile(upfFile);
        }
        return updateFiles;
    }

    private static void assertFails(UpdateExceptionType type, UpdateFiles updateFiles, byte[]... requests) {
        RecordingMediator mediator = new RecordingMediator();
        // update runs without open, since QueueUpdate's open does nothing.
        UpdateException e = assertThrows(UpdateException.class, () -> new QueueUpdate(updateFiles, mediator, requests).update());
        assertEquals(type, e.getUpdateExceptionType());
        assertEquals(UpdateStatus.ERROR, mediator.statuses.get(mediator.statuses.size() - 1));
    }

    @Test
    void badHeadersAreRefused() {
        // Flipping the low bit of the checksum breaks only the checksum.
        byte[] badChecksum = ident(0, SWUM_R3);
        badChecksum[badChecksum.length - 1] ^= 1;
        byte[] badLength = ident(0, SWUM_R3);
        // Claims 7 payload bytes while 8 follow.
        badLength[3] = 7;
        byte[] badValue = frame(0x10, 0, new byte[8]);
        // Byte 2 goes from 0 to 1, which changes the XOR by 1, so flipping the checksum's low bit
        // keeps it valid and leaves the nonzero byte as the only fault.
        badValue[2] = 1;
        badValue[badValue.length - 1] ^= 1;

        assertFails(UpdateExceptionType.BAD_HEADER, null, badChecksum);
        assertFails(UpdateExceptionType.BAD_HEADER, null, badLength);
        assertFails(UpdateExceptionType.BAD_HEADER, null, badValue);
        // A status payload of values().length is one past the last ordinal.
        assertFails(UpdateExceptionType.BAD_HEADER, null, frame(0x70, 0, new byte[] { (byte) UpdateStatus.values().length }));
        // The first request must carry cp 0, and the sequences below then count 1 and 2.
        assertFails(UpdateExceptionType.BAD_CP_BYTE, null, ident(1, SWUM_R3));
    }

    @Test
    void requestsOutOfOrderOrUnknownAreRefused() throws Exception {
        UpdateFiles updateFiles = updateFiles(dir.resolve("base.upf"));
        byte[] auth = frame(0x40, 1, new byte[] { 1, 2, 3 });

        // Authentication before identification.
        assertFails(UpdateExceptionType.INVALID_SEQUENCE, updateFiles, frame(0x40, 0, new byte[] { 1 }));
        // A read right after identification skips authentication.
        assertFails(UpdateExceptionType.INVALID_SEQUENCE, updateFiles, ident(0, SWUM_R3), read(1, 1, 0));
        // With the same history, read(2, 3, 2) counts as out of sequence, while read(2, 2, 0)
        // passes that check and fails on file access although only base.upf is loaded.
        assertFails(UpdateExceptionType.INVALID_SEQUENCE, updateFiles, ident(0, SWUM_R3), auth, read(2, 3, 2));
        assertFails(UpdateExceptionType.NO_FILE_ACCESS, updateFiles, ident(0, SWUM_R3), auth, read(2, 2, 0));
        // Command 0x80 is not known.
        assertFails(UpdateExceptionType.COMMAND_NOT_SUPPORTED, null, frame(0x80, 0, new byte[0]));
    }

    @Test
    void resendRepeatsTheLastReply() throws Exception {
        // A resend as the first request has nothing to repeat.
        assertFails(UpdateExceptionType.NO_MESSAGE_TO_RESEND, null, frame(0x20, 0, new byte[0]));

        // The 0x30 request gets its reply with no update files, the resend repeats it, and ident
        // follows.
        QueueUpdate update = new QueueUpdate(null, new RecordingMediator(), frame(0x30, 0, new byte[0]),
                frame(0x20, 0, new byte[0]), ident(0, SWUM_R3));
        update.update();

        assertEquals(3, update.replies.size());
        assertArrayEquals(update.replies.get(0), update.replies.get(1));
        // The third reply, to ident, is these four bytes.
        assertArrayEquals(new byte[] { 0x11, 0, 0, 0 }, update.replies.get(2));
    }

    @Test
    void updateFilesKeyAndVersionMustFit() throws Exception {
        UpdateFiles updateFiles = updateFiles(dir.resolve("base.upf"));
        assertFails(UpdateExceptionType.WRONG_SWUM_VERSION, updateFiles, ident(0, 0x0200));
        // Neither UpdateFiles nor the mediator has a key, so the 0x50 request after authentication
        // fails.
        assertFails(UpdateExceptionType.NO_TRANSPORT_KEY, updateFiles, ident(0, SWUM_R3),
                frame(0x40, 1, new byte[] { 1 }), frame(0x50, 2, new byte[] { 1 }));

        // A copy with bytes 10 and 11 zeroed is refused by the R3 certificate once the session
        // checks it.
        byte[] otherGeneration = Files.readAllBytes(dir.resolve("base.upf"));
        otherGeneration[10] = 0;
        otherGeneration[11] = 0;
        assertFails(UpdateExceptionType.CERTIFICATE_ERROR, updateFiles(Files.write(dir.resolve("r2.upf"), otherGeneration)),
                ident(0, SWUM_R3));

        // Adding the file succeeds; it is deleted afterwards, so access fails only during the
        // session.
        Path gone = Files.copy(dir.resolve("base.upf"), dir.resolve("gone.upf"));
        UpdateFiles goneFiles = updateFiles(gone);
        Files.delete(gone);
        assertFails(UpdateExceptionType.NO_FILE_ACCESS, goneFiles, ident(0, SWUM_R3));

        Path tooLong = Files.copy(dir.resolve("base.upf"), dir.resolve("long.upf"));
        try (RandomAccessFile file = new RandomAccessFile(tooLong.toFile(), "rw")) {
            // One byte past 65536 × 128 = 8,388,608 bytes.
            file.setLength(65536 * 128 + 1);
        }
        assertFails(UpdateExceptionType.FILE_TO_LONG, updateFiles(tooLong), ident(0, SWUM_R3));
    }
}
