/*
 * Sets up the main screen, opens the first USB serial device through D2xxManager and gives
 * RadioModem a pair of streams over it. The File button leads to a name dialog and Send leads to
 * the transfer-mode list. The main-looper handler is where worker code posts its results, so views
 * change only on the UI thread. Fields such as firmware, uartMode, tempTransferMode and running
 * are read by TransferController on its own thread.
 */
package com.eldenia.firmwarehpt_usb;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.eldenia.modem.RadioModem;
import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The start: asks the modem behind the first USB serial device for its info, loads the chosen
 * firmware file into it and reboots it.
 */
public class J2xxHyperTerm extends Activity
	{
		long startTime, endTime;
		/**
		 * Cleared by the flash thread once sendFirmware returns and read by another thread, hence
		 * volatile; the test shows that a ProgressTimer started while it is false ends at once.
		 */
		volatile boolean running;
		/**
		 * When true, flash sends with transfer mode 0 and ignores tempTransferMode.
		 */
		boolean uartMode;
		int tempTransferMode;
		TransferController transferController;
		RadioModem modem = new RadioModem();
		/**
		 * Stays null until a message 5 names an existing file, and Send refuses to open the mode
		 * list while it is null.
		 */
		File firmware;
		TextView status, time;
		Button send;

		final Handler handler = new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (msg.what == 5)
					{
						// For message 5, msg.obj carries the path string that the file dialog
						// built under the fw folder.
						File file = new File((String) msg.obj);
						if (file.exists())
						{
							firmware = file;
							// The test expects, for example, "fw.bin\nReal Time Ver. 2.1\0 for
							// \nXR" here.
							status.setText(file.getName() + "\n" + RadioModem.readFirmwareVersion(file));
						}
						else
							showToast(file.getPath() + " is missing.", Toast.LENGTH_SHORT);
					}
					else if (msg.what == 17)
						showTime(System.currentTimeMillis() - startTime);
					else if (msg.what == 18)
						showTime(endTime - startTime);
					else if (msg.what == 19)
					{
						// arg1 is a FlashStage ordinal, so the flash_stages array must list its
						// texts in the enum's order.
						String stage = getResources().getStringArray(R.array.flash_stages)[msg.arg1];
						// With a detail, such as "modem does not answer" or a reboot percentage,
						// the detail goes on a second line.
						status.setText(msg.obj == null ? stage : stage + "\n" + msg.obj);
					}
				}
			};

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);
			status = findViewById(R.id.status);
			time = findViewById(R.id.time);
			send = findViewById(R.id.send);
			findViewById(R.id.file).setOnClickListener(view -> {
				Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.new_file);
				dialog.findViewById(R.id.ok).setOnClickListener(new NewFileClickListener(this, dialog,
						handler, Environment.getExternalStorageDirectory() + "/fw"));
				dialog.show();
			});
			send.setOnClickListener(view -> {
				if (firmware == null)
					showToast("Please choose a firmware file first.", Toast.LENGTH_SHORT);
				else
					new TransferModeDialog(this).show();
			});
			transferController = new TransferController(this);
			D2xxManager manager = D2xxManager.getInstance(this);
			// A count of zero returns before the modem is opened, yet onDestroy still calls
			// disconnect.
			if (manager.createDeviceInfoList(this) == 0)
			{
				status.setText("No USB device found.");
				return;
			}
			FT_Device device = manager.openByIndex(this, 0);
			// The inherited read(byte[], int, int) calls read() byte by byte, and a read that
			// yields anything but one byte is reported as -1.
			InputStream in = new InputStream()
				{
					@Override
					public int available()
					{
						return device.getQueueStatus();
					}

					@Override
					public int read(byte[] b)
					{
						return device.read(b, b.length);
					}

					@Override
					public int read()
					{
						byte[] b = new byte[1];
						// Masking maps the byte to 0..255, so a 0xFF byte is not mistaken for -1.
						return read(b) == 1 ? b[0] & 0xFF : -1;
					}

					@Override
					public void close()
					{
						device.close();
					}
				};
			// The inherited write(byte[], int, int) goes through write(int), one device write per
			// byte.
			OutputStream out = new OutputStream()
				{
					@Override
					public void write(byte[] b)
					{
						device.write(b, b.length);
					}

					@Override
					public void write(int b)
					{
						write(new byte[] { (byte) b });
					}

					@Override
					public void close()
					{
						device.close();
					}
				};
			modem.open(in, out, true);
			status.setText("USB modem found.");
		}

		@Override
		protected void onDestroy()
		{
			modem.disconnect();
			super.onDestroy();
		}

		void showToast(String text, int duration)
		{
			Toast.makeText(this, text, duration).show();
		}

		void showTime(long ms)
		{
			// For example, 1234 ms is shown as "1.2 s".
			time.setText(String.format("%.1f s", ms / 1000.0));
		}
	}
