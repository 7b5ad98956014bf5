/*
 * Holds an hour and minute pair that compares by value; both parts can be changed after
 * construction.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;
import java.util.Objects;

public class RebootTime implements Serializable {
    private int hour;
    private int minute;

    /**
     * Values are stored as given with no range check, so an hour of 25 and a minute of 70 are
     * accepted.
     */
    public RebootTime(final int hour, final int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour() {
        return this.hour;
    }

    public void setHour(final int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return this.minute;
    }

    public void setMinute(final int minute) {
        this.minute = minute;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final RebootTime other = (RebootTime) o;
        return this.hour == other.hour
                && this.minute == other.minute;
    }

    /**
     * Hashes the same two fields that equals compares, so changing either one while the object is
     * in a hash set or used as a map key changes its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.hour, this.minute);
    }
}
