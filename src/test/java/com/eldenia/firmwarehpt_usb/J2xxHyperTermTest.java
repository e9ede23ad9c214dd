/*
 * Drives the activity under Robolectric through Launch. One test enters file names in the file
 * dialog and checks the toasts and status text. The other runs a UART flash and checks that the
 * modem printed the image's size and CRC32 and that the status ended on "Firmware OK". Helpers
 * build the image, format the expected line and capture System.out.
 */
package com.eldenia.firmwarehpt_usb;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class J2xxHyperTermTest
	{
		/** A firmware image of n bytes with a version text in it, its size no whole number of blocks. */
		static byte[] firmware(int n) throws Exception
		{
			byte[] data = new byte[n];
			for (int i = 0; i < n; i++)
				data[i] = (byte) (i * 7 + i / 256);
			// The NUL bytes around the version text mark where it starts and ends.
			byte[] text = "\0XR Real Time Version 2.1\0".getBytes("ISO-8859-1");
			System.arraycopy(text, 0, data, 100, text.length);
			return data;
		}

		/** What the stand-in modem prints when it has received data. */
		static String received(byte[] data)
		{
			CRC32 crc = new CRC32();
			crc.update(data);
			// Must match the modem's printf in finish exactly, including the lower-case,
			// zero-padded eight-digit CRC.
			return String.format("stand-in modem: received %d bytes, CRC32 %08x", data.length, crc.getValue());
		}

		interface Job
			{
				void run() throws Exception;
			}

		/** What the job prints to System.out. */
		static String printed(Job job) throws Exception
		{
			PrintStream stdout = System.out;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Autoflush makes each println reach the buffer before the job returns.
			System.setOut(new PrintStream(out, true));
			try
			{
				job.run();
			}
			finally
			{
				// Restored in finally so a failing job does not leave System.out captured.
				System.setOut(stdout);
			}
			return out.toString();
		}

		@Test
		public void fileDialog() throws Exception
		{
			J2xxHyperTerm term = Launch.start();
			// An empty name leaves the dialog open and shows a toast.
			assertTrue(Launch.choose(term, "").isShowing());
			assertEquals("Please input file name.", ShadowToast.getTextOfLatestToast());
			assertTrue(Launch.choose(term, "a b.bin").isShowing());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A file name can't contain space"));
			// A valid name for a missing file closes the dialog, and the handler then toasts the
			// path.
			assertFalse(Launch.choose(term, "missing.bin").isShowing());
			assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/fw/missing.bin is missing."));
			Files.write(Launch.fwFile("fw.bin").toPath(), firmware(3000));
			Launch.choose(term, "fw.bin");
			assertEquals("fw.bin\nReal Time Ver. 2.1\0 for \nXR", term.status.getText().toString());
		}

		@Test
		public void uartFlashFromSendToFirmwareOk() throws Exception
		{
			byte[] data = firmware(3000);
			Files.write(Launch.fwFile("fw.bin").toPath(), data);
			J2xxHyperTerm term = Launch.start();
			Launch.choose(term, "fw.bin");
			// Item 0 with printing off; flash returns once Send is enabled again.
			String out = printed(() -> Launch.flash(term, 0, false));
			assertTrue(out, out.contains(received(data)));
			assertEquals("Firmware OK", term.status.getText().toString());
			assertTrue(term.time.getText().toString().endsWith(" s"));
			// A transfer that ends before its timer thread runs still stops the timer.
			ProgressTimer timer = new ProgressTimer(term, term.handler);
			term.running = false;
			timer.start();
			timer.join(2000);
			assertFalse(timer.isAlive());
		}
	}
