package com.eldenia.firmwarehpt_usb;

import android.app.AlertDialog;

/**
 * Lists the transfer modes; the chosen item starts the firmware load through TransferModeListener.
 */
class TransferModeDialog
	{
		final J2xxHyperTerm term;

		TransferModeDialog(J2xxHyperTerm term)
		{
			this.term = term;
		}

		void show()
		{
			new AlertDialog.Builder(this.term).setTitle(R.string.transfer_mode)
					.setItems(R.array.transfer_modes, new TransferModeListener(this)).show();
		}
	}
