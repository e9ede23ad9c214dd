/*
 * Modem family found by RadioModem.switchToCommandMode; it selects which command set is sent.
 */
package com.eldenia.modem;

public enum ModemType {
    OLD, MCU, UNKNOWN
}
