/*
 * Stand-in radio modem behind the stand-in FT_Device: the device itself can't be had here. Each
 * write is one chunk, answered at once by queueing bytes for read. It answers the commands that
 * RadioModem sends, as an MCU or an OLD modem (system property standin.modem, MCU by default),
 * and takes a firmware load by UART, XMODEM or YMODEM, printing the size and CRC32 it received.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

class StandinModem {
    static final byte ACK = 0x06, NAK = 0x15, EOT = 0x04;
    private final boolean old = "OLD".equals(System.getProperty("standin.modem"));
    private final ByteArrayOutputStream queue = new ByteArrayOutputStream();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stand-in modem");
        thread.setDaemon(true);
        return thread;
    });
    private ByteArrayOutputStream image; // set while a load runs
    private ScheduledFuture<?> naks;
    private boolean waiting; // a load that has had no data yet
    private boolean blocks;
    private long size; // from a YMODEM header, -1 without one
    private int expected; // the next block number

    synchronized int available() {
        return queue.size();
    }

    synchronized int read(byte[] data, int length) {
        byte[] all = queue.toByteArray();
        int n = Math.min(length, all.length);
        System.arraycopy(all, 0, data, 0, n);
        queue.reset();
        queue.write(all, n, all.length - n);
        return n;
    }

    synchronized void write(byte[] data, int length) {
        byte[] chunk = Arrays.copyOf(data, length);
        String text = new String(chunk, StandardCharsets.ISO_8859_1);
        if (image != null)
            load(chunk);
        else if (text.equals("####") && !old || text.equals("+++"))
            answer("@00\r\n");
        else
            for (String line : text.split("\n"))
                command(line.trim());
    }

    void close() {
        clock.shutdownNow();
    }

    private synchronized void answer(String text) {
        queue.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void command(String line) {
        if (line.equals("INFO") && old || line.equals("JLINFO") || line.equals("JLBT"))
            answer(line + ": stand-in " + (old ? "OLD" : "MCU") + " radio modem\r\n@00\r\n");
        else if (line.equals("JLDEV CURPORT"))
            answer("USB\r\n@00\r\n");
        else if (line.startsWith("JLROUTE ") || line.startsWith("jlroute "))
            answer("@00\r\n");
        else if (line.equals("xmod image")) {
            if (!old)
                answer("@00\r\n");
            image = new ByteArrayOutputStream();
            waiting = true;
            blocks = false;
            size = -1;
            expected = 1;
            naks = clock.scheduleAtFixedRate(() -> {
                synchronized (this) {
                    if (waiting)
                        queue.write(NAK);
                }
            }, 1, 1, TimeUnit.SECONDS);
        } else if (line.equals("BOOT") || line.equals("MCU BOOT"))
            clock.schedule(() -> answer("stand-in modem: booted\r\n"), 3, TimeUnit.SECONDS);
    }

    private void load(byte[] chunk) {
        waiting = false;
        naks.cancel(false);
        int n = chunk[0] == 0x01 ? 128 : chunk[0] == 0x02 ? 1024 : 0;
        if (chunk.length == 1 && chunk[0] == EOT) {
            queue.write(ACK);
            if (size < 0) {
                finish();
            } else {
                queue.write('C'); // YMODEM: the next header, which is empty at the batch's end
                expected = 1;
            }
        } else if (n > 0 && (chunk.length == n + 4 || chunk.length == n + 5)) {
            block(chunk, n);
        } else {
            image.writeBytes(chunk); // UART: the chunk is the image
            finish();
        }
    }

    private void block(byte[] chunk, int n) {
        int number = chunk[1] & 0xFF;
        byte[] data = Arrays.copyOfRange(chunk, 3, 3 + n);
        if ((chunk[2] & 0xFF) != 255 - number || !checked(data, chunk)) {
            queue.write(NAK);
        } else if (number == 0 && expected == 1) {
            queue.write(ACK);
            if (data[0] == 0) {
                finish();
            } else {
                size = Long.parseLong(new String(data, StandardCharsets.ISO_8859_1).split("\0")[1]);
                queue.write('C');
            }
        } else if (number == (expected & 0xFF)) {
            image.writeBytes(data);
            blocks = true;
            expected++;
            queue.write(ACK);
        } else {
            queue.write(NAK);
        }
    }

    /** A 1-byte sum after 128 or 1024 data bytes, or a CRC-16 (0x1021, high byte first). */
    private static boolean checked(byte[] data, byte[] chunk) {
        int sum = 0, crc = 0;
        for (byte b : data) {
            sum += b;
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x8000) == 0 ? crc << 1 & 0xFFFF : (crc << 1 ^ 0x1021) & 0xFFFF;
        }
        int last = chunk[chunk.length - 1] & 0xFF;
        if (chunk.length == data.length + 4)
            return last == (sum & 0xFF);
        return last == (crc & 0xFF) && (chunk[chunk.length - 2] & 0xFF) == crc >> 8;
    }

    private void finish() {
        byte[] got = image.toByteArray();
        int n = size >= 0 ? (int) Math.min(size, got.length) : got.length;
        while (size < 0 && blocks && n > 0 && got[n - 1] == 0x1A)
            n--; // XMODEM padding
        CRC32 crc = new CRC32();
        crc.update(got, 0, n);
        System.out.printf("stand-in modem: received %d bytes, CRC32 %08x%n", n, crc.getValue());
        image = null;
    }
}
