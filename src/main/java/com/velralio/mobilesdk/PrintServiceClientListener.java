/*
 * Callbacks a PrintServiceClient posts through its Handler for confirmation, completion,
 * suspension and errors.
 */
package com.velralio.mobilesdk;

interface PrintServiceClientListener {
    void onConfirmed(PrintServiceClient.PrintServiceResumer resumer);
    void onCompleted();
    void onSuspended();
    void onErrorOccured(PrintServiceClientError error);
}
