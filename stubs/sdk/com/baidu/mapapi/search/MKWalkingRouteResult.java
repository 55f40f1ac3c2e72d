// Stand-in for the Baidu Map SDK 2.x: the answer to a walking route search.
package com.baidu.mapapi.search;

import java.util.List;

public class MKWalkingRouteResult extends MKRouteResult {
	MKWalkingRouteResult(MKPlanNode start, List<MKRoutePlan> plans) {
		super(start, plans);
	}
}
