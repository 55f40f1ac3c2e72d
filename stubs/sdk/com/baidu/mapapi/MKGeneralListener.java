// Stand-in for the Baidu Map SDK 2.x: listener for the map manager's network and key state.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int error);

	void onGetPermissionState(int error);
}
