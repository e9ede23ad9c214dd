/*
 * A background thread sends message 17 to the handler about every 100 ms while term.running stays
 * true. It records startTime and endTime on the shared term object.
 */
package com.eldenia.firmwarehpt_usb;

import android.os.Handler;

class ProgressTimer extends Thread
	{
		Handler handler;
		final J2xxHyperTerm term;

		ProgressTimer(J2xxHyperTerm term, Handler h)
		{
			this.term = term;
			this.handler = h;
			// running is set here, before start(), so clearing it before run() begins ends the loop.
			this.term.running = true;
		}

		@Override
		public void run()
		{
			this.term.startTime = System.currentTimeMillis();
			// An interrupt is only printed and does not end the loop; only clearing running ends
			// it.
			while (this.term.running)
			{
				try
				{
					Thread.sleep(100L);
				} 
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				this.handler.sendMessage(this.handler.obtainMessage(17));
			}
			// One more tick after the loop ends, and then endTime is written before message 18, so
			// a handler reading it sees the final time.
			this.handler.sendMessage(this.handler.obtainMessage(17));
			this.term.endTime = System.currentTimeMillis();
			this.handler.sendMessage(this.handler.obtainMessage(18));
		}
	}
