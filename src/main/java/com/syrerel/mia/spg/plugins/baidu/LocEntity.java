/*
 * Holds one location fix as plain fields that can be filled from a BDLocation or from JSON.
 * getJSON writes every field under a key with the same name, and getInstance reads those keys
 * back. saveCache stores that JSON string under CACHE_KEY in Cookie temp storage, and
 * getInstance(null) reloads it, so both methods must keep the same key names and types. An empty
 * entity keeps "" and zero values, and callers such as LocGet treat an empty time as "nothing
 * cached".
 */
package com.syrerel.mia.spg.plugins.baidu;

import com.syrerel.mia.spg.IUtils;
import com.syrerel.mia.spg.libs.Cookie;
import com.syrerel.mia.spg.libs.Logs;
import com.baidu.location.BDLocation;

import org.json.JSONObject;

/**
 * 本地实体，方便存储定位数据
 */
public class LocEntity {
	/**
	 * Cookie key for the last saved location. saveCache writes it and getInstance(null) reads it
	 * back.
	 */
	public static final String CACHE_KEY="last_location_x_y";
	/**
	 * These defaults remain whenever there is no source data or parsing stops early.
	 */
	public String time="";
	public float speed=0.0f;
	public float direction=0.0f;
	public float radius=0.0f;
	public String coortype="";
	public double longitude=0.0;
	public double latitude=0.0;
	public String address="";
	public String district="";
	public String floor="";
	public String province="";
	public String city="";
	public String cityCode="";
	public String street="";
	public String streetNumber="";
	public int operators=0;
	public int loctype=0;
	
	public LocEntity(BDLocation loc){
		// getInstance relies on this: passing null yields an all-default entity that it then
		// fills.
		if(loc==null)return;
		time=IUtils.NullValue(loc.getTime(), "");
		speed=loc.getSpeed();
		direction=loc.getDirection();
		radius=loc.getRadius();
		coortype=IUtils.NullValue(loc.getCoorType(), "");
		longitude=loc.getLongitude();
		latitude=loc.getLatitude();
		address=IUtils.NullValue(loc.getAddrStr(), "");
		district=IUtils.NullValue(loc.getDistrict(), "");
		floor=IUtils.NullValue(loc.getFloor(), "");
		province=IUtils.NullValue(loc.getProvince(), "");
		city=IUtils.NullValue(loc.getCity(), "");
		cityCode=IUtils.NullValue(loc.getCityCode(), "");
		street=IUtils.NullValue(loc.getStreet(), "");
		streetNumber=IUtils.NullValue(loc.getStreetNumber(), "");
		operators=loc.getOperators();
		loctype=loc.getLocType();
	}
	/**
	 * 得到JSON格式的信息
	 */
	public JSONObject getJSON(){
		// Float fields are widened to double by put and narrowed back to float in getInstance.
		JSONObject json =new JSONObject();
		try {
			json.put("time",        time);
			json.put("speed",       speed);
			json.put("direction",   direction);
			json.put("radius",      radius);
			json.put("coortype",    coortype);
			json.put("longitude",   longitude);
			json.put("latitude",    latitude);
			json.put("address",     address);
			json.put("district",    district);
			json.put("floor",       floor);
			json.put("province",    province);
			json.put("city",        city);
			json.put("cityCode",    cityCode);
			json.put("street",      street);
			json.put("streetNumber",streetNumber);
			json.put("operators",   operators);
			json.put("loctype",     loctype);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	/**
	 * 得到数据实体，jsonstr为null时从缓存读取
	 */
	public static LocEntity getInstance(String jsonstr){
		LocEntity entity=new LocEntity(null);
		try {
			String data=jsonstr;
			// A null argument means "use the cache". An empty string, whether passed in or
			// returned because nothing is cached, skips parsing and returns the default entity.
			if(data==null){
				data=Cookie.getTempCookie(CACHE_KEY, "");
			}
			if(!data.equals("")){
				// Each getString, getDouble and getInt throws if its key is missing. One missing
				// key stops the parse: fields already read keep their values, later ones keep
				// their defaults, and the input is logged.
				JSONObject obj=new JSONObject(data);
				entity.time=IUtils.NullValue(obj.getString("time"), "");
				entity.speed=(float)obj.getDouble("speed"); 
				entity.direction=(float)obj.getDouble("direction");
				entity.radius=(float)obj.getDouble("radius");
				// Unlike the other text fields, a cached entity without a coordinate type falls
				// back to "bd09ll", the type LocGet requests.
				entity.coortype=IUtils.NullValue(obj.getString("coortype"), "bd09ll");
				entity.longitude=obj.getDouble("longitude");
				entity.latitude=obj.getDouble("latitude");
				entity.address=IUtils.NullValue(obj.getString("address"), "");
				entity.district=IUtils.NullValue(obj.getString("district"), "");
				entity.floor=IUtils.NullValue(obj.getString("floor"), "");
				entity.province=IUtils.NullValue(obj.getString("province"), "");
				entity.city=IUtils.NullValue(obj.getString("city"), "");
				entity.cityCode=IUtils.NullValue(obj.getString("cityCode"), "");
				entity.street=IUtils.NullValue(obj.getString("street"), "");
				entity.streetNumber=IUtils.NullValue(obj.getString("streetNumber"), "");
				entity.operators=obj.getInt("operators");
				entity.loctype=obj.getInt("loctype");
			}
		} catch (Exception e) {
			Logs.i(jsonstr);
			e.printStackTrace();
		}
		return entity;
	}
	/**
	 * 将新的位置信息保存到cookie临时文件
	 */
	public void saveCache(){	
		JSONObject json=getJSON();
		// Replaces whatever fix was cached before.
		Cookie.setTempCookie(CACHE_KEY, json.toString());
	}
}
