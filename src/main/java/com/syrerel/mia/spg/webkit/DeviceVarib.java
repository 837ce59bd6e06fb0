/*
 * Holds one static, process-wide DeviceCtrl reference, null until other code assigns it.
 */
package com.syrerel.mia.spg.webkit;

import com.syrerel.mia.spg.plugins.bluetooth.DeviceCtrl;

public class DeviceVarib {
	public static DeviceCtrl m_glo_DeviceCtrl = null;
}
