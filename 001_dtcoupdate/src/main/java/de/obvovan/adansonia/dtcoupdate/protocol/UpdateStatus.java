/*
 * States of an update; UpdateRs232 sets SW_UPDATE_ABORTED_BY_USER on abort and polls for it while
 * waiting for data.
 */
package de.obvovan.adansonia.dtcoupdate.protocol;

public enum UpdateStatus {
    /**
     * Unknown / Not Initialised.
     */
    UNKNOWN,
    AUTHENTICATION,
    PASSWORDINPUT,
    PASSWORDERRORCYCLE,
    PASSWORDINPUT_CANCELD,
    KEYTRANSMISSION,
    SWDOWNLOAD,
    SWDOWNLOADSUCCESS,
    SWDOWNLOADSTOPPED,
    SW_UPDATE_ABORTED,
    SW_UPDATE_ABORTED_BY_USER,
    ERROR;
    
}
