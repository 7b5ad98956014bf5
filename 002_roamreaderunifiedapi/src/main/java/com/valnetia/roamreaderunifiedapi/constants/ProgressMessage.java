/*
 * Plain constants with no values. LandiCommunicationAdapter gives only progress codes C001 and
 * C002 their own constants and reports every other code as CommandSent.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Progress the reader reports while a command runs.
 */
public enum ProgressMessage {
    ApplicationSelectionCompleted,
    ApplicationSelectionStarted,
    CardInserted,
    CommandSent,
    ContactlessInterfaceFailedTryContact,
    ContactlessTransactionRevertedToContact,
    ICCErrorSwipeCard,
    PleaseInsertCard,
    PleaseRemoveCard,
    ReinsertCard,
    SwipeDetected,
    SwipeErrorReswipeMagStripe,
    TapDetected,
    UnknownAID,
    WaitingforCardSwipe
}
