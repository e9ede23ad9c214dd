package com.eldenia.firmwarehpt_usb;

import android.os.Handler;
import android.os.Message;

class ProgressTimer extends Thread
	{
		Handler handler;
		final J2xxHyperTerm term;

		ProgressTimer(J2xxHyperTerm h2xx, Handler h)
		{
			super();
			this.term = h2xx;
			this.handler = h;
			// running is set here, before start(), so clearing it before run() begins ends the loop.
			this.term.running = true;
		}

		@Override
		public void run()
		{
			this.term.startTime = System.currentTimeMillis();
			while (this.term.running)
			{
				try
				{
					Thread.sleep(100L);
				} 
				catch (InterruptedException e)
				{
					// An interrupt is only logged; the loop ends when term.running turns false.
					e.printStackTrace();
				}
				Message msg = this.handler.obtainMessage(17);
				this.handler.sendMessage(msg);
			}
			// One last 17 is sent before endTime is taken and 18 follows.
			Message msg = this.handler.obtainMessage(17);
			this.handler.sendMessage(msg);
			this.term.endTime = System.currentTimeMillis();
			Message msg1 = this.handler.obtainMessage(18);
			this.handler.sendMessage(msg1);
		}
	}
