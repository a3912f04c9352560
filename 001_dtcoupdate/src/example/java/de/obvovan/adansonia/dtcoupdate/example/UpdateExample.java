/*
 * Runs a DTCO update from the command line as two serial sessions on the same port. The first
 * session has no update files, so it only identifies the DTCO, whose serial and software version
 * reach this mediator through callbacks. That version selects an update matrix entry, whose
 * certificate and UPF file, resolved beside the matrix file, drive the second session. The last
 * status reported decides success, which is added to the result list file, saved, sent to the
 * server and saved again. Transport keys come from the local key file, or are downloaded and then
 * written to it.
 */
package de.obvovan.adansonia.dtcoupdate.example;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;
import de.obvovan.adansonia.dtcoupdate.Helper;
import de.obvovan.adansonia.dtcoupdate.protocol.Update;
import de.obvovan.adansonia.dtcoupdate.protocol.UpdateException;
import de.obvovan.adansonia.dtcoupdate.protocol.UpdateMediator;
import de.obvovan.adansonia.dtcoupdate.protocol.UpdateRs232;
import de.obvovan.adansonia.dtcoupdate.protocol.UpdateStatus;
import de.obvovan.adansonia.dtcoupdate.updatefiles.UpdateFiles;
import de.obvovan.adansonia.dtcoupdate.updatefiles.certificate.Certificate;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKey;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKeyDownloader;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKeyException;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKeyLocal;
import de.obvovan.adansonia.dtcoupdate.updatefiles.updatecounter.UpdateCounterDownloader;
import de.obvovan.adansonia.dtcoupdate.updatematrix.UpdateMatrix;
import de.obvovan.adansonia.dtcoupdate.updatematrix.UpdateMatrix.UpdateMatrixEntry;
import de.obvovan.adansonia.dtcoupdate.updateresult.UpdateResultList;
import de.obvovan.adansonia.httpscommunicator.HttpsHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * A caller of the library: identifies the DTCO on a serial port, picks its update from the update
 * matrix, updates it, and reports the result to the update server.
 * <p>
 * Usage: UpdateExample &lt;port number&gt; &lt;UpdateMatrix.xml, beside the files it names&gt;
 * &lt;certificate password&gt; &lt;server URL&gt; &lt;user serial&gt; &lt;transport key file&gt; &lt;result file&gt;
 */
public class UpdateExample implements UpdateMediator {

    private final TransportKeyLocal keyFile;
    private final TransportKeyDownloader downloader;
    /**
     * Set only by the Update callbacks below; main reads them after each session.
     */
    private long dtcoSerial;
    private short swVersion;
    /**
     * Starts as UNKNOWN, so a session that never reports a status counts as failed.
     */
    private UpdateStatus status = UpdateStatus.UNKNOWN;

    private UpdateExample(TransportKeyLocal keyFile, TransportKeyDownloader downloader) {
        this.keyFile = keyFile;
        this.downloader = downloader;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path matrixFile = Paths.get(args[1]).toAbsolutePath();
        HttpsHandler server = new HttpsHandler(args[3]);
        UpdateExample mediator = new UpdateExample(new TransportKeyLocal(Paths.get(args[5])),
                new TransportKeyDownloader(server, args[4]));

        // A failure here is not caught and ends main before any result is recorded.
        run(new UpdateRs232(port, mediator));
        String version = Helper.convertDtcoVersionToString(mediator.swVersion);
        System.out.println("Identified DTCO " + mediator.dtcoSerial + " with software " + version);

        Optional<UpdateMatrixEntry> entry = UpdateMatrix.load(Files.readString(matrixFile))
                .checkUpdateMatrix(mediator.swVersion);
        if (!entry.isPresent()) {
            System.out.println("No update for software " + version);
            return;
        }
        Certificate certificate = Certificate.create(matrixFile.resolveSibling(entry.get().getCertFileName()));
        UpdateFiles updateFiles = new UpdateFiles(certificate, args[2], null);
        updateFiles.addUpfFile(matrixFile.resolveSibling(entry.get().getUpdateFileName()));

        // A failed update is caught so that its result is still recorded and sent below.
        try {
            run(new UpdateRs232(port, updateFiles, mediator));
        } catch (UpdateException e) {
            System.out.println("Update failed: " + e.getMessage());
        }
        // Only a last status of SWDOWNLOADSUCCESS counts as success; ERROR, aborts and UNKNOWN all
        // count as failure.
        boolean success = mediator.status == UpdateStatus.SWDOWNLOADSUCCESS;

        UpdateResultList results = UpdateResultList.load(Paths.get(args[6]));
        results.addDtcoUpgrade(String.valueOf(mediator.dtcoSerial), success);
        results.save();
        results.sendToServer(server, args[4], false);
        results.save();
        System.out.println("Result sent. Update counter: " + new UpdateCounterDownloader(server, args[4]).download());
        System.out.println("Update of DTCO " + mediator.dtcoSerial + (success ? " succeeded" : " failed") + ": " + mediator.status);
    }

    /**
     * close runs in finally so the port is released even when update throws; if open throws, close
     * is not called.
     */
    private static void run(Update update) throws UpdateException {
        update.open();
        try {
            update.update();
        } finally {
            update.close();
        }
    }

    @Override
    public void updateProgress(double progress) {
        // progress is a fraction, for example 0.375 prints "Progress 38 %", since %.0f rounds 37.5
        // half up.
        System.out.printf("Progress %.0f %%%n", progress * 100);
    }

    @Override
    public void updateUpdateStatus(UpdateStatus updateStatus) {
        status = updateStatus;
        System.out.println("Status " + updateStatus);
    }

    @Override
    public void updateDtcoSerial(long serial) {
        dtcoSerial = serial;
    }

    @Override
    public void updateDtcoSwVersion(short swValue) {
        swVersion = swValue;
    }

    /**
     * The key from the key file, else from the update server, stored in the key file.
     */
    @Override
    public TransportKey getTransportKey(int transportKeyIndex) throws DtcoUpdateException {
        try {
            // The key is looked up by the DTCO serial, not by transportKeyIndex; the cast keeps
            // all of the serial, which identify reads from four bytes.
            return keyFile.getTransportKeyFromFile((int) dtcoSerial);
        } catch (TransportKeyException e) {
            System.out.println("No transport key " + transportKeyIndex + " in the key file, downloading it");
            TransportKey transportKey = downloader.downloadTransportKey((int) dtcoSerial).getX();
            // Storing the downloaded key lets the next session for this DTCO find it in the file
            // without the server.
            keyFile.writeTransportKeyToFile(transportKey.getTransportKey(), transportKey.getSerial());
            return transportKey;
        }
    }
}
