// Stand-in for the Baidu Map SDK 2.x: the answer to a driving route search.
package com.baidu.mapapi.search;

import java.util.List;

public class MKDrivingRouteResult extends MKRouteResult {
	MKDrivingRouteResult(MKPlanNode start, List<MKRoutePlan> plans) {
		super(start, plans);
	}
}
