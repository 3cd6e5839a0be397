/*
 * Computes great-circle distance in kilometres between longitude/latitude points, and looks up a
 * formatted address for a coordinate through an HTTP geocoding service. The array and GeoPoint
 * overloads of GetDistance funnel into the four-double version, which checks ranges and applies
 * the haversine formula. reverseAddress calls reverseAddressInfo, which fetches and parses the
 * JSON reply, then reads result.formatted_address from it.
 */
package com.cyvaza.wireless.util.geo;

import com.cyvaza.wireless.common.config.WirelessProperties;
import com.cyvaza.wireless.util.Tools;
import com.cyvaza.wireless.util.conn.UrlConnect;

import java.util.Map;

/**
 * 主要用来实现计算地理信息的类
 */
public class Geo {
	/**
	 * Mean earth radius in kilometres, so distances come out in kilometres.
	 */
	private static final double EARTH_RADIUS = 6371;

	/**
	 * 
	 * @param point1
	 *            数组第一个元素为经度，第二个元素为纬度
	 * 
	 * @param point2
	 * @return 距离
	 */
	public static double GetDistance(double[] point1, double[] point2) {
		// Missing or short arrays give NaN rather than an exception; element 0 is longitude and
		// element 1 latitude.
		if (point1 == null || point2 == null || point1.length < 2 || point2.length < 2)
			return Double.NaN;

		return GetDistance(point1[0], point1[1], point2[0], point2[1]);
	}

	public static double GetDistance(GeoPoint point1, GeoPoint point2) {
		if (point1 == null || point2 == null)
			return Double.NaN;
		return GetDistance(point1.lng, point1.lat, point2.lng, point2.lat);
	}

	/**
	 * 
	 * @param lng1
	 *            经度
	 * @param lat1
	 *            纬度
	 * 
	 */
	public static double GetDistance(double lng1, double lat1, double lng2, double lat2) {
		// Any longitude outside [-180,180] or latitude outside [-90,90] gives NaN.
		if(!isRightLng(lng1)||!isRightLng(lng2)||!isRightLat(lat1)||!isRightLat(lat2))return Double.NaN;
		
		double radLat1 = lat1 * Math.PI / 180.0;
		double radLat2 = lat2 * Math.PI / 180.0;
		double a = radLat1 - radLat2;
		double b = (lng1 * Math.PI / 180.0) - (lng2 * Math.PI / 180.0);
		// Haversine central angle. Example, (0,0) to (0,1): a is one degree in radians and b is 0,
		// so s = 2·asin(sin 0.5°) = 0.0174533 rad; times 6371 this is 111.19492…, which rounds to
		// 111.1949.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Rounds to four decimal places, about a tenth of a metre.
		s = Math.round(s * 10000) / 10000.0;

		return s;
	}

	public static boolean isRightLng(double lng) {
		if (lng >= -180 && lng <= 180)
			return true;
		else
			return false;
	}
	public static boolean isRightLat(double lat) {
		if (lat >= -90 && lat <= 90)
			return true;
		else
			return false;
	}

	public static class GeoPoint {
		private double lng;
		private double lat;

		public GeoPoint() {

		}

		public GeoPoint(double lng, double lat) {
			this.lng = lng;
			this.lat = lat;
		}

		public double getLat() {
			return lat;
		}

		public double getLng() {
			return lng;
		}

		public void setLat(double lat) {
			this.lat = lat;
		}

		public void setLng(double lng) {
			this.lng = lng;
		}

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String reverseAddress(double lng, double lat) {
		try {
			Map m = reverseAddressInfo(lng, lat);
			// Returns null unless the reply's status is "OK"; any exception, such as a non-string
			// address, also gives null.
			if (m == null || !"OK".equals(m.get("status")))
				return null;

			m = (Map) m.get("result");
			if (m == null)
				return null;
			return (String) m.get("formatted_address");
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("rawtypes")
	public static Map reverseAddressInfo(double lng, double lat) {
		// The base URL comes from the geo.baidu.geocoderurl property with a default; the location
		// is sent as latitude then longitude, the reverse of this method's argument order.
		UrlConnect conn = new UrlConnect(WirelessProperties.S().getString("geo.baidu.geocoderurl", "http://api.map.baidu.com/geocoder") + "?output=json&location=" + lat + "," + lng
				+ "&key=YOUR_API_KEY");
		conn.setRequestUserAgent("appclient");
		conn.setTimeout(5000, 12000);
		int result = conn.connect();
		// Only an HTTP 200 with a body is parsed, as UTF-8 JSON into a Map; any other reply gives
		// null.
		if (result == 200 && conn.getBody() != null)
			return Tools.jsonStringToObject(conn.getBodyString("utf-8"), Map.class);
		else
			return null;
	}

	public static void main(String[] args) {
		System.out.println(reverseAddress(121.282598409, 37.47974));
	}
}
