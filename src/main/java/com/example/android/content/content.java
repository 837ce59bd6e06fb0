/*
 * Holds constants only: string keys for a device name, a card name and toast text, and integer
 * codes for handler messages, card messages, intent requests, button commands and card command
 * indexes. Nothing here is computed, so each value is exactly what its declaration states.
 */
package com.example.android.content;

/**
 *
 * 常量类
 *
 */
public class content {

	// Key Names
	public static final String DEVICE_NAME = "device_name";
	public static final String CARD_DEVICE_NAME = "card_name";
	public static final String TOAST = "toast";
	// Message types
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	// Card message types
	public static final int CARD_MESSAGE_BLUE = 15;
	/**
	 * The six card codes take 10 to 15, CARD_BLUE_WRITE at the bottom and CARD_MESSAGE_BLUE at the
	 * top, so they do not overlap the 1 to 5 of the general message types.
	 */
	public static final int CARD_BLUE_WRITE = 10;
	public static final int CARD_MESSAGE_TOAST = 11;
	public static final int CARD_MESSAGE_READ = 12;
	public static final int CARD_MESSAGE_WRITE = 13;
	public static final int CARD_MESSAGE_DEVICE_NAME = 14;
	// Intent request codes
	public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	/**
	 * Values repeat across groups (1, 2 and 3 each appear in four groups), so a code only has
	 * meaning within its own group.
	 */
	public static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	public static final int REQUEST_ENABLE_BT = 3;
	// Buttons' Command Index
	public static final int BTN_INDEX_SEND_CON = 0;
	public static final int BTN_INDEX_SEND_INIT = 1;
	public static final int BTN_INDEX_SEND_READ = 2;
	public static final int BTN_INDEX_SEND_WRITE = 3;
	public static final int BTN_INDEX_SEND_MAGNETIC = 4;
	// CARD_COMMAND INDEX TYPE
	public static final int CMD_INDEX_Verfiy_442 = 1;
	public static final int CMD_INDEX_Verfiy_102 = 2;
	public static final int CMD_INDEX_Verfiy_AT24 = 3;
	public static final int CMD_INDEX_Verfiy_CPU = 4;
	public static final int CMD_INDEX_Read_102_1 = 0x14;
	public static final int CMD_INDEX_CPU_TYPEV41 = 0x29;
	public static final int CMD_INDEX_CPU_TYPEV43 = 0x2B;
}
