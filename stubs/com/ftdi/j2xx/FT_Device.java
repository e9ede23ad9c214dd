/*
 * Stand-in for FTDI's FT_Device (Java D2xx for Android), which no registry serves: only the
 * members the app calls, over the stand-in radio modem in StandinModem.
 */
package com.ftdi.j2xx;

public class FT_Device {
    private final StandinModem modem = new StandinModem();

    public int getQueueStatus() {
        return modem.available();
    }

    public int read(byte[] data, int length) {
        return modem.read(data, length);
    }

    public int write(byte[] data, int length) {
        modem.write(data, length);
        return length;
    }

    public void close() {
        modem.close();
    }
}
