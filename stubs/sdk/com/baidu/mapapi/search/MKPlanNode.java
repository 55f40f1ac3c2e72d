// Stand-in for the Baidu Map SDK 2.x: a route end, given by point or by place name.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKPlanNode {
	public GeoPoint pt;
	public String name;
}
