/*
 * Immutable pair of strings, set once in the constructor and returned unchanged.
 */
package com.valnetia.roamreaderunifiedapi.data;

/**
 * KSN and encrypted track of an EncryptedDataStatus reply (either may be null). The reader sends an
 * encrypted track only when it encrypts the card data itself (status 2), which isRoamE2E tells.
 */
public class EncryptedDataStatusResponse {
    private final String ksn;
    private final String encryptedTrack;

    public EncryptedDataStatusResponse(String ksn, String encryptedTrack) {
        this.ksn = ksn;
        this.encryptedTrack = encryptedTrack;
    }

    public String getKSN() {
        return ksn;
    }

    public String getEncryptedTrack() {
        return encryptedTrack;
    }

    public boolean isRoamE2E() {
        // Both null and the empty string count as absent, so only a non-empty track makes the
        // reply report its own encryption.
        return encryptedTrack != null && !encryptedTrack.isEmpty();
    }
}
