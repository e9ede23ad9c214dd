/*
 * Turns a dialog choice index into transfer settings on the shared term object and then restarts
 * its transfer controller. Index 0 sets uartMode true with tempTransferMode 0. Indexes 1 to 5
 * clear uartMode and set tempTransferMode to twice the index. Any other index returns with nothing
 * changed.
 */
package com.eldenia.firmwarehpt_usb;

import android.content.DialogInterface;

class TransferModeListener implements DialogInterface.OnClickListener
	{
		final TransferModeDialog owner;
		
		TransferModeListener(TransferModeDialog owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Example: which = 3 gives uartMode false and tempTransferMode 6.
			if(0 == which)
			{
				this.owner.term.uartMode = true;
				this.owner.term.tempTransferMode = 0;
			}
			else if(1 == which)
			{
				this.owner.term.uartMode = false;
				this.owner.term.tempTransferMode = 2;
			}
			else if(2 == which)
			{
				this.owner.term.uartMode = false;
				this.owner.term.tempTransferMode = 4;
			}
			else if(3 == which)
			{
				this.owner.term.uartMode = false; 
				this.owner.term.tempTransferMode = 6;
			}
			else if(4 == which)
			{
				this.owner.term.uartMode = false;
				this.owner.term.tempTransferMode = 8;
			}
			else if(5 == which)
			{
				this.owner.term.uartMode = false;
				this.owner.term.tempTransferMode = 10;
			}
			else
			{
				return;
			}
			com.eldenia.logging.Logger.log("Trace", "sendbutton w1 tempTransferMode:"+this.owner.term.tempTransferMode+
					" UART:"+(this.owner.term.uartMode?"True":"False"));
			// Runs only after a valid index: the controller is disabled, set to mode 6, then
			// started, in that order.
			this.owner.term.transferController.setEnabled(false);
			this.owner.term.transferController.setMode(6);
			this.owner.term.transferController.start();

		}
	}
