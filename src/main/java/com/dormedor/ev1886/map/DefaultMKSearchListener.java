/*
 * Empty MKSearchListener adapter: every callback from the Baidu search API does nothing, so a
 * subclass overrides only the results it uses. Because the class is concrete, an instance can also
 * be registered as a listener that discards every result.
 */
package com.dormedor.ev1886.map;

import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;

/**
 * Ignores every search result; extend it and override only the results needed.
 */
public class DefaultMKSearchListener implements MKSearchListener {

	@Override
	public void onGetAddrResult(MKAddrInfo res, int error) {
		
	}

	@Override
	public void onGetSuggestionResult(MKSuggestionResult res, int error) {
		
	}

	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
		
	}

	@Override
	public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
		
	}

	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		
	}

}
