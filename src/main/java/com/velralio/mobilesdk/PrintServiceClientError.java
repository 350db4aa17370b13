/*
 * Error kinds passed to PrintServiceClientListener.onErrorOccured when a print service client
 * fails.
 */
package com.velralio.mobilesdk;

enum PrintServiceClientError {
    CONNECTION_UNREACHABLE,
    CONNECTION_TIMEOUT,
    OTHER
}
