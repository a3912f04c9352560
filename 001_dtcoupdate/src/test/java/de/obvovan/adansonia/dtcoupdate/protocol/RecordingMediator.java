/*
 * Implements UpdateMediator for tests and keeps what a session reports so that the test thread can
 * read it afterwards. Statuses and progress values are appended to thread-safe lists, and the
 * latest serial and software version go to volatile fields. getTransportKey returns whatever key
 * the test set, for any index, and throws DtcoUpdateException when none is set.
 */
package de.obvovan.adansonia.dtcoupdate.protocol;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKey;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records what an update session tells its caller; hands out the given key, or none.
 */
class RecordingMediator implements UpdateMediator {

    /**
     * Copy-on-write lists let the session thread append while the test thread reads.
     */
    final List<UpdateStatus> statuses = new CopyOnWriteArrayList<>();
    final List<Double> progress = new CopyOnWriteArrayList<>();
    volatile long serial;
    volatile short swVersion;
    TransportKey transportKey;

    @Override
    public void updateProgress(double progress) {
        this.progress.add(progress);
    }

    @Override
    public void updateUpdateStatus(UpdateStatus updateStatus) {
        statuses.add(updateStatus);
    }

    @Override
    public void updateDtcoSerial(long serial) {
        this.serial = serial;
    }

    @Override
    public void updateDtcoSwVersion(short swValue) {
        swVersion = swValue;
    }

    @Override
    public TransportKey getTransportKey(int transportKeyIndex) throws DtcoUpdateException {
        // Tests that put the key into UpdateFiles leave this null, so a session that asked here
        // would fail.
        if (transportKey == null) {
            throw new DtcoUpdateException("No transport key " + transportKeyIndex);
        }
        return transportKey;
    }
}
