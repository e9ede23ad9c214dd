/*
 * Drives a radio modem over the link. It detects whether the unit answers as OLD or MCU, sends
 * text commands and gathers replies that end in an @00, @01 or @02 status line. It also reboots
 * the unit and uploads firmware, either raw or as XMODEM or YMODEM blocks. switchToCommandMode
 * must run first, since it sets _version, and reboot, getInfo, the route and mode switches and
 * startLoadFirmware all branch on it; with UNKNOWN, every one but switchToLmrCommandMode sends
 * nothing. sendFirmware expects startLoadFirmware to have started the load. readFirmwareVersion is
 * a static helper that pulls version text out of the printable runs in a firmware file.
 */
package com.eldenia.modem;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

public class RadioModem extends BluetoothLink {
    private ModemType _version = ModemType.UNKNOWN;

    public static String readFirmwareVersion(File fGetFile) {
        com.eldenia.logging.AppLog.debug("CheckFirmware", "fGetFile=" + fGetFile.getAbsolutePath());
        String strVersion = "";
        String strVersion1 = "";
        int curSearchPos;
        int findIndexRT1;
        int endStr1;
        int findIndexJRT1;
        int endStrJRT;
        byte[] arrFile = readFile(fGetFile);
        if (arrFile != null) {
            // Each pass searches from just past the previous run's end, so every "Real Time " run
            // is appended in file order; when none remains, a single "JRADIO Firmware " search
            // ends the loop.
            for (curSearchPos = 0; curSearchPos < arrFile.length; curSearchPos = endStr1 + 1) {
                findIndexRT1 = indexOfBytes(arrFile, "Real Time ", curSearchPos);
                com.eldenia.logging.AppLog.debug("CheckFirmware", "findIndexRT=" + findIndexRT1);
                // A match at index 0 counts as not found, since only positive indexes pass.
                if (findIndexRT1 > 0) {
                    int beginStr1 = findRunStart(arrFile, findIndexRT1);
                    com.eldenia.logging.AppLog.debug("CheckFirmware", "beginStr=" + beginStr1);
                    endStr1 = findRunEnd(arrFile, findIndexRT1);
                    com.eldenia.logging.AppLog.debug("CheckFirmware", "endStr=" + endStr1);
                    // findRunStart gives -1 when printable bytes reach back to index 1, and
                    // findRunEnd gives -1 when they reach the file end; either result stops all
                    // further scanning.
                    if ((beginStr1 <= 0) || (endStr1 <= 0))
                        break;
                    int len = endStr1 - beginStr1;
                    if (len <= 0)
                        break;
                    // The run spans endStr1 - beginStr1 + 1 bytes copied into a buffer of len + 2,
                    // so the string ends with one zero character.
                    byte[] bSubStr = new byte[len + 2];
                    for (int i = 0; i < bSubStr.length; i = i + 1)
                        bSubStr[i] = 0;
                    for (int i = beginStr1; i <= endStr1; i = i + 1)
                        bSubStr[i - beginStr1] = arrFile[i];
                    String substr = new String(bSubStr);
                    com.eldenia.logging.AppLog.debug("CheckFirmware", "substr=" + substr);
                    if (strVersion.length() > 0)
                        strVersion = strVersion + ", ";
                    // Drops the marker phrase and shortens "Version" to "Ver."; when a space sits
                    // past index 0, the text after it is placed once as the leading part, followed
                    // by " for " and a newline, and the text before it is appended for each run.
                    String substr2 = substr.replace("Real Time FirmWare", "").replace("Real Time Software", "").replace("Version", "Ver.");
                    if (substr2.indexOf(' ') > 0) {
                        if (strVersion1.length() == 0) {
                            strVersion1 = substr2.substring(substr2.indexOf(' ') + 1);
                            strVersion = strVersion + strVersion1 + " for \n";
                        }
                        substr2 = substr2.substring(0, substr2.indexOf(' '));
                    }
                    strVersion = strVersion + substr2;
                } else {
                    findIndexJRT1 = indexOfBytes(arrFile, "JRADIO Firmware ", curSearchPos);
                    com.eldenia.logging.AppLog.debug("CheckFirmware", "findIndexJRT=" + findIndexJRT1);
                    if (findIndexJRT1 > 0) {
                        int beginStr1 = findRunStart(arrFile, findIndexJRT1);
                        com.eldenia.logging.AppLog.debug("CheckFirmware", "beginStr=" + beginStr1);
                        endStrJRT = findRunEnd(arrFile, findIndexJRT1);
                        com.eldenia.logging.AppLog.debug("CheckFirmware", "endStr=" + endStrJRT);
                        if ((beginStr1 > 0) && (endStrJRT > 0)) {
                            int len = endStrJRT - beginStr1;
                            if (len > 0) {
                                byte[] bSubStr = new byte[len + 2];
                                for (int i = 0; i < bSubStr.length; i = i + 1)
                                    bSubStr[i] = 0;
                                for (int i = beginStr1; i <= endStrJRT; i = i + 1)
                                    bSubStr[i - beginStr1] = arrFile[i];
                                String substr = new String(bSubStr);
                                com.eldenia.logging.AppLog.debug("CheckFirmware", "substr=" + substr);
                                if (strVersion.length() > 0)
                                    strVersion = strVersion + ", ";
                                String substr2 = substr.replace("JRADIO FirmWare", "").replace("JRADIO Software", "").replace("Version", "Ver.");
                                com.eldenia.logging.AppLog.debug("CheckFirmware", "substr2=" + substr2);
                                // In the JRADIO branch, text after the space is placed first only
                                // while strVersion1 is still empty; the text before the space is
                                // always appended.
                                if (substr2.indexOf(' ') > 0) {
                                    if (strVersion1.length() == 0)
                                        strVersion = strVersion + substr2.substring(substr2.indexOf(' ') + 1) + " for \n";
                                    substr2 = substr2.substring(0, substr2.indexOf(' '));
                                }
                                com.eldenia.logging.AppLog.debug("CheckFirmware", "substr3=" + substr2);
                                strVersion = strVersion + substr2;

                                com.eldenia.logging.AppLog.debug("CheckFirmware", "strVersion=" + strVersion);
                            }
                        }
                    }
                    break;
                }
            }
        }
        return strVersion;
    }

