package de.obvovan.adansonia.dtcoupdate.updatefiles.certificate;

/**
 * The different types of certificate files for dtco.
 * 
 */
public enum CertificateType {
  /**
   * Selects key size, cipher and IV length in CryptoHelper.
   */
  DTCO_R2,
  DTCO_R3
}
