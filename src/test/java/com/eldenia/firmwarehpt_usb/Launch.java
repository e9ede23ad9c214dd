package com.eldenia.firmwarehpt_usb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's start here: runs J2xxHyperTerm under Robolectric on the stand-in USB modem and prints
 * its screen. With -Dfirmware=PATH -Dmode=ITEM it picks the file in the File dialog, presses Send,
 * picks the transfer mode item and prints each change of the screen until the flash ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
	{
		@Test
		public void run() throws Exception
		{
			J2xxHyperTerm term = start();
			print(term);
			String firmware = System.getProperty("firmware");
			if (firmware == null)
				return;
			File file = new File(firmware);
			Files.copy(file.toPath(), fwFile(file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			choose(term, file.getName());
			print(term);
			flash(term, Integer.parseInt(System.getProperty("mode", "0")), true);
		}

		static J2xxHyperTerm start()
		{
			return Robolectric.buildActivity(J2xxHyperTerm.class).setup().get();
		}

		static File fwFile(String name)
		{
			File folder = new File(Environment.getExternalStorageDirectory(), "fw");
			folder.mkdirs();
			return new File(folder, name);
		}

		/** Enters the name in the File dialog and presses its OK button. */
		static Dialog choose(J2xxHyperTerm term, String name)
		{
			term.findViewById(R.id.file).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.createFileName)).setText(name);
			dialog.findViewById(R.id.ok).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			return dialog;
		}

		/** Presses Send, picks the transfer mode item and waits until Send is on again. */
		static void flash(J2xxHyperTerm term, int item, boolean print) throws InterruptedException
		{
			term.send.performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			String shown = "";
			while (!term.send.isEnabled())
			{
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				String now = term.status.getText() + " | " + term.time.getText();
				if (print && !now.equals(shown))
					print(term);
				shown = now;
			}
		}

		static void print(J2xxHyperTerm term)
		{
			System.out.println("[" + term.status.getText() + "] [" + term.time.getText() + "]");
		}
	}
