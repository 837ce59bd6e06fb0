// Stand-in for the Baidu location SDK's BDLocation: one fix, filled by the LocationClient stand-in.
package com.baidu.location;

public class BDLocation {
	int locType;
	String time, coorType, addr, district, province, city, street, streetNumber;
	float speed, direction, radius;
	double latitude, longitude;

	public int getLocType() { return locType; }
	public String getTime() { return time; }
	public float getSpeed() { return speed; }
	public float getDirection() { return direction; }
	public float getRadius() { return radius; }
	public String getCoorType() { return coorType; }
	public double getLongitude() { return longitude; }
	public double getLatitude() { return latitude; }
	public String getAddrStr() { return addr; }
	public String getDistrict() { return district; }
	public String getFloor() { return null; }
	public String getProvince() { return province; }
	public String getCity() { return city; }
	/**
	 * Always null here, while Baidu gives the city code when an address was asked for.
	 */
	public String getCityCode() { return null; }
	public String getStreet() { return street; }
	public String getStreetNumber() { return streetNumber; }
	public int getOperators() { return 0; }
}
