/*
 * Link states; BluetoothLink sends and reads only while in WORKED.
 */
package com.eldenia.modem;

public enum ConnectionState {
    DISCONNECTED, CONNECTING, DISCONNETING, CONNECTED, WORKED
}
