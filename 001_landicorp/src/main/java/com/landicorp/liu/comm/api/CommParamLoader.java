/*
 * Binds the generic loader to the tag name it is given and adds no behaviour of its own.
 */
package com.landicorp.liu.comm.api;

/**
 * The loader of the robert setting package, for the "bluetooth" tag.
 */
public class CommParamLoader<T> extends com.landicorp.robert.comm.setting.CommParamLoader<T> {

    public CommParamLoader(String tagName) {
        super(tagName);
    }
}
