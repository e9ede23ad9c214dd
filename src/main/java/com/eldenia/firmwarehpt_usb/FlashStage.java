/*
 * Declares five enum constants, NONE through FIRMWARE_OK, in this order.
 */
package com.eldenia.firmwarehpt_usb;

enum FlashStage
	{
		NONE,
		ASK_DEVICE_INFO,
		FIRMWARE_LOAD,
		REBOOT,
		FIRMWARE_OK;
	}