    static int findRunStart(byte[] buffer, int pos) {
        // Walks left from the marker; index 0 is never examined, so a run that starts at the
        // file's first byte yields -1.
        for (int i = pos; i > 0; i--) {
            if (!isPrintable(buffer[i])) {
                return i + 1;
            }
        }
        return -1;
    }

    static int indexOfBytes(byte[] buffer, String data, int pos) {
        // The pattern is encoded with the platform default charset, and the search is a plain
        // byte-by-byte comparison that returns the first match at or after pos.
        byte[] textBytes = data.getBytes();
        for (int i = pos; i <= buffer.length - textBytes.length; i++) {
            boolean found = true;
            for (int j = 0; j < textBytes.length; j++) {
                if (buffer[i + j] != textBytes[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }

    static boolean isPrintable(byte b) {
        // Only space, '.', ',', ASCII digits and ASCII letters count, so a byte such as '-' or ':'
        // ends a run.
        return
                b == 0x20 ||//space
                        b == 0x2E ||//.
                        b == 0x2C ||//,
                        (b >= '0' && b <= '9') ||
                        (b >= 'A' && b <= 'Z') ||
                        (b >= 'a' && b <= 'z');
    }

    static int findRunEnd(byte[] buffer, int pos) {
        // Returns the index of the run's last printable byte, inclusive, not one past it.
        for (int i = pos; i < buffer.length; i = i + 1) {
            if (!isPrintable(buffer[i]))
                return i - 1;
        }
        return -1;
    }

    static byte[] readFile(File file) {
        // Allocates a buffer of the file's length and fills it with one read call; on an exception
        // it prints the stack trace and returns the buffer as it stands.
        byte[] arrFile = new byte[(int) file.length()];
        try {
            FileInputStream fin = new FileInputStream(file);
            fin.read(arrFile);
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrFile;
    }

    public boolean reboot(ProgressListener progressListener) {
        com.eldenia.logging.AppLog.debug("MODEM", "reboot");
        // With UNKNOWN neither boot command is sent, yet the wait below still runs when no socket
        // is held.
        if (_version == ModemType.OLD && !sendBytes("BOOT\n".getBytes())) {
            return false;
        }
        if (_version == ModemType.MCU) {
            // The result of this send is ignored; only the MCU BOOT send decides failure.
            sendBytes("jlroute mdmbt\n".getBytes());
            if (!sendBytes("MCU BOOT\n".getBytes())) {
                return false;
            }
        }
        // With no socket held, waits up to 60 s for the unit to send anything after restarting;
        // each pass reads for up to 1 s and then sleeps 500 ms.
        if (!isConnected()) {
            com.eldenia.logging.AppLog.debug("reboot", "Waiting radio reboot finish");
            byte[] arrAnswer = readLine(1000);
            int timeout = 60000;
            long lTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - lTime < timeout) {
                // Reports the elapsed share of the 60 s timeout on a 0 to 100 scale; for example,
                // 15000 ms elapsed gives 25.0.
                if (progressListener != null)
                    progressListener.onProgress((float) ((System.currentTimeMillis() - lTime) * 100. / timeout));
                // Any non-empty read ends the wait, even one without a line break.
                if (readLine(1000).length > 0) {
                    com.eldenia.logging.AppLog.debug("reboot", "read answerStr=" + new String(arrAnswer));
                    break;
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }
                }
            }
        }
        com.eldenia.logging.AppLog.debug("reboot", "reboot is over");
        // True even when the 60 s passed with no reply; false only when a boot command could not
        // be written.
        return true;
    }

    boolean sendAndCheckOk(String cmd) {
        // Makes a single readLine, so "@00\r\n" must be within the bytes gathered up to the first
        // chunk that holds a CR or LF.
        return sendAndExpect(cmd, 1000, "@00\r\n");
    }

    boolean sendAndExpect(String fCmd, int fTimeout, String fExpect) {
        boolean bOk = false;
        if (sendBytes((fCmd + "\n").getBytes())) {
            byte[] arrAnswer = readLine(fTimeout);
            String str = new String(arrAnswer);
            if (str.indexOf(fExpect) != -1)
                bOk = true;
        }
        return bOk;
    }

    String sendAndReadReply(String cmd) {
        // Gives an empty string when the send fails; otherwise up to seven reads of 1000 ms each.
        return !sendBytes((cmd + "\n").getBytes()) ? "" : readResponse(1000);
    }

    String readResponse(int timeout) {
        int i = 0;
        String answer = "";
        do {
            byte[] arrAnswer = readLine(timeout);
            String answerStr = new String(arrAnswer);
            answer += answerStr;
            // The counter is checked after each read is appended, so at most seven reads happen,
            // the seventh seeing i == 6; with a timeout of 200 that bounds the wait near 1.4 s
            // plus sleeps.
            if (i > 5) {
                break;
            }
            i++;
            // A line with an @00, @01 or @02 status ends the response, and the text read before it
            // stays in the answer.
            if (answerStr.indexOf("@00\r\n") != -1) {
                break;
            }
            if (answerStr.indexOf("@01\r\n") != -1) {
                break;
            }
            if (answerStr.indexOf("@02\r\n") != -1) {
                break;
            }
        }
        while (true);
        return answer;
    }

    void pause(int ms) {
        try {
            // An interruption is swallowed, so the pause can end early and the thread's interrupt
            // flag is not restored.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public boolean switchToCommandMode() {
        boolean isInCommandMode = true;
        String answerMCU, answerStr;
        com.eldenia.logging.AppLog.debug("MODEM", "switchToCommandMode: started");
        // Reset first, so a failed detection never leaves an earlier type in place.
        _version = ModemType.UNKNOWN;
        // Up to three rounds; each round tries the MCU escape "####" before the older "+++"
        // escape.
        for (int i = 0; i < 3; i++) {

            if (!sendBytes("mcu cli off\nmcu cli off\n".getBytes())) {
                isInCommandMode = false;
                break;
            }
            // drain() clears the replies to the CLI-off lines, so readResponse sees only the
            // answer to the escape.
            drain();
            pause(100);
            if (!sendBytes("####".getBytes())) {
                isInCommandMode = false;
                break;
            }
            answerMCU = readResponse(200);
            com.eldenia.logging.AppLog.debug("MODEM", "switchToCommandMode: answerMCU=" + answerMCU);
            // @00 means the unit answered the MCU escape.
            if (answerMCU.indexOf("@00\r\n") != -1) {
                _version = ModemType.MCU;
                break;
            }
            if (!sendBytes("DATAMODE\nDATAMODE\n".getBytes())) {
                isInCommandMode = false;
                break;
            }
            drain();
            pause(100);
            if (!sendBytes("+++".getBytes())) {
                isInCommandMode = false;
                break;
            }

            answerStr = readResponse(500);
            com.eldenia.logging.AppLog.debug("MODEM", "switchToCommandMode: answerOld=" + answerStr);
            if (answerStr.indexOf("@00\r\n") != -1) {
                _version = ModemType.OLD;
                break;//надо дойти до этого места для определения режима
            }
        }

        com.eldenia.logging.AppLog.debug("MODEM", "switchToCommandMode: _version=" + _version);
        // A failed send breaks out with _version still UNKNOWN, so the method returns false; true
        // comes only with a detected type.
        if (_version == ModemType.UNKNOWN)
            return false;

        com.eldenia.logging.AppLog.debug("MODEM", "switchToCommandMode: isInCommandMode=" + isInCommandMode);
        return isInCommandMode;
    }

    public String getInfo() {
        if (_version == ModemType.OLD) {
            return sendAndReadReply("INFO");
        } else if (_version == ModemType.MCU) {
            // For MCU, the result is the JLINFO and JLBT replies joined with no separator.
            String strJLINFO = sendAndReadReply("JLINFO");
            String strMdmBt = sendAndReadReply("JLBT");
            return strJLINFO + strMdmBt;
        }
        return "";
    }

    public boolean switchMcuToCurrentRoute() {
        if (_version == ModemType.MCU) {
            String strCurRoute = sendAndReadReply("JLDEV CURPORT");
            com.eldenia.logging.AppLog.debug("MODEM", "switchMCUToCurrentRoute. strCurRoute=" + strCurRoute);
            // Tested in the order USB, SER, BT, so the first substring found wins; the result of
            // sendAndCheckOk is ignored.
            if (strCurRoute.indexOf("USB") != -1) {
                sendAndCheckOk("JLROUTE MDMUSB");
                com.eldenia.logging.AppLog.debug("MODEM", "switchMCUToCurrentRoute JLROUTE MDMUSB");
            } else if (strCurRoute.indexOf("SER") != -1) {
                sendAndCheckOk("JLROUTE MDMSER");
                com.eldenia.logging.AppLog.debug("MODEM", "switchMCUToCurrentRoute JLROUTE MDMSER");
            } else if (strCurRoute.indexOf("BT") != -1) {
                sendAndCheckOk("JLROUTE MDMBT");
                com.eldenia.logging.AppLog.debug("MODEM", "switchMCUToCurrentRoute JLROUTE MDMBT");
            } else {
                // Also reached when the query could not be sent, since the reply is then empty.
                com.eldenia.logging.AppLog.debug("MODEM", "switchMCUToCurrentRoute. Wrong Route!");
                return false;
            }
        }
        // Types other than MCU return true without sending anything.
        return true;
    }

    public boolean switchToLmrCommandMode() {
        boolean b = false;
        String answerStr;
        if (_version == ModemType.MCU) {
            // Send results in this method are ignored; only an @00 reply to "+++" decides the
            // result.
            sendBytes("MCU CLI OFF\nMCU CLI OFF\n".getBytes());
            pause(100);
        }
        sendBytes("DATAMODE\nDATAMODE\n".getBytes());
        drain();
        pause(100);
        sendBytes("+++".getBytes());

        answerStr = readResponse(500);
        com.eldenia.logging.AppLog.debug("MODEM", "switchMCUToLMRCommandMode: answerOld=" + answerStr);
        if (answerStr.indexOf("@00\r\n") != -1)
            b = true;

        return b;
    }

    public boolean leaveMcuCommandMode() {
        boolean isInCommandMode = false;
        String answerMCU;
        // Repeats the MCU escape from switchToCommandMode up to three times; other types return
        // false with nothing sent.
        if (_version == ModemType.MCU) {
            for (int i = 0; i < 3; i++) {

                if (!sendBytes("mcu cli off\nmcu cli off\n".getBytes())) {
                    break;
                }
                drain();
                pause(100);
                if (!sendBytes("####".getBytes())) {
                    break;
                }
                answerMCU = readResponse(200);
                com.eldenia.logging.AppLog.debug("MODEM", "switchToCommandMode: answerMCU=" + answerMCU);
                if (answerMCU != null && answerMCU.indexOf("@00\r\n") != -1) {
                    isInCommandMode = true;
                    break;
                }
            }
            // Runs after every outcome: it clears input for 200 ms and then waits 200 ms more.
            drain();
            pause(200);

        }
        return isInCommandMode;
    }

    public boolean startLoadFirmware() {
        boolean b = false;
        if (_version == ModemType.OLD) {
            // For OLD, only the send is checked; no reply is read.
            if (!sendBytes("xmod image\n".getBytes())) {
                return false;
            }
            b = true;
        } else if (_version == ModemType.MCU) {
            // For MCU, the reply is read and logged, but true is returned whatever it says.
            String answer = sendAndReadReply("xmod image");
            com.eldenia.logging.AppLog.debug("MODEM", "startLoadFirmware answer=" + answer);
            b = true;
        }
        return b;
    }

    /**
     * Sends the file once startLoadFirmware has begun the load. Mode 0 (UART) writes its bytes as
     * they are. 2 XMODEM, 4 XMODEM-CRC, 6 XMODEM-1K, 8 YMODEM and 10 YMODEM-G wait for the
     * receiver's start, send the blocks and EOT, and return true only when the last ACK came.
     * YMODEM adds header block 0 (name, size) and an empty block 0; YMODEM-G waits for no ACK
     * after a data block.
     */
    public boolean sendFirmware(File file, int mode) {
        byte[] arrFile = readFile(file);
        if (mode == 0)
            return sendBytes(arrFile);
        // Modes 6 and up use 1024-byte blocks; only mode 2 uses the 1-byte sum, and every other
        // mode uses CRC-16.
        int size = mode >= 6 ? 1024 : 128;
        boolean crc = mode != 2;
        boolean b = false;
        // Up to ten one-second reads watching for NAK, 'C' or 'G'; a 'C' or 'G' alone does not end
        // readUntil early, so such a read lasts the full second.
        for (int i = 0; i < 10 && !b; i++)
            b = new String(readUntil(1000, ReadTerminator.NAK)).matches("(?s).*[\u0015CG].*");
        // Block 0 holds the name, a zero byte, the length in decimal and a zero byte, padded with
        // zeros or cut to 128 bytes.
        if (b && mode >= 8)
            b = sendUntilAck(block(0, Arrays.copyOf((file.getName() + "\0" + arrFile.length + "\0").getBytes(), 128), crc));
        for (int pos = 0; b && pos < arrFile.length; pos += size) {
            // copyOfRange pads past the file end with zeros, which are then overwritten with 0x1A;
            // for example, a 300-byte file in 128-byte blocks sends blocks 1, 2 and 3, the last
            // holding 44 file bytes and 84 bytes of 0x1A.
            byte[] data = Arrays.copyOfRange(arrFile, pos, pos + size);
            if (pos + size > arrFile.length)
                Arrays.fill(data, arrFile.length - pos, size, (byte) 0x1A);
            byte[] arrBlock = block(pos / size + 1, data, crc);
            b = mode == 10 ? sendBytes(arrBlock) : sendUntilAck(arrBlock);
        }
        // EOT (0x04) is retried like a block until it is ACKed.
        b = b && sendUntilAck(new byte[]{0x04});
        if (b && mode >= 8)
            b = sendUntilAck(block(0, new byte[128], crc));
        drain();
        return b;
    }

    /**
     * Sends the chunk until the last ACK or NAK that comes back is an ACK. A NAK or silence sends
     * it again, 10 times at most.
     */
    boolean sendUntilAck(byte[] chunk) {
        for (int i = 0; i < 10; i++) {
            if (!sendBytes(chunk))
                return false;
            String answer = new String(readUntil(1000, ReadTerminator.NAK));
            // lastIndexOf gives -1 for a missing byte, so an ACK with no NAK after it wins, while
            // silence or a NAK alone leads to a retry.
            if (answer.lastIndexOf(0x06) > answer.lastIndexOf(0x15))
                return true;
        }
        return false;
    }

    /**
     * SOH for 128 data bytes or STX for 1024, the block number mod 256 and its complement, the
     * data, then a 1-byte sum or a CRC-16 (poly 0x1021, init 0) high byte first.
     */
    static byte[] block(int num, byte[] data, boolean crc) {
        byte[] arrBlock = new byte[data.length + (crc ? 5 : 4)];
        arrBlock[0] = (byte) (data.length == 1024 ? 0x02 : 0x01);
        arrBlock[1] = (byte) num;
        // For example, num 1 gives 0x01 and 0xFE, and num 256 wraps to 0x00 and 0xFF.
        arrBlock[2] = (byte) ~num;
        System.arraycopy(data, 0, arrBlock, 3, data.length);
        int check = 0;
        for (byte d : data) {
            if (!crc) {
                // Adds signed bytes, but only the low byte is written, so the sign makes no
                // difference: 0x80 and 0x01 sum to -127, which is written as 0x81.
                check += d;
                continue;
            }
            // Each data byte enters the high half, then eight shifts apply the polynomial; bits
            // above 16 build up in the int but never reach the two bytes written.
            check ^= (d & 0xFF) << 8;
            for (int i = 0; i < 8; i++)
                check = (check & 0x8000) != 0 ? (check << 1) ^ 0x1021 : check << 1;
        }
        if (crc)
            arrBlock[arrBlock.length - 2] = (byte) (check >> 8);
        // Holds the CRC's low byte, or the whole sum byte in checksum mode.
        arrBlock[arrBlock.length - 1] = (byte) check;
        return arrBlock;
    }
}
