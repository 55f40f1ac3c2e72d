/*
 * Holds mutable static state shared by the whole process: a route, a transit plan, a point and a
 * city name. MapSearchActivity passes city to every search it makes.
 */
package com.dormedor.ev1886.map;

import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKTransitRoutePlan;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PoiCommon {

	public static MKRoute route = null;

	public static MKTransitRoutePlan plan = null;
	
	public static String city = "北京市";
	
	public static GeoPoint point = null;
}
