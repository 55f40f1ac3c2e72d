// Stand-in for the Baidu Map SDK 2.x: what a driving and a walking route answer have in common.
package com.baidu.mapapi.search;

import java.util.List;

public class MKRouteResult {
	private final MKPlanNode start;
	private final List<MKRoutePlan> plans;

	MKRouteResult(MKPlanNode start, List<MKRoutePlan> plans) {
		this.start = start;
		this.plans = plans;
	}

	public MKRoutePlan getPlan(int index) {
		return plans.get(index);
	}

	public MKPlanNode getStart() {
		return start;
	}
}
