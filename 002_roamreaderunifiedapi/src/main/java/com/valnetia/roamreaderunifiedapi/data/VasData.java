/*
 * Immutable value of three strings set in the constructor and returned unchanged. There are no
 * checks, so any of them may be null.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

/**
 * A pass read in a VAS exchange: its name, and its type identifier and data as hex.
 */
public class VasData implements Serializable {
    private final String passName;
    private final String passTypeIdentifier;
    private final String data;

    public VasData(final String passName, final String passTypeIdentifier, final String data) {
        this.passName = passName;
        this.passTypeIdentifier = passTypeIdentifier;
        this.data = data;
    }

    public String getPassName() {
        return this.passName;
    }

    public String getPassTypeIdentifier() {
        return this.passTypeIdentifier;
    }

    public String getData() {
        return this.data;
    }
}
