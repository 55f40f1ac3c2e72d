// Stand-in for the Baidu Map SDK 2.x: one transit plan, a straight leg from start to end with a text description.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKTransitRoutePlan {
	private final String content;
	private final GeoPoint start;
	private final GeoPoint end;
	private final int distance;

	MKTransitRoutePlan(String content, GeoPoint start, GeoPoint end, int distance) {
		this.content = content;
		this.start = start;
		this.end = end;
		this.distance = distance;
	}

	public String getContent() {
		return content;
	}

	/** Length in metres. */
	public int getDistance() {
		return distance;
	}

	public GeoPoint getStart() {
		return start;
	}

	public GeoPoint getEnd() {
		return end;
	}
}
