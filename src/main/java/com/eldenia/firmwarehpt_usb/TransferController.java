package com.eldenia.firmwarehpt_usb;

import com.eldenia.modem.RadioModem;

/**
 * Runs the chosen mode on a new thread per start(); mode 6 is the firmware load. Each flash stage
 * is reported to term's handler as message 19, arg1 being FlashStage.ordinal().
 */
class TransferController
	{
		final J2xxHyperTerm term;
		int mode;

		TransferController(J2xxHyperTerm term)
		{
			this.term = term;
		}

		/** Turns the Send button on or off, so no second transfer starts while one runs. */
		void setEnabled(boolean enabled)
		{
			this.term.send.setEnabled(enabled);
		}

		void setMode(int mode)
		{
			this.mode = mode;
		}

		void start()
		{
			final int mode = this.mode;
			new Thread(() -> {
				try
				{
					if (mode == 6)
						flash();
				}
				finally
				{
					this.term.runOnUiThread(() -> setEnabled(true));
				}
			}).start();
		}

		void report(FlashStage stage, Object detail)
		{
			this.term.handler.obtainMessage(19, stage.ordinal(), 0, detail).sendToTarget();
		}

		void flash()
		{
			RadioModem modem = this.term.modem;
			report(FlashStage.ASK_DEVICE_INFO, null);
			if (!modem.switchToCommandMode())
			{
				report(FlashStage.NONE, "modem does not answer");
				return;
			}
			report(FlashStage.ASK_DEVICE_INFO, modem.getInfo());
			modem.switchMcuToCurrentRoute();

			modem.switchToLmrCommandMode();
			if (!modem.startLoadFirmware())
			{
				report(FlashStage.NONE, null);
				return;
			}
			report(FlashStage.FIRMWARE_LOAD, null);
			new ProgressTimer(this.term, this.term.handler).start();
			boolean sent = modem.sendFirmware(this.term.firmware,
					this.term.uartMode ? 0 : this.term.tempTransferMode);
			this.term.running = false;
			if (!sent)
			{
				report(FlashStage.NONE, "load failed");
				return;
			}

			modem.reboot(p -> report(FlashStage.REBOOT, (int) p + "%"));
			report(FlashStage.FIRMWARE_OK, null);
		}
	}
