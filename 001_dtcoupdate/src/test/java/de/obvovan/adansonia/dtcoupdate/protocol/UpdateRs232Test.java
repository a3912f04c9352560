package de.obvovan.adansonia.dtcoupdate.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obvovan.adansonia.dtcoupdate.Helper;
import de.obvovan.adansonia.dtcoupdate.updatefiles.UpdateFiles;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.Certificate;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.CertificateType;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKey;
import de.obvovan.adansonia.dtcoupdate.updatefiles.upf.UpfType;
import de.obvovan.stubs.DtcoStandIn;
import de.obvovan.stubs.UpdateFileMaker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jssc.SerialPort;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * UpdateRs232 on COM91 (COM92 for the abort), one end of a socat pty pair; the DTCO stand-in on the other end.
 * Needs socat.
 */
class UpdateRs232Test {

    /**
     * startLine turns this number into the link name COM91, the host end that UpdateRs232 is given
     * by number.
     */
    private static final int PORT = 91;
    private static final int ABORT_PORT = 92;
    private static final int SERIAL = 4242;

    @TempDir
    static Path dir;
    private static Process socat;
    private static Process abortSocat;
    private static Path line;
    private static Path abortLine;
    private static final ExecutorService executor = Executors.newCachedThreadPool(new Helper.DaemonThreadFactory());

    @BeforeAll
    static void startLines() throws Exception {
        line = dir.resolve("dtco");
        socat = startLine(PORT, line);
        // An abort leaves requests of the DTCO on its line, so the abort test has a line of its own.
        abortLine = dir.resolve("dtco-abort");
        abortSocat = startLine(ABORT_PORT, abortLine);
    }

    private static Process startLine(int port, Path dtcoEnd) throws Exception {
        // raw and echo=0 pass bytes unchanged and never send them back; ignoreeof keeps socat
        // reading after one end closes, so a port closed by one test still works for the next.
        Process process = new ProcessBuilder("socat", "pty,raw,echo=0,ignoreeof,link=COM" + port,
                "pty,raw,echo=0,ignoreeof,link=" + dtcoEnd).inheritIO().start();
        // Waits at most 100 × 50 ms = 5 s for both link files, then returns anyway, and a later
        // open of the port fails instead.
        for (int i = 0; i < 100 && !(Files.exists(dtcoEnd) && Files.exists(Paths.get("COM" + port))); i++) {
            Thread.sleep(50);
        }
        return process;
    }

    @AfterAll
    static void stopLines() throws Exception {
        // waitFor makes sure each socat process has ended before the class finishes.
        for (Process process : List.of(socat, abortSocat)) {
            process.destroy();
            process.waitFor();
        }
    }

    /**
     * close sits in finally so the port is released even when update throws and the next test can
     * open it again.
     */
    private static void run(Update update) throws UpdateException {
        update.open();
        try {
            update.update();
        } finally {
            update.close();
        }
    }

    @Test
    void identifiesTheDtco() throws Exception {
        DtcoStandIn dtco = new DtcoStandIn(line.toString(), dir, SERIAL, (short) 0x0304, (short) 0x0400, 1);
        dtco.open();
        try {
            Future<Integer> session = executor.submit(dtco::serveSession);
            RecordingMediator mediator = new RecordingMediator();

            run(new UpdateRs232(PORT, mediator));

            assertEquals(0, session.get(30, TimeUnit.SECONDS));
            assertEquals(SERIAL, mediator.serial);
            assertEquals(0x0304, mediator.swVersion);
            assertEquals(List.of(), mediator.statuses);
        } finally {
            dtco.close();
        }
    }

    @Test
    void receivesAFrameWithMoreThan127PayloadBytesWhole() throws Exception {
        SerialPort dtco = new SerialPort(line.toString());
        dtco.openPort();
        UpdateRs232 update = new UpdateRs232(PORT, new RecordingMediator());
        update.open();
        try {
            // The length byte 200 is -56 as a signed Java byte, which is what the test name points
            // at: 4 header bytes + 200 zero payload bytes + 1 checksum = 205.
            byte[] challenge = Arrays.copyOf(new byte[] { 0x40, 0, 0, (byte) 200 }, 205);
            // The checksum over the first 204 bytes goes into the last byte.
            challenge[204] = update.getCS(Arrays.copyOf(challenge, 204));
            // A short frame with a one-byte payload, the ordinal of SWDOWNLOADSUCCESS, with its
            // own checksum in byte 5.
            byte[] status = { 0x70, 1, 0, 1, (byte) UpdateStatus.SWDOWNLOADSUCCESS.ordinal(), 0 };
            status[5] = update.getCS(Arrays.copyOf(status, 5));
            // Both frames are written before the first read, so receiveInternal must stop at the
            // end of the first one rather than return them merged or cut short.
            dtco.writeBytes(challenge);
            dtco.writeBytes(status);

            assertArrayEquals(challenge, update.receiveInternal());
            assertArrayEquals(status, update.receiveInternal());
        } finally {
            update.close();
            dtco.closePort();
        }
    }

