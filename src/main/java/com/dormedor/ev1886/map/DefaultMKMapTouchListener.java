/*
 * Implements all three MKMapTouchListener callbacks as no-ops, so map clicks, double clicks and
 * long clicks do nothing unless a subclass overrides them.
 */
package com.dormedor.ev1886.map;

import com.baidu.mapapi.map.MKMapTouchListener;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class DefaultMKMapTouchListener implements MKMapTouchListener{

	@Override
	public void onMapClick(GeoPoint arg0) {
		
	}

	@Override
	public void onMapDoubleClick(GeoPoint arg0) {
		
	}

	@Override
	public void onMapLongClick(GeoPoint arg0) {
		
	}

}
