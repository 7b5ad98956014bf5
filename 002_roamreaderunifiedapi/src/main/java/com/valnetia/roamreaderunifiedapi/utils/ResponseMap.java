/*
 * Collects parsed reply values in an EnumMap keyed by Parameter, so entries iterate in the enum's
 * declaration order. Every setter is a plain put, and SetResponseCode always uses the
 * Parameter.ResponseCode key.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.EnumMap;

/**
 * A reply map the parsers fill (LandiResponseParser.Helpers.NewResponseMap).
 */
public class ResponseMap extends EnumMap<Parameter, Object> {

    public ResponseMap() {
        super(Parameter.class);
    }

    public void SetValue(Parameter parameter, Object value) {
        put(parameter, value);
    }

    public void SetResponseCode(ResponseCode responseCode) {
        put(Parameter.ResponseCode, responseCode);
    }

    public void SetResponseString(Parameter parameter, String value) {
        put(parameter, value);
    }

    public void SetResponseInt32(Parameter parameter, int value) {
        put(parameter, value);
    }

    /**
     * Same as clear(): the map is left empty for reuse.
     */
    public void Clear() {
        clear();
    }
}