    @ParameterizedTest
    @EnumSource(CertificateType.class)
    void updatesTheDtco(CertificateType type) throws Exception {
        // Builds a certificate of the given generation plus base and SWUM files, zips the two
        // files and loads the zip. UpdateFiles gets no transport key, so this session has to take
        // the key from the mediator.
        UpdateFileMaker maker = new UpdateFileMaker(type);
        Path files = Files.createDirectories(dir.resolve(type.name()));
        maker.writeCertificate(files.resolve("cert"), "Secret1");
        maker.writeUpf(files.resolve("base.upf"), UpfType.BASE, UpdateFileMaker.randomBytes(1000));
        maker.writeUpf(files.resolve("swum.upf"), UpfType.SWUM, UpdateFileMaker.randomBytes(300));
        UpdateFileMaker.writeZip(files.resolve("update.zip"), files.resolve("base.upf"), files.resolve("swum.upf"));
        UpdateFiles updateFiles = new UpdateFiles(Certificate.create(files.resolve("cert")), "Secret1", null);
        updateFiles.addUpfFile(files.resolve("update.zip"));
        RecordingMediator mediator = new RecordingMediator();
        mediator.transportKey = new TransportKey(SERIAL, UpdateFileMaker.randomBytes(16));
        Path received = Files.createDirectories(files.resolve("received"));
        // The SWUM version must match the generation: 0x0400 for DTCO_R3 and 0x0200 otherwise.
        // UpdateTest shows that R3 files paired with 0x0200 fail with WRONG_SWUM_VERSION.
        short swum = (short) (type == CertificateType.DTCO_R3 ? 0x0400 : 0x0200);
        DtcoStandIn dtco = new DtcoStandIn(line.toString(), received, SERIAL, (short) 0x0304, swum, 1);
        dtco.open();
        try {
            Future<Integer> session = executor.submit(dtco::serveSession);

            run(new UpdateRs232(PORT, updateFiles, mediator));

            assertEquals(3, session.get(30, TimeUnit.SECONDS));
        } finally {
            dtco.close();
        }
        assertArrayEquals(Files.readAllBytes(files.resolve("base.upf")), Files.readAllBytes(received.resolve("base.upf")));
        assertArrayEquals(Files.readAllBytes(files.resolve("swum.upf")), Files.readAllBytes(received.resolve("swum.upf")));
        assertArrayEquals(mediator.transportKey.getTransportKey(), dtco.getTransportKey());
        assertEquals(List.of(UpdateStatus.AUTHENTICATION, UpdateStatus.KEYTRANSMISSION, UpdateStatus.SWDOWNLOAD,
                UpdateStatus.SWDOWNLOADSUCCESS), mediator.statuses);
        // Each progress report must be strictly larger than the one before, so a repeated value
        // fails, and the last one must be exactly 1.0.
        for (int i = 1; i < mediator.progress.size(); i++) {
            assertTrue(mediator.progress.get(i) > mediator.progress.get(i - 1));
        }
        assertEquals(1.0, mediator.progress.get(mediator.progress.size() - 1));
    }

    @Test
    void abortDuringTheDownloadEndsTheSessionAsUserAbort() throws Exception {
        UpdateFileMaker maker = new UpdateFileMaker(CertificateType.DTCO_R2);
        Path files = Files.createDirectories(dir.resolve("abort"));
        maker.writeCertificate(files.resolve("cert"), "Secret1");
        // 60000 bytes make the download long enough that progress passes 0.25 while blocks are
        // still being sent.
        maker.writeUpf(files.resolve("base.upf"), UpfType.BASE, UpdateFileMaker.randomBytes(60000));
        // Here the key comes with UpdateFiles and the mediator holds none, so asking the mediator
        // would throw instead of ending as a user abort.
        UpdateFiles updateFiles = new UpdateFiles(Certificate.create(files.resolve("cert")), "Secret1",
                new TransportKey(SERIAL, UpdateFileMaker.randomBytes(16)));
        updateFiles.addUpfFile(files.resolve("base.upf"));
        // The mediator is built before the update it has to abort, so it reaches the update
        // through this reference.
        AtomicReference<Update> update = new AtomicReference<>();
        AtomicBoolean aborted = new AtomicBoolean();
        RecordingMediator mediator = new RecordingMediator() {
            @Override
            public void updateProgress(double progress) {
                super.updateProgress(progress);
                // compareAndSet starts the abort only once, on the first report above 0.25,
                // although reports keep coming.
                if (progress > 0.25 && aborted.compareAndSet(false, true)) {
                    // abort is called from a thread of its own, like a user action, not from the
                    // thread that reports progress.
                    new Thread(update.get()::abort).start();
                }
            }

            @Override
            public void updateUpdateStatus(UpdateStatus updateStatus) {
                super.updateUpdateStatus(updateStatus);
                if (updateStatus == UpdateStatus.SW_UPDATE_ABORTED_BY_USER) {
                    // A caller that shows the abort takes its time, while the download goes on.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        update.set(new UpdateRs232(ABORT_PORT, updateFiles, mediator));
        DtcoStandIn dtco = new DtcoStandIn(abortLine.toString(), files, SERIAL, (short) 0x0304, (short) 0x0200, 1);
        dtco.open();
        try {
            executor.submit(dtco::serveSession);

            // run still closes the port when update throws.
            UpdateException e = assertThrows(UpdateException.class, () -> run(update.get()));

            assertEquals(UpdateExceptionType.USER_ABORT, e.getUpdateExceptionType());
            // Whatever happened after the abort, the last status reported must be the abort
            // itself.
            assertEquals(UpdateStatus.SW_UPDATE_ABORTED_BY_USER, mediator.statuses.get(mediator.statuses.size() - 1));
        } finally {
            dtco.close();
        }
    }
}
