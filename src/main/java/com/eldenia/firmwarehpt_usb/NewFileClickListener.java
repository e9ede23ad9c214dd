/*
 * Checks a file name typed into a dialog and, if it is accepted, posts the full path to a handler.
 * An empty name or a name with a forbidden character only shows a toast and leaves the dialog
 * open. An accepted name is joined to the folder path, sent as message code 5, and the dialog is
 * dismissed.
 */
package com.eldenia.firmwarehpt_usb;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

class NewFileClickListener implements View.OnClickListener
	{
		final J2xxHyperTerm term;
		final Dialog dialog;
		Handler handler;
		EditText fileNameInput;
		String folderPath;

		public NewFileClickListener(J2xxHyperTerm term, Dialog dialog,
				Handler h, String folder)
		{
			this.term = term;
			this.dialog = dialog;
			this.handler = h;
			this.folderPath = folder;
		}
		
		@Override
		public void onClick(View view)
		{
			// The input view is looked up on every click, not cached in the constructor.
			this.fileNameInput = this.dialog
					.findViewById(R.id.createFileName);
			String inputText = this.fileNameInput.getText().toString();
			if (inputText.length() == 0)
				this.term.showToast("Please input file name.", Toast.LENGTH_SHORT);
			else
			{
				// The regex rejects whitespace and : ? / " < > | *, and backslash is tested
				// separately; "my file.bin" fails on the space.
				if (inputText.matches(".*[:?\\s/\"<>|\\*]+.*")||inputText.contains("\\"))
				{
					this.term.showToast("A file name can't contain space or any of \n"+
								"the following characters: \\ / : * ? \" < > ", Toast.LENGTH_SHORT);
					return;
				}
				else
				{
					inputText = this.folderPath + File.separator + inputText;
					this.handler.sendMessage(this.handler.obtainMessage(5, inputText));
				}
				// This is reached only on the accepted path, because rejected names return or skip
				// it.
				this.dialog.dismiss();
			}
		}
	}
