/*
 * setContext is its only method; BaseCommunicationManager.setContext forwards its context here
 * only when an adapter has already been set.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import android.content.Context;

/**
 * The bridge a communication manager uses to reach the reader links; it needs a Context to build
 * them.
 */
public interface CommunicationAdapter {

    void setContext(Context context);
}
