/*
 * Receives link traffic: onData gets each chunk read, onDataRange each array sent.
 */
package com.eldenia.modem;

public interface DataListener {
    void onDataRange(byte[] data, int offset, int length);

    void onData(byte[] data);
}
