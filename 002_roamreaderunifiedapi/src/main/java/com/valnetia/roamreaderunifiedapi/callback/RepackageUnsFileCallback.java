/*
 * Reports only pass or fail; no error code or message comes with it.
 */
package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Outcome of repackaging a UNS file.
 */
public interface RepackageUnsFileCallback {
    void done(boolean success);
}
