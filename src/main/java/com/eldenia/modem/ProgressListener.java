/*
 * Receives progress on a 0 to 100 scale, as reboot reports it.
 */
package com.eldenia.modem;

public interface ProgressListener {
    public void onProgress(float p);
}
