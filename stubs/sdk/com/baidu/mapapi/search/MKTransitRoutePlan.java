// Stand-in for the Baidu Map SDK 2.x: one transit plan, a straight leg from start to end with a text description.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKTransitRoutePlan extends MKRoute {
	private final String content;

	MKTransitRoutePlan(String content, GeoPoint start, GeoPoint end, int distance) {
		super(start, end, distance);
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
