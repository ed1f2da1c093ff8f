package com.sap.gateway.v4.rt.api.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named timings (in milliseconds) of one request, summed per name; getTimings renders them
 * as the value of the statistics response header, led by the total since the given start.
 */
public class SAPStatistics {

	private final Map<String, Long> timings = new LinkedHashMap<String, Long>();

	public void addTimings(String name, long millis) {
		timings.merge(name, millis, Long::sum);
	}

	public void addTimings(SAPStatistics statistics) {
		statistics.timings.forEach(this::addTimings);
	}

	public void clear() {
		timings.clear();
	}

	public String getTimings(long startMillis) {
		StringBuilder value = new StringBuilder("total=").append(System.currentTimeMillis() - startMillis);
		timings.forEach((name, millis) -> value.append(',').append(name).append('=').append(millis));
		return value.toString();
	}
}
