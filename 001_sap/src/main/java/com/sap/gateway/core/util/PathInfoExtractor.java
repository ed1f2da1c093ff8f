package com.sap.gateway.core.util;

import com.sap.gateway.core.api.exception.IGWServiceException;
import com.sap.gateway.core.api.texts.MessageService;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.olingo.odata2.api.commons.HttpStatusCodes;
import org.apache.olingo.odata2.api.uri.PathInfo;
import org.apache.olingo.odata2.api.uri.PathSegment;

/**
 * Reads the service a request addresses from the path segments before its OData segments:
 * ".../NAMESPACE/SERVICE;v=2;o=ORIGIN/..." or ".../NAMESPACE/SERVICE;mo/...". The last of these
 * segments names the service and carries the version (1 if absent), the origin "o" and the
 * multi-origin flag "mo"; the segment before it is the namespace. A version that is not a number names no
 * service (404).
 */
public class PathInfoExtractor {
	private String  namespace;
	private String  serviceName;
	private int     version = 1;
	private String  origin;
	private boolean multiOrigin;

	public PathInfoExtractor(PathInfo pathInfo) throws IGWServiceException {
		List<PathSegment> segments = pathInfo.getPrecedingSegments();
		PathSegment serviceSegment = segments.get(segments.size() - 1);
		Map<String, List<String>> matrixParameters = serviceSegment.getMatrixParameters();

		serviceName = serviceSegment.getPath();
		if (segments.size() > 1) {
			namespace = segments.get(segments.size() - 2).getPath();
		}
		if (matrixParameters.containsKey("v")) {
			String versionText = matrixParameters.get("v").get(0);
			try {
				version = Integer.parseInt(versionText);
			} catch (NumberFormatException e) {
				throw new IGWServiceException(MessageService.getMessage("SERVICE_NOT_FOUND", namespace, serviceName, versionText),
						Locale.getDefault(), HttpStatusCodes.NOT_FOUND, "SERVICE_NOT_FOUND", e);
			}
		}
		if (matrixParameters.containsKey("o")) {
			origin = matrixParameters.get("o").get(0);
		}
		multiOrigin = matrixParameters.containsKey("mo");
	}

	public String getNamespace() {
		return namespace;
	}

	public String getServiceName() {
		return serviceName;
	}

	public int getVersion() {
		return version;
	}

	public boolean hasOrigin() {
		return origin != null;
	}

	public String getOrigin() {
		return origin;
	}

	public boolean isMultiOrigin() {
		return multiOrigin;
	}
}
