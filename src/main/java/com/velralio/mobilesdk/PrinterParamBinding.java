/*
 * Binding edges for a job; PrinterParams defaults to LEFT.
 */
package com.velralio.mobilesdk;

enum PrinterParamBinding {
    LEFT, RIGHT, TOP, LONG_EDGE, SHORT_EDGE
}
