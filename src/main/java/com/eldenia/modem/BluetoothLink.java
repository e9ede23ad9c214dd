/*
 * Turns an input and output stream pair into a modem link that sends bytes and reads replies by
 * polling, with a listener that sees every chunk read and every array sent. open() must run first:
 * it tears down any earlier link and sets the state to WORKED. Every send and read needs that
 * state and a non-null output stream. Reads poll available() and sleep while nothing is waiting,
 * collecting chunks until a timeout or, in readUntil, a terminator byte. disconnect() closes the
 * streams only when the link was opened as their owner, then closes any socket and interrupts any
 * read thread.
 */
package com.eldenia.modem;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class BluetoothLink {
    BluetoothDevice device;
    BluetoothSocket socket;
    protected InputStream input;
    protected OutputStream output;
    DataListener dataListener = null;
    Thread readThread = null;
    ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * Set by open(); when false, disconnect() neither closes the streams nor drops its references
     * to them, so closing them stays with the caller.
     */
    boolean ownsStreams = true;

    public void disconnect() {
        if (ownsStreams) {
            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            input = null;
            try {
                if (output != null)
                    output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            output = null;
        }
        // Once the state leaves WORKED, sendBytes and any later receiveFor or readUntil call do
        // nothing.
        state = ConnectionState.DISCONNETING;
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        state = ConnectionState.DISCONNECTED;
    }

    /**
     * Polls for ms milliseconds, passing each chunk to the listener and keeping nothing. If ms is
     * zero or less, it returns at once. Each chunk is passed on as read() returned it.
     */
    public void receiveFor(int ms) {
        // Nothing happens unless the link is WORKED with a non-null output; an IOException ends
        // the polling early.
        if (state == ConnectionState.WORKED && output != null) {
            try {
                int iLen;
                byte[] arrRead;
                long lTime;
                lTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - lTime < ms) {
                    if (input.available() > 0) {
                        // Reads as many bytes as available() reports, then trims the array to the
                        // count actually read, so the listener never gets trailing unread zero
                        // bytes.
                        iLen = input.available();
                        arrRead = new byte[iLen];
                        int count = input.read(arrRead);
                        if (count > 0) {
                            arrRead = Arrays.copyOf(arrRead, count);
                            if (dataListener != null)
                                dataListener.onData(arrRead);
                        }
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean setDataListener(DataListener obj) {
        dataListener = obj;
        // Always returns false whatever listener is set, so the result carries no meaning.
        return false;
    }

    public boolean open(InputStream fInput, OutputStream fOutput, boolean fOwn) {
        // Tearing down first closes the previous streams when they were owned and closes any
        // socket before the new pair is stored.
        disconnect();
        device = null;
        ownsStreams = fOwn;
        input = fInput;
        output = fOutput;
        // WORKED is the state that sendBytes, receiveFor and readUntil require; open() assigns no
        // socket, so isConnected() does not report stream-opened links.
        state = ConnectionState.WORKED;
        return true;
    }

    public boolean sendBytes(byte[] arrayOfByte) {
        boolean isOk = true;
        if (state == ConnectionState.WORKED && output != null) {
            boolean bError = true;
            try {
                output.write(arrayOfByte);
                bError = false;
            } catch (IOException e) {
            }
            // The listener gets the whole array even when the write threw, so it sees attempted
            // sends as well as completed ones.
            if (dataListener != null)
                dataListener.onDataRange(arrayOfByte, 0, arrayOfByte.length);
            isOk = !bError;
        } else
            isOk = false;
        return isOk;
    }

    byte[] readUntil(int ms, ReadTerminator terminator) {
        int iLen;
        byte[] arrRead;
        long lTime;
        // Starts empty, so a timeout with no data, or a link that is not WORKED, returns a
        // zero-length array rather than null.
        byte[] result = new byte[0];
        if (state == ConnectionState.WORKED && output != null) {
            try {
                lTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - lTime < ms) {
                    if (input.available() > 0) {
                        iLen = input.available();
                        arrRead = new byte[iLen];
                        int count = input.read(arrRead);
                        if (count > 0) {
                            arrRead = Arrays.copyOf(arrRead, count);
                            if (dataListener != null)
                                dataListener.onData(arrRead);
                            byte[] newResult = new byte[result.length + arrRead.length];
                            System.arraycopy(result, 0, newResult, 0, result.length);
                            System.arraycopy(arrRead, 0, newResult, result.length, arrRead.length);
                            result = newResult;
                        }
                        // The terminator test covers everything gathered so far, not just the new
                        // chunk; 'continue' skips the 100 ms sleep, so the next chunk is polled at
                        // once.
                        switch (terminator) {
                            // NAK also stops on ACK: any 0x15 or 0x06 byte in the result ends the
                            // read.
                            case NAK:
                                if (hasAckOrNak(result)) {
                                    return result;
                                }
                                continue;
                            default:
                                if (hasEol(result))
                                    return result;
                                continue;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException discards the bytes collected so far and returns a zero-length
                // array.
                result = "".getBytes();
            }
        }
        return result;
    }

    public void drain() {
        // Empties pending input for 200 ms; the discarded bytes reach only the listener.
        receiveFor(200);
    }

    boolean hasEol(byte[] arg) {
        for (byte ch : arg) {
            // Stops at the first CR or LF anywhere in the buffer, so readLine returns as soon as
            // one line break arrives, with any bytes of that chunk after it.
            if (ch == 0x0D || ch == 0x0A)
                return true;
        }
        return false;
    }

    public byte[] readLine(int ms) {
        return readUntil(ms, ReadTerminator.EOL);
    }

    boolean isConnected() {
        // True only while a socket object is held; links made with open() hold none.
        return socket != null;
    }

    boolean hasAckOrNak(byte[] arg) {
        for (byte ch : arg) {
            if (ch == 0x15 || ch == 0x06)
                return true;
        }
        return false;
    }
}
