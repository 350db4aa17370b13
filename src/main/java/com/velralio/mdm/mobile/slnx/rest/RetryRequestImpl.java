package com.velralio.mdm.mobile.slnx.rest;

import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retry.RetryPolicy;
import com.velralio.mdm.mobile.slnx.SLNX;

/**
 * Tries each server of the comma separated server list once: after a failure the failed server
 * goes to the end of the list and the request runs again on the next one.
 */
public class RetryRequestImpl implements RetryPolicy {

    private int retryCount;

    public RetryRequestImpl() {
        SLNX slnx = SLNX.getInstance();
        if (slnx == null || slnx.getServer() == null) {
            retryCount = 1;
        } else {
            retryCount = slnx.getServer().replace(" ", "").split(",").length;
        }
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void retry(SpiceException e) {
        retryCount--;
        if (retryCount <= 0) {
            return;
        }
        SLNX slnx = SLNX.getInstance();
        String[] servers = slnx.getServer().replace(" ", "").split(",");
        new ArrayRotator(servers).rotateInline(0);

        String server = "";
        for (String str : servers) {
            server = (server.length() == 0) ? str : server + "," + str;
        }
        slnx.setServer(server);
        Log.d("RetryRequestImpl", "Retrying on " + servers[0]);
    }

    @Override
    public long getDelayBeforeRetry() {
        return 0;
    }

    /**
     * Rotates an array in place.
     */
    public static class ArrayRotator {

        private final String[] array;

        public ArrayRotator(String[] array) {
            this.array = array;
        }

        /**
         * Moves the element at index to the end; the elements after it move up by one.
         */
        public void rotateInline(int index) {
            if (index < 0 || index >= array.length) {
                return;
            }
            String moved = array[index];
            System.arraycopy(array, index + 1, array, index, array.length - index - 1);
            array[array.length - 1] = moved;
        }
    }
}
