package com.sap.gateway.core.api.provider.data;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits If-Match and If-None-Match header values into their entity tags and compares tag lists.
 */
public class ConditionCreator {
	/**
	 * A quoted tag, weak or not, may contain commas; any other tag ends at a comma or blank.
	 */
	private static final Pattern ENTITY_TAG = Pattern.compile("(W/)?\"[^\"]*\"|[^,\\s]+");
	private List<ConditionValue> ifMatchConditions     = new ArrayList<ConditionValue>();
	private List<ConditionValue> ifNoneMatchConditions = new ArrayList<ConditionValue>();

	public void setHeader_if_match(String header) {
		ifMatchConditions = parse(header);
	}

	public List<ConditionValue> getIfMatchConditions() {
		return ifMatchConditions;
	}

	public void setHeader_if_none_match(String header) {
		ifNoneMatchConditions = parse(header);
	}

	public List<ConditionValue> getIfNoneMatchConditions() {
		return ifNoneMatchConditions;
	}

	/**
	 * @return true if the first list holds "*" or a tag of it matches a tag of the second
	 */
	public boolean compare(List<ConditionValue> conditions, List<ConditionValue> values) {
		for (ConditionValue condition : conditions) {
			if (condition.isAny() || values.stream().anyMatch(condition::matches)) {
				return true;
			}
		}
		return false;
	}

	private List<ConditionValue> parse(String header) {
		List<ConditionValue> conditions = new ArrayList<ConditionValue>();
		if (header != null) {
			Matcher matcher = ENTITY_TAG.matcher(header);
			while (matcher.find()) {
				conditions.add(new ConditionValue(matcher.group()));
			}
		}
		return conditions;
	}
}
