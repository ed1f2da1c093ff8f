package com.sap.gateway.core.api.provider.data;

/**
 * One entity tag of an If-Match or If-None-Match header; "*" matches every tag.
 */
public class ConditionValue {
	private static final String ANY = "*";
	private final String        value;

	public ConditionValue(String value) {
		this.value = value;
	}

	public boolean isAny() {
		return ANY.equals(value);
	}

	public boolean matches(ConditionValue other) {
		return isAny() || other.isAny() || value.equals(other.value);
	}
}
