// Stand-in for the Baidu location SDK's LocationClientOption: the settings LocationClient reads.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode { Hight_Accuracy, Battery_Saving }

	String coorType = "gcj02";
	boolean needAddress;

	public void setLocationMode(LocationMode mode) { }
	public void setOpenGps(boolean open) { }
	public void setCoorType(String type) { coorType = type; }
	/**
	 * Ignored here, while Baidu repeats fixes at this span.
	 */
	public void setScanSpan(int span) { }
	public void setIsNeedAddress(boolean need) { needAddress = need; }
	public void setNeedDeviceDirect(boolean need) { }
	public void setTimeOut(int timeout) { }
}
