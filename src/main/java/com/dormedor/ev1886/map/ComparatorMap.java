/*
 * Orders row maps by their "distance" value, smallest first; for example, "1.5" against "3" gives
 * -1. If either value is missing or empty, the two rows count as equal (0). A non-numeric value
 * makes parseDouble throw NumberFormatException.
 */
package com.dormedor.ev1886.map;

import java.util.Comparator;
import java.util.HashMap;

public class ComparatorMap implements Comparator {

	@SuppressWarnings("unchecked")
	@Override
	public int compare(Object obj1, Object obj2) {
		int retval = 0;
		HashMap<String, Object> map1 = (HashMap<String, Object>) obj1;
		HashMap<String, Object> map2 = (HashMap<String, Object>) obj2;
		if(map1.get("distance") != null && map2.get("distance") != null && !map1.get("distance").equals("") && !map2.get("distance").equals("")){
			double dis1 = Double.parseDouble(map1.get("distance").toString());
			double dis2 = Double.parseDouble(map2.get("distance").toString());
			if(dis1 < dis2) {
				retval = -1;
			}else if(dis1 > dis2) {
				retval = 1;
			}
		}
		return retval;
	}

}
