package de.obvovan.adansonia.dtcoupdate.protocol;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;
import de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKey;

/**
 * Mediator for updates.
 */
public interface UpdateMediator {

    /**
     * Update the progress of the update.
     */
    public void updateProgress(double progress);

    /**
     * Updates the status of a update.
     * 
     * @param updateStatus the new status
     */
    public void updateUpdateStatus(UpdateStatus updateStatus);

    /**
     * Signals the dtco's serial number.
     */
    public void updateDtcoSerial(long serial);
    
    /**
     * Signals the dtco's sw version.
     */
    public void updateDtcoSwVersion(short swValue);

    /**
     * May throw when no key is available for the given index.
     */
    public TransportKey getTransportKey(int transportKeyIndex) throws DtcoUpdateException;
        
}
