/*
 * Exercises RadioModem over the FT_Device that the activity opens. The system property
 * standin.modem chooses whether the device answers as MCU, as OLD or, with NONE, is not found at
 * all. Covers firmware version parsing, the link as a DataListener sees it, command mode, routing,
 * starting a load, reboot timing, and block-mode sends.
 */
package com.eldenia.firmwarehpt_usb;

import static org.junit.Assert.*;

import com.eldenia.modem.DataListener;
import com.eldenia.modem.RadioModem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The modem library as the app joins it: over the stand-in FT_Device that J2xxHyperTerm opens. */
@RunWith(RobolectricTestRunner.class)
public class RadioModemTest
	{
		@After
		public void standinMcu()
		{
			// Cleared after each test so the next one gets the default MCU kind.
			System.clearProperty("standin.modem");
		}

		static RadioModem modem(String kind)
		{
			// Must be set before Launch.start, because the device reads the property when it is
			// created and createDeviceInfoList reads it when counting devices.
			System.setProperty("standin.modem", kind);
			return Launch.start().modem;
		}

		static RadioModem mcu()
		{
			RadioModem modem = modem("MCU");
			// Later commands need command mode, so each MCU test starts here.
			assertTrue(modem.switchToCommandMode());
			return modem;
		}

		static String version(String text) throws Exception
		{
			File file = File.createTempFile("firmware", ".bin");
			Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
			return RadioModem.readFirmwareVersion(file);
		}

		@Test
		public void readFirmwareVersion() throws Exception
		{
			// Two version texts give both device names, joined by ", " after the first version.
			assertEquals("Real Time Ver. 2.1\0 for \nXR, YR",
					version("#\0XR Real Time Version 2.1\0\377YR Real Time Version 3.0\0"));
			assertEquals("Firmware 5.0\0 for \nJRADIO", version("#\0JRADIO Firmware 5.0\0"));
			// A file without a recognised version yields an empty string.
			assertEquals("", version("#\0no version here\0"));
		}

		/** Everything the modem's link sends and reads from now on, in order. */
		static ByteArrayOutputStream watch(RadioModem modem)
		{
			ByteArrayOutputStream seen = new ByteArrayOutputStream();
			// The listener sees bytes both sent and read; onDataRange copies only the given range.
			modem.setDataListener(new DataListener()
				{
					public void onDataRange(byte[] data, int offset, int length)
					{
						seen.write(data, offset, length);
					}

					public void onData(byte[] data)
					{
						seen.writeBytes(data);
					}
				});
			return seen;
		}

		@Test
		public void linkSendsReadsShowsBothWaysAndStopsAfterDisconnect()
		{
			RadioModem modem = modem("MCU");
			ByteArrayOutputStream seen = watch(modem);
			assertTrue(modem.sendBytes("+++".getBytes()));
			assertEquals("@00\r\n", new String(modem.readLine(1000)));
			assertEquals("+++@00\r\n", seen.toString());
			modem.disconnect();
			// After disconnect nothing is sent and readLine returns an empty array after 200 ms,
			// and seen stays unchanged.
			assertFalse(modem.sendBytes("+++".getBytes()));
			assertEquals(0, modem.readLine(200).length);
			assertEquals("+++@00\r\n", seen.toString());
			// A stream that reads fewer bytes than it has available loses none of them.
			modem.open(new ByteArrayInputStream("@00\r\n".getBytes())
				{
					@Override
					public int read(byte[] b)
					{
						return read(b, 0, Math.min(3, b.length));
					}
				}, new ByteArrayOutputStream(), true);
			assertEquals("@00\r\n", new String(modem.readLine(1000)));
		}

		@Test
		public void commandModeAndInfoOnMcuAndOldButNotWithoutDevice()
		{
			RadioModem modem = mcu();
			String info = modem.getInfo();
			// An MCU answers JLINFO and JLBT, and an OLD modem answers INFO.
			assertTrue(info, info.contains("JLINFO: stand-in MCU") && info.contains("JLBT: "));
			modem = modem("OLD");
			assertTrue(modem.switchToCommandMode());
			assertTrue(modem.getInfo().startsWith("INFO: stand-in OLD"));
			// With NONE no device is found, so command mode cannot be reached.
			assertFalse(modem("NONE").switchToCommandMode());
		}

		@Test
		public void routeFollowsTheCurrentPort()
		{
			RadioModem modem = mcu();
			ByteArrayOutputStream seen = watch(modem);
			assertTrue(modem.switchMcuToCurrentRoute());
			// The port query is answered "USB" first, then the route command follows with MDMUSB.
			assertEquals("JLDEV CURPORT\nUSB\r\n@00\r\nJLROUTE MDMUSB\n@00\r\n", seen.toString());
		}

		@Test
		public void lmrCommandMode()
		{
			assertTrue(mcu().switchToLmrCommandMode());
		}

		@Test
		public void leaveMcuCommandMode()
		{
			assertTrue(mcu().leaveMcuCommandMode());
			// An OLD modem cannot leave MCU command mode.
			assertFalse(modem("OLD").leaveMcuCommandMode());
		}

		@Test
		public void startLoadFirmwareMakesTheModemAskForData()
		{
			RadioModem modem = mcu();
			assertTrue(modem.startLoadFirmware());
			// Once the load starts, the modem writes 0x15 every second until data arrives, so a
			// 1.5 s read sees the first one.
			assertArrayEquals(new byte[] { 0x15 }, modem.readLine(1500));
		}

		@Test
		public void rebootReportsProgressAndReturnsOnceTheModemSpeaks()
		{
			RadioModem modem = mcu();
			List<Float> progress = new ArrayList<>();
			long start = System.currentTimeMillis();
			assertTrue(modem.reboot(progress::add));
			long took = System.currentTimeMillis() - start;
			// The modem answers a boot command after 3 s, so the call must take at least that long
			// but end well before 6 s.
			assertTrue(took + " ms", took >= 3000 && took < 6000);
			// At least two rising values come before the modem speaks, all below 100.
			assertTrue(progress.size() >= 2 && progress.get(0) < progress.get(1) && progress.get(1) < 100);
		}

		@Test
		public void everyBlockModeDeliversTheImage() throws Exception
		{
			byte[] data = J2xxHyperTermTest.firmware(3000);
			File file = File.createTempFile("firmware", ".bin");
			Files.write(file.toPath(), data);
			RadioModem modem = mcu();
			// Covers modes 2, 4, 6, 8 and 10, restarting the load before each, since finish ends
			// the previous one.
			for (int mode = 2; mode <= 10; mode += 2)
			{
				final int m = mode;
				assertTrue(modem.startLoadFirmware());
				String out = J2xxHyperTermTest.printed(() -> assertTrue(modem.sendFirmware(file, m)));
				// At 3000 bytes the image is no whole number of 128- or 1024-byte blocks, so the
				// printed size shows the trailing padding was dropped.
				assertTrue(mode + ": " + out, out.contains(J2xxHyperTermTest.received(data)));
			}
		}

		@Test
		public void blockModeFailsWhenNoReceiverAsksForData() throws Exception
		{
			File file = File.createTempFile("firmware", ".bin");
			Files.write(file.toPath(), J2xxHyperTermTest.firmware(300));
			// No load was started, so nothing asks for data and mode 4 must give up.
			assertFalse(mcu().sendFirmware(file, 4));
		}
	}
