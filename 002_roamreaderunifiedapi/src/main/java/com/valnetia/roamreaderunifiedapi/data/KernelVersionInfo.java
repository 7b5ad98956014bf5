/*
 * Immutable record of one kernel, built only through newInstance. toString gives JSON under the
 * keys index, name and version. equals and hashCode cover all three fields, so two records of the
 * same kernel at the same index and version compare equal and hash alike.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Name and version of one EMV kernel of the reader (ReaderVersionInfoExt), numbered from 1.
 */
public class KernelVersionInfo implements Serializable {
    public static final String INDEX = "index";
    public static final String NAME = "name";
    public static final String VERSION = "version";

    private final int index;
    private final String name;
    private final String version;

    private KernelVersionInfo(final int index, final String name, final String version) {
        this.index = index;
        this.name = name;
        this.version = version;
    }

    /**
     * No checks: the index and both strings are kept as given, nulls included.
     */
    public static KernelVersionInfo newInstance(final int index, final String name, final String version) {
        return new KernelVersionInfo(index, name, version);
    }

    public int getIndex() {
        return this.index;
    }

    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return this.version;
    }

    /**
     * @return the fields as JSON text
     */
    @Override
    public String toString() {
        final JSONObject json = new JSONObject();
        try {
            // index is written as a JSON number, name and version as strings; a null name or
            // version is left out, since JSONObject.put with a null value removes the key.
            json.put(INDEX, index);
            json.put(NAME, name);
            json.put(VERSION, version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final KernelVersionInfo other = (KernelVersionInfo) o;
        return this.index == other.index
                && Objects.equals(this.name, other.name)
                && Objects.equals(this.version, other.version);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals.
        return Objects.hash(this.index, this.name, this.version);
    }
}
