/*
 * Turns a parsed $apply option into a list of transformation groups holding rendered text. Filters
 * and computes become visitor output, groupby paths become dotted names, and aggregates go through
 * the creator with " AS alias" appended. processApply is the entry point, and the four constructor
 * inputs stay fixed for the instance. Unless the alias setting is NEVER, a groupby also builds an
 * ApplyExpandNode tree, and it must do so after its aggregates are added because the tree copies
 * them.
 */
package com.sap.gateway.v4.rt.core.apply;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceProperty;
import org.apache.olingo.server.api.uri.queryoption.ApplyItem;
import org.apache.olingo.server.api.uri.queryoption.apply.Aggregate;
import org.apache.olingo.server.api.uri.queryoption.apply.AggregateExpression;
import org.apache.olingo.server.api.uri.queryoption.apply.Compute;
import org.apache.olingo.server.api.uri.queryoption.apply.ComputeExpression;
import org.apache.olingo.server.api.uri.queryoption.apply.Filter;
import org.apache.olingo.server.api.uri.queryoption.apply.GroupBy;
import org.apache.olingo.server.api.uri.queryoption.apply.GroupByItem;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitor;

import com.sap.gateway.v4.rt.core.AggregateExpressionCreator;
import com.sap.gateway.v4.rt.core.ApplyTransformationsPerGroup;
import com.sap.gateway.v4.rt.core.ExpandAliases;

/**
 * Walks the $apply transformations in order. Filter and compute go to the current group; a
 * groupby, with its aggregates, closes it, so what follows a groupby (e.g. a filter on its
 * aggregates) lands in the next group. Expressions are rendered with the visitor, aggregates with
 * the creator. Other transformations, an aggregate outside a groupby among them, are answered 501.
 */
public class ApplyProcessor {

	/**
	 * Renders filter, compute and aggregate operands. visit turns its result into text with
	 * String.valueOf, so a null result becomes "null".
	 */
	private final ExpressionVisitor<Object> visitor;
	private final AggregateExpressionCreator aggregateExpressionCreator;
	/**
	 * Only NEVER is tested here; any other value makes each groupby carry a projection tree.
	 */
	private final ExpandAliases.ExpandAlias expandAliases;
	private final UriInfo uriInfo;

	public ApplyProcessor(ExpressionVisitor<Object> visitor, AggregateExpressionCreator aggregateExpressionCreator,
			ExpandAliases.ExpandAlias expandAliases, UriInfo uriInfo) {
		this.visitor = visitor;
		this.aggregateExpressionCreator = aggregateExpressionCreator;
		this.expandAliases = expandAliases;
		this.uriInfo = uriInfo;
	}

	public List<ApplyTransformationsPerGroup> processApply() throws ExpressionVisitException, ODataApplicationException {
		List<ApplyTransformationsPerGroup> groups = new ArrayList<ApplyTransformationsPerGroup>();
		// The first group exists before any item, so a request without a groupby yields exactly
		// one group.
		ApplyTransformationsPerGroup group = new ApplyTransformationsPerGroup();
		groups.add(group);
		for (ApplyItem item : uriInfo.getApplyOption().getApplyItems()) {
			switch (item.getKind()) {
			case FILTER:
				group.addFilterExpression(visit(((Filter) item).getFilterOption().getExpression()));
				break;
			case COMPUTE:
				for (ComputeExpression compute : ((Compute) item).getExpressions()) {
					// Each compute becomes "<rendered expression> AS <alias>" in the current
					// group.
					group.addComputeExpression(visit(compute.getExpression()) + " AS " + compute.getAlias());
				}
				break;
			case GROUP_BY:
				GroupBy groupBy = (GroupBy) item;
				for (GroupByItem groupByItem : groupBy.getGroupByItems()) {
					// A path of two segments such as Customer and Country is stored as
					// Customer.Country.
					group.addGroupingProperty(String.join(".", names(groupByItem.getPath())));
				}
				if (groupBy.getApplyOption() != null) {
					for (ApplyItem nested : groupBy.getApplyOption().getApplyItems()) {
						// Inside a groupby only aggregate is accepted. Any other nested
						// transformation aborts the whole request with 501.
						if (nested.getKind() != ApplyItem.Kind.AGGREGATE) {
							throw notImplemented(nested);
						}
						addAggregates(group, (Aggregate) nested);
					}
				}
				// Must follow the aggregate loop, because expandNode copies the group's aggregate
				// expressions onto the root.
				if (expandAliases != ExpandAliases.ExpandAlias.NEVER) {
					group.setApplyExpandNode(expandNode(groupBy, group));
				}
				// Opening a new group here is what puts a later filter, e.g. filter(total gt 10)
				// after groupby((Country),aggregate(Amount with sum as total)), into the second
				// group rather than the first.
				group = new ApplyTransformationsPerGroup();
				groups.add(group);
				break;
			default:
				throw notImplemented(item);
			}
		}
		// The group opened after the last groupby is dropped when nothing followed it. So groupby
		// then filter returns two groups, and groupby alone returns one. A request's only group is
		// kept even when it is empty.
		if (groups.size() > 1 && isEmpty(group)) {
			groups.remove(group);
		}
		return groups;
	}

	private void addAggregates(ApplyTransformationsPerGroup group, Aggregate aggregate)
			throws ExpressionVisitException, ODataApplicationException {
		for (AggregateExpression expression : aggregate.getExpressions()) {
			// An aggregate whose standard method or expression is null cannot be rendered by the
			// creator, so it is answered with 501.
			if (expression.getStandardMethod() == null || expression.getExpression() == null) {
				throw notImplemented(aggregate);
			}
			group.addAggregateExpression(aggregateExpressionCreator.createAggregateExpression(
					visit(expression.getExpression()), expression.getStandardMethod().name()) + " AS "
					+ expression.getAlias());
		}
	}

	/**
	 * The projection of a groupby: its grouping properties along their navigation paths, and its
	 * aggregates on the root.
	 */
	private ApplyExpandNode expandNode(GroupBy groupBy, ApplyTransformationsPerGroup group) {
		ApplyExpandNode root = new ApplyExpandNode("");
		for (GroupByItem groupByItem : groupBy.getGroupByItems()) {
			root.addProperty(names(groupByItem.getPath()));
		}
		// Aggregates have no navigation path. They sit among the root's properties, next to the
		// top-level grouping properties.
		root.getProperties().addAll(group.getAggregateExpressions());
		return root;
	}

	private static List<String> names(List<UriResource> path) {
		List<String> names = new ArrayList<String>();
		for (UriResource segment : path) {
			// A property segment gives its declared property name. Any other segment, e.g. a
			// navigation, gives its segment value as Olingo reports it.
			names.add(segment instanceof UriResourceProperty ? ((UriResourceProperty) segment).getProperty().getName()
					: segment.getSegmentValue());
		}
		return names;
	}

	private String visit(Expression expression) throws ExpressionVisitException, ODataApplicationException {
		return String.valueOf(expression.accept(visitor));
	}

	private static boolean isEmpty(ApplyTransformationsPerGroup group) {
		// Only filters and computes are checked, because nothing else reaches a group before a
		// groupby closes it.
		return group.getFilterExpressions().isEmpty() && group.getComputeExpressions().isEmpty();
	}

	private static ODataApplicationException notImplemented(ApplyItem item) {
		// The message carries the item's kind, e.g. AGGREGATE for an aggregate with a missing
		// method or expression.
		return new ODataApplicationException("$apply transformation not supported: " + item.getKind(),
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
	}
}
