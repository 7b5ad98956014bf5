/*
 * Holds the eleven strings of a certificate files version reply. Only the nested Builder fills it,
 * since the constructor is private. The Builder creates one instance up front and each setter
 * writes straight into it, so the object is complete only after the caller has set every field it
 * needs and called build(). Getters return the fields as stored, null where nothing was set.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

/**
 * Versions of the certificate files of the reader (ReadCertificateFilesVersion): seven 64-byte
 * version fields as sent, then four certificate names with non-ASCII characters removed.
 */
public final class CertificateFilesVersionInfo implements Serializable {
    private String flrcVersion;
    private String fsrcVersion;
    private String alrcVersion;
    private String asrcVersion;
    private String brcVersion;
    private String ercVersion;
    private String tarcVersion;
    private String imsRootCa;
    private String rkmsSigningCertificate;
    private String rkmsEncryptionCertificate;
    private String customerCertificate;

    /**
     * Private so only Builder creates instances; the fields are not final, which lets the
     * Builder's setters write them directly.
     */
    private CertificateFilesVersionInfo() {
    }

    public String getFlrcVersion() {
        return flrcVersion;
    }

    public String getFsrcVersion() {
        return fsrcVersion;
    }

    public String getAlrcVersion() {
        return alrcVersion;
    }

    public String getAsrcVersion() {
        return asrcVersion;
    }

    public String getBrcVersion() {
        return brcVersion;
    }

    public String getErcVersion() {
        return ercVersion;
    }

    public String getTarcVersion() {
        return tarcVersion;
    }

    public String getImsRootCa() {
        return imsRootCa;
    }

    public String getRkmsSigningCertificate() {
        return rkmsSigningCertificate;
    }

    public String getRkmsEncryptionCertificate() {
        return rkmsEncryptionCertificate;
    }

    public String getCustomerCertificate() {
        return customerCertificate;
    }

    /**
     * Fluent builder, as ReaderVersionInfo.Builder; a field never set stays null.
     */
    public static class Builder {
        /**
         * One instance per Builder: build() returns this same object. A setter called after
         * build() therefore changes a result already handed out, and calling build() twice gives
         * the same object twice.
         */
        private final CertificateFilesVersionInfo info = new CertificateFilesVersionInfo();

        /**
         * Each setter overwrites, so setting a field twice keeps the last value, null included.
         */
        public Builder flrcVersion(String version) {
            info.flrcVersion = version;
            return this;
        }

        public Builder fsrcVersion(String version) {
            info.fsrcVersion = version;
            return this;
        }

        public Builder alrcVersion(String version) {
            info.alrcVersion = version;
            return this;
        }

        public Builder asrcVersion(String version) {
            info.asrcVersion = version;
            return this;
        }

        public Builder brcVersion(String version) {
            info.brcVersion = version;
            return this;
        }

        public Builder ercVersion(String version) {
            info.ercVersion = version;
            return this;
        }

        public Builder tarcVersion(String version) {
            info.tarcVersion = version;
            return this;
        }

        public Builder imsRootCa(String certificate) {
            info.imsRootCa = certificate;
            return this;
        }

        public Builder rkmsSigningCertificate(String certificate) {
            info.rkmsSigningCertificate = certificate;
            return this;
        }

        public Builder rkmsEncryptionCertificate(String certificate) {
            info.rkmsEncryptionCertificate = certificate;
            return this;
        }

        public Builder customerCertificate(String certificate) {
            info.customerCertificate = certificate;
            return this;
        }

        public CertificateFilesVersionInfo build() {
            return info;
        }
    }
}
