/*
 * Has one parameterless callback, so it reports completion but never an error.
 */
package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Told when a device manager has released the reader.
 */
public interface ReleaseHandler {
    void done();
}
