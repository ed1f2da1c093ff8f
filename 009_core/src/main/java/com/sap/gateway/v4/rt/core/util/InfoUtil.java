package com.sap.gateway.v4.rt.core.util;

import java.util.Set;
import java.util.TreeSet;

/**
 * The answer of the servlet root: the list of the OData endpoints served, as JSON.
 */
public class InfoUtil {

	public static String generateCatalogResponse(Set<String> endPoints, String requestURL) {
		String base = requestURL.endsWith("/") ? requestURL : requestURL + "/";
		StringBuilder json = new StringBuilder("{\"value\":[");
		if (endPoints != null) {
			String separator = "";
			for (String endPoint : new TreeSet<String>(endPoints)) {
				String name = endPoint.startsWith("/") ? endPoint.substring(1) : endPoint;
				json.append(separator).append("{\"name\":\"").append(escape(name)).append("\",\"url\":\"")
						.append(escape(base + name)).append("\"}");
				separator = ",";
			}
		}
		return json.append("]}").toString();
	}

	/** The value as the content of a JSON string. */
	static String escape(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
