/*
 * Chooses what ends a readUntil call early: a CR or LF byte, or an ACK or NAK byte.
 */
package com.eldenia.modem;

enum ReadTerminator {
    EOL, NAK
}
