/*
 * Builds a sorted copy of service maps, ordered by host and then by mqttPort.
 */
package com.ai.ipu.push.mgmt.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ListSortUtils {

	/**
	 * 按host、mqttPort排序后的副本，同样的服务列表不论顺序得到同样的hash
	 */
	public static List<Map<String, String>> mapSortUtils(List<Map<String, String>> list) {
		// Sorting a copy leaves the caller's list order unchanged.
		List<Map<String, String>> sortList = new ArrayList<Map<String, String>>(list);
		Collections.sort(sortList, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				int result = o1.get("host").compareTo(o2.get("host"));
				// Ports compare as strings, so "10" sorts before "9"; a map missing either key
				// throws NullPointerException.
				return result != 0 ? result : o1.get("mqttPort").compareTo(o2.get("mqttPort"));
			}
		});
		return sortList;
	}
}
